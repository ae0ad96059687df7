package com.obretor.zhwy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * The image file at path, or null when it cannot be decoded.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
