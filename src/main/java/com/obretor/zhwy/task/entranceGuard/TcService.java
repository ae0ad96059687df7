package com.obretor.zhwy.task.entranceGuard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.obretor.zhwy.R;
import com.brirolor.call.CloudCall;
import com.brirolor.call.CloudCallListener;
import com.brirolor.call.CloudCallService;
import com.brirolor.call.UcsReason;
import com.brirolor.mobileapi.utils.SessionCache;
import com.yzx.api.UCSCameraType;

/**
 * Keeps the cloud call connection alive and opens call screens for incoming calls. onCreate
 * registers this service as listener, starts the SDK and takes a partial wake lock; onDestroy
 * reverses all three. A handler on the creating thread shows toasts, re-checks the connection and
 * can disconnect later. Connection callbacks re-arm that check, and onBind returns null, so the
 * service is only started, never bound.
 */
public class TcService extends Service implements CloudCallListener {

  /**
   * Extra keys put on the call activity intent: the call direction (false for incoming) and the
   * caller.
   */
  public static final String KEY_IS_CALL_OUT = "is_call_out";
  public static final String KEY_CALL_CLIENT = "call_client";
  /**
   * Message codes handled by mHandler.
   */
  public static final int SHOW_MSG = 10;
  public static final int CHECK_CALL_CONNECTED = 11;
  public static final int DISCONNECT_CLOUNDCALL = 12;
  /**
   * 1000 × 60 × 60 × 6 = 21,600,000 ms, well within int range.
   */
  private static final int disconnectTime = 1000 * 60 * 60 * 6; // 6小时
  private static final String TAG = "TcService";
  private PowerManager mPowerManager;
  private PowerManager.WakeLock mWakeLock;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Created during field initialisation, so it uses the looper of the thread constructing the
   * service.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void dispatchMessage(Message msg) {
      super.dispatchMessage(msg);
      switch (msg.what) {
        case TcService.SHOW_MSG:
          // arg1 carries a string resource ID, so the int overload of makeText is used.
          Toast.makeText(TcService.this,  msg.arg1, Toast.LENGTH_LONG).show();
          break;
        case TcService.CHECK_CALL_CONNECTED:
          // 未连接上则重新连接，并在120秒后再次检查
          try {
            SessionCache.get().getToken();
            boolean result = CloudCall.isConnected();
            Log.d(TAG, "check connected : " + result);
            if (!result) {
              try {
                CloudCall.connect();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // Re-arms the check, so it repeats every 120 s whether or not the reconnect succeeded.
            checkCallConected(120);
          } catch (NullPointerException e) {
            e.printStackTrace();
          }

          break;
        case DISCONNECT_CLOUNDCALL:
          // 6小时自动断开一次
          if (isCanUnint()) {
            CloudCall.uninit();
          } else {
            if (!hasMessages(DISCONNECT_CLOUNDCALL)) {
              sendEmptyMessageDelayed(DISCONNECT_CLOUNDCALL, 3000);
            }
          }

          break;
      }
    }
  };

  /**
   * Subclass hook; this class always allows uninit.
   */
  protected boolean isCanUnint() {
      return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "onCreate: ");
    CloudCallService.addCloudCallListener(this);
    CloudCallService.startSDK(this, true);

    mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            TAG + "Run");
    // Acquired without a timeout and held until onDestroy releases it.
    mWakeLock.acquire();

  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy: ");
    // Clearing every pending message stops the check loop and any pending disconnect before the
    // SDK is stopped.
    mHandler.removeCallbacksAndMessages(null);
    CloudCallService.stopSDK(this);
    if (mWakeLock != null) {
      mWakeLock.release();
    }
    super.onDestroy();
  }

  @Override
  public void connectionSuccess() {
    Log.d(TAG, "connectionSuccess: ");
    // The first health check runs 120 s after a successful connection.
    checkCallConected(120);
    if (isNeedDic()) {
      // 连接成功发送一条6小时后自动断开一次连接的消息
      if (mHandler.hasMessages(DISCONNECT_CLOUNDCALL)) {
        mHandler.removeMessages(DISCONNECT_CLOUNDCALL);
      }
      mHandler.sendEmptyMessageDelayed(DISCONNECT_CLOUNDCALL, disconnectTime);
    }
  }

  /**
   * False here, so connectionSuccess never schedules the 6-hour disconnect unless a subclass
   * overrides this.
   */
  protected boolean isNeedDic() {
      return false;
  }

  @Override
  public void connectionFialure(UcsReason reason) {
    Log.d(TAG, "connectionFialure: " + reason.getReason() + " / " + reason.getMsg());
    // For these listed reason codes, the user gets the your_account_login_in_other_places toast
    // and no re-check is scheduled; any other reason schedules a check in 10 s.
    if (reason.getReason() == 300207 || reason.getReason() == 300005
            || reason.getReason() == 300006 || reason.getReason() == 300007
            || reason.getReason() == 300009 || reason.getReason() == 300014
            || reason.getReason() == 300015) {
      // 通知用户
      mHandler.sendMessage(mHandler.obtainMessage(SHOW_MSG, R.string.your_account_login_in_other_places, -1));
    } else {
      checkCallConected(10);
    }
  }

  /**
   * time is in seconds (120 gives 120,000 ms); an existing pending check is dropped, so only one
   * is ever queued.
   */
  private void checkCallConected(int time) {
    if (mHandler.hasMessages(CHECK_CALL_CONNECTED)) {
      mHandler.removeMessages(CHECK_CALL_CONNECTED);
    }
    mHandler.sendEmptyMessageDelayed(CHECK_CALL_CONNECTED, time * 1000);
  }

  @Override
  public void singlePass(int reason) {

  }

  @Override
  public void onIncomingCall(String callId, String type, String from,
                             String nickName, String transData) {
    Log.d(TAG, "onIncomingCall: type=" + type + " / from=" + from + " / transData=" + transData);
    Intent intent = new Intent();
    intent.putExtra(KEY_IS_CALL_OUT, false);
    intent.putExtra(KEY_CALL_CLIENT, from);
    intent.setPackage(getApplicationInfo().processName);
    // Type "0" opens the audio screen and "1" the video screen; any other type leaves the intent
    // without a target class.
    if ("0".equals(type)) {
      intent.setClass(getApplicationContext(), CallAudioActivity.class);
    } else if ("1".equals(type)) {
      intent.setClass(getApplicationContext(), CallVideoActivity.class);
    }
    // NEW_TASK is required when starting an activity from a Service context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @Override
  public void onHangUp(String callId, UcsReason ucsReason) {
  }

  @Override
  public void onDialFailed(String callId, UcsReason ucsReason) {

  }

  @Override
  public void onAlerting(String callId) {

  }

  @Override
  public void onAnswer(String callId) {

  }

  @Override
  public void onRemoteCameraMode(UCSCameraType ucsCameraType) {

  }

  @Override
  public void onNetWorkState(int state) {

  }

  @Override
  public void onCameraCapture(String path) {

  }

  @Override
  public void onDTMF(int key) {

  }
}
