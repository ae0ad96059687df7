/*
 * Shows one video call with a door unit, either dialled from here to watch the door or rung in
 * from the door. onCreate reads the direction and door client from the intent, starts a CallRecord
 * through the presenter, and then dials or rings with a timeout set. CloudCallListener callbacks
 * and button clicks then move the call along. UI and camera work is posted to mHandler as
 * messages. Every way a call can end goes through hangup, which shows a tip and closes the
 * activity 1.5 seconds later. onDestroy stores the record, hangs up, removes the receiver and
 * restores sound effects.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obretor.zhwy.R;
import com.brirolor.call.CloudCall;
import com.brirolor.call.CloudCallListener;
import com.brirolor.call.CloudCallService;
import com.brirolor.call.UcsReason;
import com.brirolor.call.log.CustomLog;
import com.brirolor.mobileapi.utils.SessionCache;
import com.yzx.api.CallType;
import com.yzx.api.UCSCameraType;
import com.zty.utils.PhoneUtil;
import com.zty.utils.TimeUtil;
import com.zty.views.material.ButtonFloatH;

public class CallVideoActivity extends BaseActivity<CallInterface, CallPresenter> implements CallInterface, CloudCallListener {
    // Handler消息类型
    private static final int CLOSE_ALL = 10;
    private static final int REFRESH_ALL = 11;
    private static final int FINISH = 12;
    private static final int SHOW_TIPS = 13;
    private LinearLayout mLocalLly;
    private LinearLayout mRemoteLly;
    private TextView mTipsTxt;
    private ButtonFloatH mAnswerBtn;
    private ButtonFloatH mSpeakerBtn;
    private boolean isCallOut=true;             // UCS呼叫方向
    /**
     * Becomes true only in onAnswer. Until then the headset receiver ignores plug events.
     */
    private boolean open_headset =false;        // 是否打开耳机
    /**
     * The speakerphone state saved when a headset is plugged in, so it can be turned back on when
     * the headset is unplugged.
     */
    private boolean speakerPhoneState=false;    // 扬声器状态
    private AudioManager mAudioManager;         // UCS的音频管理对象
    private int sound;
    private String mClient;                     // UCS呼叫地址
    /**
     * isOnCreated and isOnStoped let onResume and onPause tell a return from the background apart
     * from the first start. See onResume.
     */
    private boolean isOnCreated=false;
    private boolean isOnStoped=false;
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case CLOSE_ALL:
                    CloudCall.closeCamera(UCSCameraType.ALL);
                    break;
                case REFRESH_ALL:
                    CloudCall.refreshCamera(UCSCameraType.ALL, true);
                    break;
                case FINISH:
                    finish();
                    break;
                case SHOW_TIPS:
                    mTipsTxt.setText((CharSequence) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState: ");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState: ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and the wake call come before setContentView, so an incoming call can
        // show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        PhoneUtil.wakeAndUnlock(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        registerBroadcastReceiver();
        // The order matters here. getIntentExtras must set mClient and isCallOut before initCall
        // uses them, and initViews must run before initCall writes to mTipsTxt and passes both
        // layouts to the video call.
        getIntentExtras();
        initViews();
        initCall();
        isOnCreated=true;
    }


    @Override
    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);      // 屏幕熄灭
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);         // 系统耳机监听
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // 系统窗口（点击HOME/电源键被捕获进入后台——未被销毁）
        registerReceiver(mReceiver, intentFilter);
    }

    // 获取上级Activity传递的数据.
    @Override
    public void getIntentExtras() {
        // If the extra is missing, the call is treated as incoming, which overrides the field's
        // default of true.
        isCallOut = getIntent().getBooleanExtra("is_call_out", false);
        mClient = getIntent().getStringExtra("call_client");
        initRecord();
    }

    /**
     * Fills the presenter's record with what is known when the call starts. isAnswer is set later
     * by recordAnswer, and the record is handed to mPresenter.addRecord in onDestroy.
     */
    protected void initRecord() {
        mPresenter.getRecord().setStart_time(TimeUtil.getCurrentTime());
        mPresenter.getRecord().setCallOut(isCallOut);
        mPresenter.getRecord().setUid(SessionCache.get().getHouse().getID());
        mPresenter.getRecord().setDoor_client(mClient);
        mPresenter.getRecord().setVideo(true);
    }

    @Override
    public void initViews() {
        mLocalLly = (LinearLayout) $(R.id.lly_call_local);
        mRemoteLly = (LinearLayout) $(R.id.lly_call_remote);
        mTipsTxt = (TextView) $(R.id.txt_call_tips);
        mAnswerBtn = (ButtonFloatH) $(R.id.btn_call_answer);
        mSpeakerBtn = (ButtonFloatH) $(R.id.btn_call_speaker);
    }

    // 初始化UCS（呼叫/应答）
    private void initCall() {
        CloudCallService.addCloudCallListener(this);
        try {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Sound effects are switched off for the call and restored in onDestroy only when they
            // were on (sound == 1). If reading or writing the setting throws, sound is 0 and
            // nothing is restored.
            sound = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SOUND_EFFECTS_ENABLED);
            if (sound == 1) {
                android.provider.Settings.System.putInt(getContentResolver(),
                        android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 0);
                mAudioManager.unloadSoundEffects();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sound = 0;
        }
        // Outgoing calls are dialled with the mic off, so watching the door is silent until the
        // answer button turns the mic on. They are also recorded as answered at once. Incoming
        // calls ring on the speaker with a timeout of 180 instead of 90, and refresh the cameras a
        // second later.
        mAudioManager.setSpeakerphoneOn(false);
        CloudCall.initVideoCall(this, mRemoteLly, mLocalLly);
        if (isCallOut) {
            mPresenter.setTimeOut(mHandler, 90);
            mTipsTxt.setText(strFormat(R.string.monitoring_door_name,mPresenter.getDoorName(mClient)));
            CloudCall.dial(CallType.VIDEO, mClient, SessionCache.get().getHouse().getID());
            CloudCall.setMic(false);
            recordAnswer();
        } else {
            CloudCall.setSpeakerphone(getApplicationContext(), true);
            CloudCall.startRinging(getApplicationContext(), true);
            mPresenter.setTimeOut(mHandler, 180);
            mTipsTxt.setText(strFormat(R.string.door_name_request_a_call,mPresenter.getDoorName(mClient)));
            mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
        }
    }
    // 记录为已应答
    protected void recordAnswer() {
        mPresenter.getRecord().setAnswer(true);
    }
    // 手动点击响应事件（开始监视（呼叫中的监视应答/被呼叫的监视应答）/手动挂断/连接成功后开锁/扬声器）
    @Override
    public void onXmlClick(View v) {
        // The answer button does different work for each direction. For an incoming call it
        // answers and records the answer. For an outgoing call the line is already up, so it only
        // turns the mic on. In both cases it is then replaced by a speaker button whose icon
        // matches the current speakerphone state.
        if (v.getId() == R.id.btn_call_answer) {
            if (!isCallOut) {
                CloudCall.answer();
                mTipsTxt.setText(strFormat(R.string.calling_door_name, mPresenter.getDoorName(mClient)));
                recordAnswer();
            } else {
                CloudCall.setMic(true);
            }
            mAnswerBtn.setVisibility(View.GONE);
            mSpeakerBtn.setVisibility(View.VISIBLE);
            mSpeakerBtn.setDrawableIcon(getResources().getDrawable(
                    CloudCall.isSpeakerphoneOn(getApplicationContext()) ? R.mipmap.ic_speaker_on : R.mipmap.ic_speaker_off));
        } else if (v.getId() == R.id.btn_call_speaker) {
            // Toggles the speakerphone, then reads the state back to choose both the toast text
            // and the icon.
            CloudCall.setSpeakerphone(getApplicationContext(),
                    !CloudCall.isSpeakerphoneOn(getApplicationContext()));
            showMsg(CloudCall.isSpeakerphoneOn(getApplicationContext()) ? R.string.speaker_on : R.string.speaker_off);
            mSpeakerBtn.setDrawableIcon(getResources().getDrawable(
                    !CloudCall.isSpeakerphoneOn(getApplicationContext()) ? R.mipmap.ic_speaker_off : R.mipmap.ic_speaker_on));
        } else if (v.getId() == R.id.btn_call_unlock) {
            mPresenter.unlock(mPresenter.getDoorNum(mClient));
        } else if (v.getId() == R.id.btn_call_hangup) {
            Log.d(TAG, "onXmlClick: hangup");
            hangup(null, null);
        }
    }

    @Override
    public void onNetworkDisable() {
        // Shows the network tip and closes after 1.5 seconds without calling hangup.
        Message msg = mHandler.obtainMessage(SHOW_TIPS);
        msg.obj = getStrById(R.string.network_disable);
        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessageDelayed(FINISH, 1500);
    }

    @Override
    protected void onResume() {
        // A camera refresh happens only on a resume that follows onStop, not the first one after
        // onCreate. For example, onCreate, onResume, onPause and onStop leave isOnStoped true, so
        // the next onResume posts REFRESH_ALL. The onPause after it also sees isOnStoped true and
        // posts CLOSE_ALL before clearing it.
        if (!isOnCreated&&isOnStoped) {
            CustomLog.d(TAG, "onResume: isDownHome " + isOnCreated);
            mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
        }
        isOnCreated=false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (!isOnCreated&&isOnStoped) {
            CustomLog.d(TAG, "onPause: isDownHome " + isOnCreated);
            mHandler.sendEmptyMessageDelayed(CLOSE_ALL, 1000);
        }
        isOnStoped=false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CustomLog.d(TAG, "onRestart: isDownHome " + isOnCreated);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOnStoped=true;
        CustomLog.d(TAG, "onStop: isDownHome " + isOnCreated);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the timeout is cleared before hanging up, so no more
        // callbacks or timeouts reach the closing activity. The saved record is added before the
        // call is ended.
        CloudCallService.removeCloudCallListener(this);
        mPresenter.removeTimeOut(mHandler);
        mPresenter.addRecord();
        Log.d(TAG, "onDestroy: hangup");
        hangup(null, null);
        unregisterReceiver(mReceiver);
        // Turns sound effects back on only if initCall switched them off.
        if (sound == 1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 1);
            mAudioManager.loadSoundEffects();
        }
        PhoneUtil.wakeAndUnlock(this, false);
        super.onDestroy();
    }

    // 挂断
    @Override
    public void hangup(Integer tipsId, Integer reason) {
        // Both ringers are stopped before hanging up, so a call ended from either direction goes
        // quiet. The same path runs for the hangup button, screen off, onDestroy, failed dials and
        // remote hang-ups.
        CloudCall.stopCallRinging(getApplicationContext());
        CloudCall.stopRinging(getApplicationContext());
        CloudCall.hangUp();
        Message msg = mHandler.obtainMessage(SHOW_TIPS);
        // A given tipsId decides the text. Otherwise a null reason shows call_ended, and the
        // listed reason codes choose a specific tip, with any other code falling back to
        // call_ended.
        if (tipsId == null) {
            if (reason == null) {
                msg.obj = getStrById(R.string.call_ended);
            } else {
                switch (reason) {
                    case 300212:
                    case 300213:
                        msg.obj = getStrById(R.string.door_is_busy);
                        break;
                    case 300214:
                        msg.obj = getStrById(R.string.door_is_outline);
                        break;
                    case 300220:
                    case 300221:
                        msg.obj = getStrById(R.string.door_is_no_answer);
                        break;
                    default:
                        msg.obj = getStrById(R.string.call_ended);
                        break;
                }
            }
        } else {
            msg.obj = getStrById(tipsId);
        }
        // A positive reason is appended in brackets even when tipsId chose the text. For example,
        // hangup(null, 300214) shows the door_is_outline text followed by the bracketed 300214.
        if (reason != null && reason > 0){
            String reasonStr = getString(R.string.brackets_value, reason);
            Log.d(TAG, "hangup: reason " + reasonStr);
            msg.obj += reasonStr;
        }
        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessageDelayed(FINISH, 1500);
    }

    @Override
    public String getStrById(int strId, Object... values) {
        // Passes the varargs on as format arguments. With none, the plain resource string is
        // returned.
        return getString(strId, values);
    }

    @Override
    protected CallPresenter createPresenter() {
        return new CallPresenter();
    }

    @Override
    public void connectionSuccess() {

    }

    @Override
    public void connectionFialure(UcsReason reason) {

    }

    @Override
    public void onIncomingCall(String callId, String caller, String callee, String callType, String extra) {

    }

    @Override
    public void onDialFailed(String callId, UcsReason reason) {
        Log.d(TAG, "onDialFailed: hangup "+reason.getReason());
        hangup(null, reason.getReason());
    }

    @Override
    public void onAlerting(String callId) {
        // Only outgoing calls react. They refresh both cameras at once and mute the mic again once
        // the door side is alerting.
        if (isCallOut) {
            mHandler.sendEmptyMessage(REFRESH_ALL);
            CloudCall.setMic(false);
        }
    }

    @Override
    public void onAnswer(String callId) {
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_TIPS,
                strFormat(R.string.calling_door_name, mPresenter.getDoorName(mClient))));
        // Answering moves audio to the speaker, stops any ringing, and enables the headset
        // handling in mReceiver. Cameras are refreshed a second later only if the video preview is
        // not already open.
        CloudCall.setSpeakerphone(getApplicationContext(), true);
        CloudCall.stopCallRinging(getApplicationContext());
        CloudCall.stopRinging(getApplicationContext());
        open_headset = true;
        if (!CloudCall.isOpenVideoPreview(this)) {
            mHandler.sendEmptyMessageDelayed(REFRESH_ALL, 1000);
        }
    }

    @Override
    public void onHangUp(String callId, UcsReason reason) {
        Log.d(TAG, "onHangUp: hangup "+reason.getReason());
        hangup(null, reason.getReason());
    }

    @Override
    public void onNetWorkState(int state) {

    }

    @Override
    public void onDTMF(int key) {

    }

    @Override
    public void onCameraCapture(String capture) {

    }

    @Override
    public void singlePass(int passType) {

    }


    @Override
    public void onRemoteCameraMode(UCSCameraType cameraType) {

    }



    /**
     * 广播监听耳机接入和捕获系统窗口
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        final String SYS_KEY = "reason";
        final String SYS_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            // A headset plugged in (state 1) after the answer saves the speaker state and turns
            // the speaker off. On unplug (state 0) the speaker is turned back on only if it was on
            // before.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (intent.getIntExtra("state", 0) == 1 && open_headset) {
                    speakerPhoneState = CloudCall.isSpeakerphoneOn(getApplicationContext());
                    CloudCall.setSpeakerphone(getApplicationContext(), false);
                } else if (intent.getIntExtra("state", 0) == 0 && open_headset) {
                    if (speakerPhoneState) {
                        CloudCall.setSpeakerphone(getApplicationContext(), true);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Screen-off ends the call. A home-key press is only logged.
                hangup(null, null);
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(SYS_KEY);
                if(reason != null && reason.equals(SYS_HOME_KEY)){
                    CustomLog.d(TAG, "onReceive: down home");
                }
            }
        }
    };
}
