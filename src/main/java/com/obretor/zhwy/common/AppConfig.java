/*
 * Holds app-wide constants: the request codes that tell permission results apart, and the page
 * addresses that the web screens load.
 */
package com.obretor.zhwy.common;

import com.obretor.zhwy.R;
import com.obretor.zhwy.util.UIUtil;

/**
 * 应用配置参数
 *
 */

public interface AppConfig {
    //权限请求requestCode
    int PERMISSION_SPLASH= 0;
    int PERMISSION_CALLPHONE = 0x01;
    int PERMISSION_SCANBARCODE = 0x04;
    int PERMISSION_RECORD_VIDEO = 0x05;
    int PERMISSION_RECORD_READ_CONTACTS = 0x06;
    int PERMISSION_RECORD_AUDIO = 0x07;
    int PERMISSION_SAVE_FILE = 0x08;
    int PERMISSION_LOCATION = 0x09;

    //服务器地址
    String SERVER_URL = "http://192.168.2.122:8080/www/index.html#/login";
    final static String TEST_URL = "file:///android_asset/upload_file/jsuploadfile.html";

    /**
     * This is resolved from a string resource once, when the interface is first initialized, so
     * the resources must be reachable by then.
     */
    public final static String WWW_URL = UIUtil.getString(R.string.www_url);
}
