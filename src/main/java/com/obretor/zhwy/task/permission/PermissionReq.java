/*
 * A fluent permission request: with, permissions and result fill one instance. request then either
 * reports granted at once, or stores the result under a fresh code and asks the system. The answer
 * arrives only when the activity forwards onRequestPermissionsResult here, which looks up the
 * stored result and removes it.
 */
package com.obretor.zhwy.task.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

/**
 * Builder-style permission request: with(activity).permissions(...).result(...).request().
 * Each request that must ask gets its own request code; the activity forwards the answer
 * through onRequestPermissionsResult.
 */
public class PermissionReq {

    private static final SparseArray<Result> sResults = new SparseArray<>();
    /**
     * The next request code starts at 0x100, which is 256, and rises by one for each request that
     * must ask, so pending requests never share a code.
     */
    private static int sRequestCode = 0x100;

    private Activity mActivity;
    private String[] mPermissions;
    private Result mResult;

    private PermissionReq(Activity activity) {
        mActivity = activity;
    }

    public static PermissionReq with(Activity activity) {
        return new PermissionReq(activity);
    }

    public PermissionReq permissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionReq result(Result result) {
        mResult = result;
        return this;
    }

    public void request() {
        // request reads mPermissions and mResult, so permissions and result must be called first.
        if (MPermissionUtils.hasPermissions(mActivity, mPermissions)) {
            mResult.onGranted();
        } else {
            // Post-increment means the first request that asks uses 256 and the next uses 257.
            int requestCode = sRequestCode++;
            sResults.put(requestCode, mResult);
            ActivityCompat.requestPermissions(mActivity, mPermissions, requestCode);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Result result = sResults.get(requestCode);
        if (result == null) {
            return;
        }
        // The result is removed first, so it is answered at most once.
        sResults.remove(requestCode);
        if (grantResults.length == 0) {
            return; // cancelled by the system: no answer
        }
        // Any single refused permission makes the whole request denied.
        if (MPermissionUtils.isGranted(grantResults)) {
            result.onGranted();
        } else {
            result.onDenied();
        }
    }

    public interface Result {
        void onGranted();

        void onDenied();
    }
}
