package com.brirolor.mobileapi.pri;

/**
 * A community of the user. Type 0 and 3 have U9 doors, 1 and 2 have 2k3k doors.
 */
public class MyCommunity {
    private String ID;
    private String Name;
    private int Type;

    public String getID() {
        return ID;
    }

    public int getType() {
        return Type;
    }
}
