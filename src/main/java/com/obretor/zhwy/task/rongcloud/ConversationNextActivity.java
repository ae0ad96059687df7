package com.obretor.zhwy.task.rongcloud;

import com.obretor.zhwy.common.BaseWebActivity;

/**
 * The page at a conversation's path (extra "path"), opened from ConversationActivity. Its page gets
 * the chat bridge as xview, so xviewPop closes this screen (number 1) or both conversation screens.
 */
public class ConversationNextActivity extends BaseWebActivity {

    @Override
    public String getUrl() {
        return getIntent().getStringExtra("path");
    }

    @Override
    public void initData() {
        mFunction = new RongCloudWebViewJavaScriptFunction(mAgentWeb, context, this, this);
        mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction);
    }
}
