package com.just.agentwebX5;

import android.content.Context;
import android.widget.FrameLayout;

/** Stands in for AgentWebX5's BaseIndicatorView: a progress view that AgentWeb lays over the page, shown while it loads. */
public abstract class BaseIndicatorView extends FrameLayout {
    public BaseIndicatorView(Context context) {
        super(context);
    }

    public abstract void setProgress(int newProgress);
}
