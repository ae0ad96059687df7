package com.obretor.zhwy.task.entranceGuard;

import android.view.View;

import com.obretor.zhwy.R;

/** The audio-call screen (call type "0"): the video call screen without the video. */
public class CallAudioActivity extends CallVideoActivity {

    @Override
    protected void initRecord() {
        super.initRecord();
        mPresenter.getRecord().setVideo(false);
    }

    @Override
    public void initViews() {
        super.initViews();
        $(R.id.lly_call_local).setVisibility(View.GONE);
        $(R.id.lly_call_remote).setVisibility(View.GONE);
    }
}
