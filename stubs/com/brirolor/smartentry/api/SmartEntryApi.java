// Stands for the smart-entry (door access) SDK's API: real HTTP to the smart-entry server and,
// for 2k3k communities, to the private cloud.
package com.brirolor.smartentry.api;

import com.brirolor.http.RequestCall;
import com.brirolor.http.ResultList;
import com.brirolor.smartentry.entity.Equipment_2k3k;
import com.brirolor.smartentry.entity.Equipment_Mobile;

public class SmartEntryApi {
    private static String url, url2k3k;

    public static void init(String seUrl) {
        url = seUrl;
    }

    public static void init2k3k(String priUrl) {
        url2k3k = priUrl;
    }

    public static RequestCall<ResultList<Equipment_Mobile>> getEquipmentList(String token) {
        return RequestCall.get(url + "/equipments", RequestCall.listOf(Equipment_Mobile.class), "token", token);
    }

    public static RequestCall<ResultList<Equipment_2k3k>> get2k3kEquipments(String token, String communityId) {
        return RequestCall.get(url2k3k + "/2k3k/equipments", RequestCall.listOf(Equipment_2k3k.class),
                "token", token, "communityId", communityId);
    }
}
