package com.brirolor.mobileapi.pri;

import com.brirolor.mobileapi.pub.House;

import java.util.List;

/**
 * Private-cloud login answer: token, house and its rooms. Field names are the server's JSON keys.
 */
public class HouseAndRoom {
    private String Token;
    private House House;
    private List<PriRoomView> Rooms;

    public String getToken() {
        return Token;
    }

    public House getHouse() {
        return House;
    }

    public List<PriRoomView> getRooms() {
        return Rooms;
    }
}
