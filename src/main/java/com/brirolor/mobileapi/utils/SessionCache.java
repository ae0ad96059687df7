/*
 * Holds the login session for the SDK calls. Token, account, password and the private-login answer
 * live in the "session" SharedPreferences file and are read afresh by each getter, so they survive
 * a restart. The private-cloud and smart-entry addresses are stored under keys joined with the
 * account, and the no-argument address methods use the stored account. Community and door lists
 * are plain fields that the app sets after loading them, and they are lost with the process.
 */
package com.brirolor.mobileapi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.pri.MyCommunity;
import com.brirolor.mobileapi.pub.House;
import com.brirolor.mobileapi.pub.Login;
import com.brirolor.smartentry.entity.Equipment_2k3k;
import com.brirolor.smartentry.entity.Equipment_Mobile;
import com.google.gson.Gson;
import com.obretor.zhwy.util.UIUtil;

import java.util.List;

/**
 * The login session, kept in the app's SharedPreferences so it survives a restart. The private
 * and smart-entry addresses are kept per account. Communities and doors stay in memory.
 */
public class SessionCache {
    /**
     * Keys of the account-wide entries; PRI holds the private-login answer as JSON.
     */
    private static final String TOKEN = "token", ACCOUNT = "account", PWD = "pwd", PRI = "priLogin";
    /**
     * Prefixes joined with an account, so each account keeps its own addresses: account "a1" gives
     * the key "priUrl_a1".
     */
    private static final String PRI_URL = "priUrl_", SE_URL = "seUrl_";
    private static SessionCache sInstance;
    private final Gson gson = new Gson();
    private List<MyCommunity> communities;
    private List<Equipment_Mobile> u9Doors;
    private List<Equipment_2k3k> doors2k3k;

    /**
     * synchronized, so two threads that call first at the same moment still share one instance.
     */
    public static synchronized SessionCache get() {
        if (sInstance == null) {
            sInstance = new SessionCache();
        }
        return sInstance;
    }

    /**
     * Looked up on each access. The context comes from UIUtil, which App.onCreate initialises
     * before anything else.
     */
    private SharedPreferences sp() {
        return UIUtil.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private String str(String key) {
        return sp().getString(key, null);
    }

    /**
     * True only when token, account, password and the current account's private-cloud address are
     * all non-empty.
     */
    public boolean checkCacheIsComplete() {
        return !TextUtils.isEmpty(getToken()) && !TextUtils.isEmpty(getAccount())
                && !TextUtils.isEmpty(getPwd()) && !TextUtils.isEmpty(getPriUrl());
    }

    public String getToken() {
        return str(TOKEN);
    }

    public String getAccount() {
        return str(ACCOUNT);
    }

    public String getPwd() {
        return str(PWD);
    }

    public String getPriUrl() {
        return getPriUrl(getAccount());
    }

    public String getPriUrl(String account) {
        return str(PRI_URL + account);
    }

    public void setPriUrl(String account, String url) {
        sp().edit().putString(PRI_URL + account, url).apply();
    }

    /** A public login has no house: the private login's record is dropped. */
    public void loginPubSuccessful(Login login, String account, String pwd) {
        // After this, getHouse returns null and hasBoundRoom returns false until the next private
        // login; apply writes in the background, but reads in this process already see the new
        // values.
        sp().edit().putString(TOKEN, login.getToken()).putString(ACCOUNT, account).putString(PWD, pwd)
                .remove(PRI).apply();
    }

    public void loginPriSuccessful(HouseAndRoom houseAndRoom, String priUrl, String account, String pwd) {
        // The address is stored under this account, so PrivateApi's base() sends the following
        // calls to it.
        sp().edit().putString(TOKEN, houseAndRoom.getToken()).putString(ACCOUNT, account).putString(PWD, pwd)
                .putString(PRI_URL + account, priUrl).putString(PRI, gson.toJson(houseAndRoom)).apply();
    }

    private HouseAndRoom priLogin() {
        String json = str(PRI);
        // Each call parses the stored JSON anew, so callers get a fresh object, and changing it
        // does not change what is saved.
        return json == null ? null : gson.fromJson(json, HouseAndRoom.class);
    }

    public House getHouse() {
        HouseAndRoom pri = priLogin();
        return pri == null ? null : pri.getHouse();
    }

    public boolean hasBoundRoom() {
        HouseAndRoom pri = priLogin();
        // False with no private login, a null room list or an empty one.
        return pri != null && pri.getRooms() != null && !pri.getRooms().isEmpty();
    }

    public String getSmartEntryUrl() {
        return getSmartEntryUrl(getAccount());
    }

    public String getSmartEntryUrl(String account) {
        return str(SE_URL + account);
    }

    public void setSmartEntryUrl(String url) {
        // Stores under the current account, so an account must be stored first.
        setSmartEntryUrl(getAccount(), url);
    }

    public void setSmartEntryUrl(String account, String url) {
        sp().edit().putString(SE_URL + account, url).apply();
    }

    /** This app has no cloud-parking subsystem. */
    public String getCloudParkingUrl() {
        return null;
    }

    public void setCommunities(List<MyCommunity> list) {
        communities = list;
    }

    /** The first community, or null with none. */
    public MyCommunity getCurCommunity() {
        return communities == null || communities.isEmpty() ? null : communities.get(0);
    }

    public int getCurCommunityType() {
        MyCommunity cur = getCurCommunity();
        // -1 when no community list is set or the list is empty.
        return cur == null ? -1 : cur.getType();
    }

    public void setU9Doors(List<Equipment_Mobile> list) {
        u9Doors = list;
    }

    public List<Equipment_Mobile> getU9Doors() {
        return u9Doors;
    }

    public void set2k3kDoors(List<Equipment_2k3k> list) {
        doors2k3k = list;
    }

    public List<Equipment_2k3k> get2k3kDoors() {
        return doors2k3k;
    }
}
