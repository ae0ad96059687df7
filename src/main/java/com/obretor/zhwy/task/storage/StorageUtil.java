package com.obretor.zhwy.task.storage;

import android.os.Environment;

import com.obretor.zhwy.util.UIUtil;

import java.net.URLConnection;

/**
 * Where files are kept: folders under the app's external files dir.
 */
public class StorageUtil {

    /**
     * The folder for a file by its type: Pictures, Movies, Music, or Download for anything else.
     */
    public static String getFileDirectoryByDirType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        String dir = Environment.DIRECTORY_DOWNLOADS;
        if (type != null && type.startsWith("image/")) {
            dir = Environment.DIRECTORY_PICTURES;
        } else if (type != null && type.startsWith("video/")) {
            dir = Environment.DIRECTORY_MOVIES;
        } else if (type != null && type.startsWith("audio/")) {
            dir = Environment.DIRECTORY_MUSIC;
        }
        return UIUtil.getContext().getExternalFilesDir(dir).getPath();
    }
}
