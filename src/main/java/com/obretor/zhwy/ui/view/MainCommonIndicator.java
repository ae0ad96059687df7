package com.obretor.zhwy.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.just.agentwebX5.BaseIndicatorView;

/**
 * Progress view of the main page: a spinner in the middle, which AgentWeb shows while a page loads.
 */
public class MainCommonIndicator extends BaseIndicatorView {

    public MainCommonIndicator(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void setProgress(int newProgress) {
        // A spinner shows no amount.
    }
}
