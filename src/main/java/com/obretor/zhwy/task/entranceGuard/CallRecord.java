/*
 * Describes one door-entry call as a database row: the Table and Column annotations map every
 * field to a column of CallRecord, with id as the auto-increment key. Times and duration are held
 * as plain strings, and four flags hold the call direction, video mode, answer state and unlock
 * state. In this document, CallVideoActivity fills the record through its presenter as a call
 * proceeds.
 */
package com.obretor.zhwy.task.entranceGuard;

import com.brirolor.db.annotation.Column;
import com.brirolor.db.annotation.Table;

@Table(name = "CallRecord")
public class CallRecord {
    /**
     * The key is declared as a String even though the column is marked auto-increment, so the
     * value comes back in its text form.
     */
    @Column(name = "id", isId = true, isAutoIncrement = true)
    String id;                  // ID
    @Column(name = "uid")
    String uid;                 // 用户ID
    @Column(name = "door_name")
    String door_name;           // 门口机名称
    @Column(name = "door_client")
    String door_client;         // 门口机client
    @Column(name = "start_time")
    String start_time;          // 开始时间
    @Column(name = "end_time")
    String end_time;            // 结束时间
    @Column(name = "duration")
    String duration;            // 持续时间
    /**
     * True when this side placed the call. The activity sets it from the is_call_out intent extra.
     */
    @Column(name = "isCallOut")
    boolean isCallOut;          // 呼叫方向
    @Column(name = "isVideo")
    boolean isVideo;            // 监视方式
    /**
     * Set only once a call is answered. An outgoing video call sets it right after dialling, and
     * an incoming one sets it when the answer button is pressed.
     */
    @Column(name = "isAnswer")
    boolean isAnswer;           // 是否应答
    @Column(name = "isUnlock")
    boolean isUnlock;           // 是否开锁

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDoor_name() {
        return door_name;
    }

    public void setDoor_name(String door_name) {
        this.door_name = door_name;
    }

    public String getDoor_client() {
        return door_client;
    }

    public void setDoor_client(String door_client) {
        this.door_client = door_client;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isCallOut() {
        return isCallOut;
    }

    /**
     * The boolean accessors follow the isX and setX pattern, so the setter name drops the "is"
     * that the field name carries.
     */
    public void setCallOut(boolean callOut) {
        isCallOut = callOut;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    public boolean isUnlock() {
        return isUnlock;
    }

    public void setUnlock(boolean unlock) {
        isUnlock = unlock;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and booleans are printed bare, which makes a
        // null string show as 'null'.
        return "CallRecord{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", door_name='" + door_name + '\'' +
                ", door_client='" + door_client + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", duration='" + duration + '\'' +
                ", isCallOut=" + isCallOut +
                ", isVideo=" + isVideo +
                ", isAnswer=" + isAnswer +
                ", isUnlock=" + isUnlock +
                '}';
    }
}
