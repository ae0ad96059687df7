// Stands for the smart-entry SDK's 2k3k door entity (fields are the server's JSON keys).
package com.brirolor.smartentry.entity;

public class Equipment_2k3k {
    private String ID;
    private String Name;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }
}
