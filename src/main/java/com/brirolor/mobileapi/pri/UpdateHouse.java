package com.brirolor.mobileapi.pri;

/**
 * User info that the page sends for updateUserInfo and bindPrivateYun (Gson maps the page's keys).
 */
public class UpdateHouse {
    private String ID;
    private String Account;
    private String Name;
    private String Phone;
    private String Sex;
    private String Birthday;
    private String Address;
}
