package com.brirolor.mobileapi.pub;

/**
 * Public-cloud login answer. Field names are the server's JSON keys.
 */
public class Login {
    private String ID;
    private String Account;
    private String Token;

    public String getID() {
        return ID;
    }

    public String getAccount() {
        return Account;
    }

    public String getToken() {
        return Token;
    }
}
