/*
 * Holds advertising values as public fields, with no behavior or validation.
 */
package com.obretor.zhwy.http.bean;

public class AdvertisingJavaBean {
    public int count;
    public int time;
    public String pic;
    public String link;
    public int isNew;
}
