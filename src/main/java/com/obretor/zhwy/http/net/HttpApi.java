package com.obretor.zhwy.http.net;

/**
 * desc:Http请求接口
 */
public class HttpApi {

}
