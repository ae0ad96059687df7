package com.obretor.zhwy;

import android.app.Application;

import com.brirolor.mobileapi.base.PublicApi;
import com.obretor.zhwy.util.UIUtil;
import com.yanzhenjie.nohttp.NoHttp;

/**
 * Gives UIUtil its context before AppConfig reads R.string.www_url, starts NoHttp and points the
 * SDK at the public server named in settings.xml.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UIUtil.init(this);
        NoHttp.initialize(this);
        PublicApi.init(UIUtil.getString(R.string.pub_url));
    }
}
