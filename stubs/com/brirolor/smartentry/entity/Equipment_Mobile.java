// Stands for the smart-entry SDK's U9 door entity (fields are the server's JSON keys).
package com.brirolor.smartentry.entity;

public class Equipment_Mobile {
    private String EQ_Num;
    private String EQ_Name;
    private String EQ_TalkName;     // the door station's cloud-call client id

    public String getEQ_Num() {
        return EQ_Num;
    }

    public String getEQ_Name() {
        return EQ_Name;
    }

    public String getEQ_TalkName() {
        return EQ_TalkName;
    }
}
