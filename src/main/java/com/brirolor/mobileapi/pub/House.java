package com.brirolor.mobileapi.pub;

/**
 * A user's house account. Field names are the server's JSON keys.
 */
public class House {
    private String ID;
    private String Account;
    private String Name;

    public String getID() {
        return ID;
    }
}
