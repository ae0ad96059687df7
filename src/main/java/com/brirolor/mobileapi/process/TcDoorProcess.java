/*
 * Opens a door for a user, first through a private HTTP unlock request and, if that does not
 * succeed, through a cloud-call transparent message to the equipment's talk name. Both paths
 * report to the callback's onUnlockSuccessful or onUnlockFail rather than to the generic success
 * and error hooks. With a null callback the result is dropped without notice. Every reply arrives
 * asynchronously on the request or cloud-call listener, so unlock returns before the outcome is
 * known.
 */
package com.brirolor.mobileapi.process;

import android.util.Log;

import com.brirolor.call.CloudCall;
import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.Result;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.utils.PublishMsgUtil;
import com.brirolor.smartentry.entity.Equipment_Mobile;
import com.yzxtcp.listener.OnSendTransRequestListener;

public class TcDoorProcess extends TcBaseProcess {

    public TcDoorProcess(TcProcessCallback callback) {
        mCallback = callback;
    }


    /**
     * A rejected result, an HTTP error or a transport failure all go to the cloud-call fallback.
     * An exception thrown while building the request reports failure directly, with code 0.
     */
    public void unlock(String type, final Equipment_Mobile mEquipment_mobile, final String userId) {
        try {
            // Only the equipment number goes into the HTTP request; the talk name on the same
            // object is kept for the fallback path.
            PrivateApi.toUnlock(mEquipment_mobile.getEQ_Num(), userId, type)
                    .enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(RequestCall<Result> call, Response<Result> response) {
                            if (response != null && response.isSuccessful()) {
                                Result result = response.body();
                                // Success needs both a successful response and a body whose state
                                // flag is true. A successful response with a null body or a false
                                // state still goes to the fallback.
                                if(result != null && result.isState()) {
                                    Log.d(TAG, "onResponse: UNLOCK_Success" + result.toString());
                                    onUnlockSuccessful();
                                } else {
                                    Log.d(TAG, "onResponse: UNLOCK_FAIL unlockFromCloudCall" + (result == null ? "" : result.toString()));
                                    // The server's message is carried along so it can be reported
                                    // if the fallback also fails; an empty string is passed when
                                    // the body is null.
                                    unlockFromCloudCall(mEquipment_mobile, userId, result == null ? "" : result.getMsg());
                                }
                            } else {
                                Log.d(TAG, "onResponse: HTTP_RESPONSE_ERROR unlockFromCloudCall");
                                unlockFromCloudCall(mEquipment_mobile, userId, response == null ? "" : response.message());
                            }
                        }

                        @Override
                        public void onFailure(RequestCall<Result> call, Throwable t) {
                            Log.d(TAG, "onResponse: HTTP_REQUEST_ERROR unlockFromCloudCall");
                            // The throwable's message becomes the failure text if the cloud call
                            // is unavailable or also fails.
                            unlockFromCloudCall(mEquipment_mobile, userId, t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onUnlockFail(0, e.getMessage());
        }
    }


    /**
     * Only CloudCall version 3 sends anything. With any other version nothing is sent and the
     * earlier HTTP message is reported as the failure, with code 0.
     */
    private void unlockFromCloudCall(final Equipment_Mobile mEquipment_mobile, final String userId, final String oldMsg) {
        if(CloudCall.getVersion() == 3) {
            // The message is built from the user id with an empty second argument and is addressed
            // to the equipment's talk name, not its number.
            CloudCall.sendTransData(mEquipment_mobile.getEQ_TalkName(), PublishMsgUtil.getTranslateMsg(userId, ""), new OnSendTransRequestListener() {
                @Override
                public void onSuccess(String client, String msg) {
                    Log.d(TAG, "onSuccess: ");
                    onUnlockSuccessful();
                }

                @Override
                public void onError(int code, String msg) {
                    // The cloud error code is reported, but the text is the earlier HTTP-side
                    // message, not the msg received here.
                    Log.d(TAG, "onError: " + code + " / " + oldMsg);
                    onUnlockFail(code, oldMsg);
                }
            });
        } else {
            onUnlockFail(0, oldMsg);
        }
    }

    private void onUnlockSuccessful() {
        if(mCallback != null) {
            mCallback.onUnlockSuccessful();
        }
    }

    private void onUnlockFail(int errorCode, String msg) {
        if(mCallback != null) {
            mCallback.onUnlockFail(errorCode, msg);
        }
    }

}
