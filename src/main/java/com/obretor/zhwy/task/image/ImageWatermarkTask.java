/*
 * Static image helpers that share no state. drawTextToRightBottom stamps text onto a mutable copy
 * of a bitmap. saveImageToGallery writes a bitmap to a file and registers it with MediaStore.
 * sendFlagAutoCancelNotification posts a notification naming a path.
 */
package com.obretor.zhwy.task.image;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageWatermarkTask {
    /**
     * Notification channel id; on Android 8 and later the channel is created before each
     * notification.
     */
    private static final String CHANNEL_ID = "image_saved";

    /**
     * Draws text at the bottom right of a copy of bitmap. size and paddings are in dp, color an ARGB int.
     */
    public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color,
                                               int paddingRight, int paddingBottom) {
        // dp values are multiplied by density: at density 3, 12 dp text is 36 px.
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * density);
        Rect bounds = new Rect();
        // Measures the text so its right edge can sit at the right padding.
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The copy is ARGB_8888 and mutable, as Canvas needs, and the caller's bitmap stays
        // unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // x is the width minus the text width minus the padding: width 1080, text 200 px and 10 dp
        // padding at density 3 give 850. y is the text baseline, so descenders reach below it into
        // the bottom padding.
        new Canvas(result).drawText(text, result.getWidth() - bounds.width() - paddingRight * density,
                result.getHeight() - paddingBottom * density, paint);
        return result;
    }

    /**
     * Writes bitmap to file and adds it to the gallery (MediaStore). False when either fails.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, File file) {
        // The extension picks the format: ".png" in any case gives PNG, and any other name gives
        // JPEG.
        boolean png = file.getName().toLowerCase().endsWith(".png");
        Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        ContentResolver resolver = context.getContentResolver();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100; PNG ignores the quality value because it is lossless.
            bitmap.compress(format, 100, out);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
            // From Android 10 on the gallery keeps its own copy under Pictures.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The file is still written, and the gallery entry receives a second copy of the
                // bitmap below.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            } else {
                // Before Android 10 the gallery entry points at the written file itself.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            }
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (OutputStream copy = resolver.openOutputStream(uri)) {
                    bitmap.compress(format, 100, copy);
                }
            }
            // A null uri means the MediaStore insert failed, even though the file may already be
            // written.
            return uri != null;
        } catch (IOException e) {
            // An IOException from either the file or the gallery copy gives false.
            return false;
        }
    }

    /**
     * Tells the user that the image at path was saved; the notification goes away when touched.
     */
    public static void sendFlagAutoCancelNotification(Context context, String path) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists again keeps the existing channel, updating
            // only details such as its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "图片保存", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_gallery)
                .setContentTitle("图片已保存到相册")
                .setContentText(path)
                .setAutoCancel(true);
        // The id comes from the path, so saving the same path again replaces its notification
        // instead of adding a new one.
        manager.notify(path.hashCode(), builder.build());
    }
}
