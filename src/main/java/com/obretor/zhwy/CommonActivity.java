package com.obretor.zhwy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obretor.zhwy.common.BaseWebActivity;

/**
 * Opens the page named by the bundle's url_key (type_key tells what kind of link it is).
 */
public class CommonActivity extends BaseWebActivity {

    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, CommonActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public String getUrl() {
        return getIntent().getStringExtra("url_key");
    }
}
