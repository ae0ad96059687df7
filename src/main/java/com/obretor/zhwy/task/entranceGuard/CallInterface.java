/*
 * The view side of a call screen that CallPresenter talks to. hangup takes nullable Integer
 * arguments because the presenter's timeout calls it with two nulls.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.view.View;

/** The call screen as CallPresenter drives it. */
public interface CallInterface {
    void registerBroadcastReceiver();

    void getIntentExtras();

    void initViews();

    void onXmlClick(View v);

    void onNetworkDisable();

    void hangup(Integer tipsId, Integer reason);

    String getStrById(int strId, Object... values);
}
