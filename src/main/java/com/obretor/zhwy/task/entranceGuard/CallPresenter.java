/*
 * Drives one call screen, and the time it is constructed counts as the start of the call. The
 * screen attaches itself, then arms setTimeOut on its Handler and looks up the calling door among
 * SessionCache's U9 doors by cloud-call client or by number. unlock reports its result through
 * onUnlockSuccessful or onUnlockFail. addRecord then saves the record with end time, duration and
 * door name.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.os.Handler;

import com.brirolor.db.DbManager;
import com.brirolor.mobileapi.process.TcDoorProcess;
import com.brirolor.mobileapi.process.TcProcessCallback;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.entity.Equipment_Mobile;
import com.obretor.zhwy.R;
import com.obretor.zhwy.task.sys.NetworkUtil;
import com.obretor.zhwy.util.ToastUtil;
import com.obretor.zhwy.util.UIUtil;
import com.zty.utils.TimeUtil;

import java.util.List;

/** Drives a call screen: its record, its time limit, the calling door and unlocking it. */
public class CallPresenter implements BaseActivity.Presenter<CallInterface>, TcProcessCallback {
    private static final String UNLOCK_TYPE = "1";  // unlocked from a call
    private final CallRecord mRecord = new CallRecord();
    /**
     * Start of the call, used for the duration in addRecord.
     */
    private final long mStart = System.currentTimeMillis();
    private CallInterface mView;
    /**
     * Calls hangup with no tip and no reason, so mView must be attached before it can run.
     */
    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            mView.hangup(null, null);
        }
    };

    @Override
    public void attachView(CallInterface view) {
        mView = view;
    }

    public CallRecord getRecord() {
        return mRecord;
    }

    // Hangs the call up when it has not ended after the given seconds.
    public void setTimeOut(Handler handler, int seconds) {
        // Dropping a pending run first keeps one timeout at a time: setTimeOut(h, 30) followed by
        // setTimeOut(h, 60) hangs up only after 60 s.
        handler.removeCallbacks(mTimeOut);
        // The long factor keeps seconds * 1000 from overflowing int.
        handler.postDelayed(mTimeOut, seconds * 1000L);
    }

    public void removeTimeOut(Handler handler) {
        handler.removeCallbacks(mTimeOut);
    }

    public String getDoorName(String client) {
        Equipment_Mobile door = findDoor(client, null);
        // For an unknown client, the client text itself stands as the door name.
        return door == null ? client : door.getEQ_Name();
    }

    public String getDoorNum(String client) {
        Equipment_Mobile door = findDoor(client, null);
        return door == null ? null : door.getEQ_Num();
    }

    // The cached U9 door with this cloud-call client, or (client null) with this number.
    private Equipment_Mobile findDoor(String client, String doorNum) {
        List<Equipment_Mobile> doors = SessionCache.get().getU9Doors();
        if (doors != null) {
            for (Equipment_Mobile door : doors) {
                // The client form compares EQ_TalkName and the number form compares EQ_Num; the
                // first match wins.
                if (client != null ? client.equals(door.getEQ_TalkName()) : door.getEQ_Num().equals(doorNum)) {
                    return door;
                }
            }
        }
        return null;
    }

    public void unlock(String doorNum) {
        // Without a network the view is told and no request is sent.
        if (!NetworkUtil.getNetworkConnectionStatus(UIUtil.getContext())) {
            mView.onNetworkDisable();
            return;
        }
        Equipment_Mobile door = findDoor(null, doorNum);
        if (door == null) {
            // An unknown door number goes through the same path as a failed unlock, with error
            // code 0.
            onUnlockFail(0, mView.getStrById(R.string.unlock_fail));
            return;
        }
        // This presenter is the callback, so the result comes back in onUnlockSuccessful or
        // onUnlockFail. The user id is the ID of the house from the stored private login.
        new TcDoorProcess(this).unlock(UNLOCK_TYPE, door, SessionCache.get().getHouse().getID());
    }

    @Override
    public void onUnlockSuccessful() {
        // Marks the record, so addRecord saves the call as one with an unlock.
        mRecord.setUnlock(true);
        ToastUtil.show(mView.getStrById(R.string.unlock_successful));
    }

    @Override
    public void onUnlockFail(int errorCode, String msg) {
        ToastUtil.show(msg);
    }

    @Override
    public void onError(int errorCode, String msg) {
    }

    @Override
    public void onSuccessful() {
    }

    // Saves the call as a row of table CallRecord.
    public void addRecord() {
        mRecord.setEnd_time(TimeUtil.getCurrentTime());
        // Whole seconds since construction: 95,400 ms give "95".
        mRecord.setDuration(String.valueOf((System.currentTimeMillis() - mStart) / 1000));
        // The name is looked up at save time from the record's client, with getDoorName's fallback
        // to the client text.
        mRecord.setDoor_name(getDoorName(mRecord.getDoor_client()));
        DbManager.save(UIUtil.getContext(), mRecord);
    }
}
