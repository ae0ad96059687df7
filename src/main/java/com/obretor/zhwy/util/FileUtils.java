/*
 * Static helpers over java.io.File that report a failure as false or null instead of throwing.
 * copyFile checks its source with isFile and makes the target folder with createOrExistsDir.
 * deleteFilesInDir calls itself for each subfolder.
 */
package com.obretor.zhwy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File and folder helpers.
 */
public class FileUtils {

    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // True when the folder is already there or mkdirs creates it together with its parents;
        // false when a plain file of that name is in the way.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes everything inside the folder, keeping the folder. */
    public static boolean deleteFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            // A subfolder is emptied first because File.delete removes only empty folders; the
            // first failure stops the walk and leaves the remaining entries in place.
            if (f.isDirectory() && !deleteFilesInDir(f.getPath())) {
                return false;
            }
            if (!f.delete()) {
                return false;
            }
        }
        return true;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        File dest = new File(destPath);
        // The source must be an existing regular file, and the destination's folder is made first
        // so that opening the output stream can succeed.
        if (!isFile(srcPath) || !createOrExistsDir(dest.getParent())) {
            return false;
        }
        // Try-with-resources closes both streams on every path; an existing destination file is
        // overwritten.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The folder's entries, or null when it is no folder. */
    public static List<File> listFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean isFile(String filePath) {
        return filePath != null && isFile(new File(filePath));
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns true when nothing exists at the path; a folder is never deleted here and gives
        // false.
        return !file.exists() || (file.isFile() && file.delete());
    }
}
