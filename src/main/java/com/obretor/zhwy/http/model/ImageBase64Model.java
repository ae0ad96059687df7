/*
 * Pairs an image's type prefix with its Base64 content, as public fields with no logic.
 */
package com.obretor.zhwy.http.model;

public class ImageBase64Model {

    public String fileBase64Prefix;  // 表示类型
    public String fileBase64;        // Base64 格式内容

}
