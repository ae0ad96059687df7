/*
 * A runtime permission helper keyed by request code. requestPermissionsResult grants at once when
 * every permission is already held; otherwise it parks the listener in a static map under the code
 * and asks the system. The activity must forward its result callback to
 * onRequestPermissionsResult, which takes the listener out of the map and reports granted or
 * denied. showTipsDialog sends the user to this app's settings page.
 */
package com.obretor.zhwy.task.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.obretor.zhwy.R;

/**
 * Runtime permissions by request code: granted at once when held, otherwise asked; the activity
 * hands the answer back through onRequestPermissionsResult.
 */
public class MPermissionUtils {

    /**
     * Holds pending listeners by request code. A second request with the same code replaces the
     * earlier listener, so only the last one hears the answer.
     */
    private static final SparseArray<OnPermissionListener> sListeners = new SparseArray<>();

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
        // When the permissions are already held, the listener fires synchronously and nothing is
        // stored.
        if (hasPermissions(activity, permissions)) {
            listener.onPermissionGranted();
        } else {
            sListeners.put(requestCode, listener);
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Codes with no pending listener are ignored, including codes that other callers used.
        OnPermissionListener listener = sListeners.get(requestCode);
        if (listener == null) {
            return;
        }
        // The listener is removed before any callback, so each request is answered at most once.
        sListeners.remove(requestCode);
        // Empty results give no answer, and the listener is dropped without a call.
        if (grantResults.length == 0) {
            return; // cancelled by the system (one request at a time): no answer
        }
        // Counts as granted only if every result is granted; one denial among several reports
        // denied.
        if (isGranted(grantResults)) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }

    static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            // Stops at the first missing permission; an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static boolean isGranted(int[] grantResults) {
        // An empty array yields true, but onRequestPermissionsResult returns before reaching this
        // for empty results.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Tells the user to enable the permission; the button opens this app's settings page. */
    public static void showTipsDialog(final Context context) {
        new AlertDialog.Builder(context, R.style.buttonDialog)
                .setTitle(R.string.permission_tips_title)
                .setMessage(R.string.permission_tips_msg)
                .setNegativeButton(R.string.permission_cancel, null)
                .setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }).show();
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
