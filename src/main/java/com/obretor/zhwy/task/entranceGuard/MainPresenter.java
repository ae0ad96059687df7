/*
 * Starts the door-entry features after login and caches what they need in SessionCache. A bound
 * room is checked first. The smart-entry host URL then comes from the per-account cache or from
 * the subsystem list, and SmartEntryApi is initialised with it. A background thread fetches config
 * and connects CloudCall while the community list is loaded, which in turn loads the door list for
 * the current community's type. Errors reach the view through tci, which is assigned only in
 * checkBindPriStatus, so that method must run before any other call can report an error.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obretor.zhwy.R;
import com.brirolor.call.CloudCall;
import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.ResultList;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.pri.MyCommunity;
import com.brirolor.mobileapi.pri.SubSystemModel;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.api.SmartEntryApi;
import com.brirolor.smartentry.entity.Equipment_2k3k;
import com.brirolor.smartentry.entity.Equipment_Mobile;

import java.util.List;

public class MainPresenter {
    private static String TAG = "1526";

    /**
     * View that receives error callbacks; it holds the last view passed to checkBindPriStatus and
     * stays null until then.
     */
    private TcInterface tci;

    /**
     * Entry point: with no bound room it reports code 201 and stops; otherwise it passes a null
     * URL to initSmartEntry, so the cached URL or the subsystem list supplies one.
     */
    public void checkBindPriStatus(final Context context,TcInterface view) {
        tci = view;
        // 检查是否绑定了房间
        if (!SessionCache.get().hasBoundRoom()) {//无房间
            // 通知有权限的人绑定房间，然后返回
            tci.error(201, "通知去管理员哪里绑定房间");
            return;
        } else {
            // 已经绑定了房间
            Log.d(TAG, "checkBindPriStatus: start init smart entry");
            // 根据缓存初始化各初始化对象
            initSmartEntry(context, null);
        }
    }

    /**
     * 获取子系统列表
     */
    public void getSubSystemList(final Context context) {
        // The try covers only building and enqueuing the request; the callbacks run later, outside
        // it.
        try {
            Callback<ResultList<SubSystemModel>> callback = new Callback<ResultList<SubSystemModel>>() {
                @Override
                public void onResponse(RequestCall<ResultList<SubSystemModel>> requestCall, Response<ResultList<SubSystemModel>> response) {
                    // The body can be null; that case falls through to the final else and is
                    // reported as a login error.
                    ResultList<SubSystemModel> result = response.body();
                    if (result != null && result.isState()) {
                        List<SubSystemModel> list = result.getData();
                        if (list != null && list.size() > 0) {
                            for (SubSystemModel sub : list) {
                                // Only subsystem type 1 (visual intercom, per the existing
                                // comment) is acted on; other types are skipped silently, and two
                                // type-1 entries with hosts would run initSmartEntry twice.
                                switch (sub.getSubSystem()) {
                                    case 1: {
                                        // 可视对讲
                                        String seUrl = sub.getSubSystemHost();
                                        if (TextUtils.isEmpty(seUrl)) {
                                            tci.error(201, "登陆信息错误，请重新登录");
                                            // An empty host is reported but does not stop the
                                            // loop, so later entries are still examined.
                                            continue;
                                        }
                                        // The URL is cached per account, so the next
                                        // initSmartEntry(null) finds it and skips this request.
                                        SessionCache.get().setSmartEntryUrl(SessionCache.get().getAccount(), seUrl);
                                        initSmartEntry(context, seUrl);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (result != null && !result.isState()) {
                        // The server answered but refused; its message is passed on with the same
                        // code 201.
                        tci.error(201, result.getMsg());
                    } else {
                        tci.error(201, "登陆信息错误，请重新登录");
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultList<SubSystemModel>> requestCall, Throwable t) {
                    t.printStackTrace();
                    // getMessage() may be null and is forwarded unchanged.
                    tci.error(201, t.getMessage());
                }
            };
            // enqueue is asynchronous, so this method returns before any callback runs.
            PrivateApi.getSubSystemList().enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化可视对讲对象
     *
     * @param seUrl
     */
    public void initSmartEntry(final Context context, @Nullable String seUrl) {
        // Empty or null URL: look it up in the cache, and recurse once with the cached value when
        // found. Otherwise fetch the subsystem list, whose callback re-enters here with a real
        // URL. Example: no cache gives getSubSystemList, then a type-1 host "h", then
        // initSmartEntry(context, "h"), then the else branch.
        if (TextUtils.isEmpty(seUrl)) {
            // 获取缓存中的url
            String url = SessionCache.get().getSmartEntryUrl(SessionCache.get().getAccount());
            if (TextUtils.isEmpty(url)) {
                // 缓存中没有，获取子系统列表
                Log.d(TAG, "initSmartEntry: local has not url");
                getSubSystemList(context);
            } else {
                initSmartEntry(context,url);
            }
        } else {
            // 初始化可视对讲对象
            Log.d(TAG, "initSmartEntry: url = " + seUrl);
            // SmartEntryApi must be initialised before the config thread and the community and
            // door requests use it; those two then run concurrently, neither waiting for the
            // other.
            SmartEntryApi.init(seUrl);

            // 获取可视对讲配置
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isGotSmartEntryConfig = PrivateApi.getSubSystemConfig(SessionCache.get().getToken(), 0);
                        if (isGotSmartEntryConfig) {
                            // Video preview is enabled before connecting, using the application
                            // context rather than the passed one.
                            CloudCall.openVideoPreview(context.getApplicationContext(), true);
                            // 连接云呼
                            CloudCall.connect();
                            Log.d(TAG, "initSmartEntry: CloudCall.connect()");
                        } else {
                            // A false result is only logged; the view is not told.
                            Log.d(TAG, context.getString(R.string.app_err_please_login_again));
                        }
                    } catch (Exception e) {
                        // Exceptions from the config fetch or connect are printed and logged; the
                        // thread then ends.
                        e.printStackTrace();
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }
            }).start();

            // 获取用户小区列表
            getUserCommunities();
        }
    }

    /**
     * 获取用户小区列表
     */
    public void getUserCommunities() {
        try {
            Callback<ResultList<MyCommunity>> callback = new Callback<ResultList<MyCommunity>>() {
                @Override
                public void onResponse(RequestCall<ResultList<MyCommunity>> requestCall, Response<ResultList<MyCommunity>> response) {
                    ResultList<MyCommunity> result = response.body();
                    if (result != null && result.isState()) {
                        // 成功
                        List<MyCommunity> communities = result.getData();
                        // Only a non-empty list replaces the cached communities and triggers door
                        // loading; an empty list leaves the previous cache untouched.
                        if (communities != null && communities.size() > 0) {
                            // 缓存小区列表
                            SessionCache.get().setCommunities(communities);
                            Log.d(TAG, "getUserCommunities: cache communities size = " + communities.size());
                            // 根据缓存获取门禁列表
                            getDoorListForCache();
                        } else {
                            Log.d(TAG, "getUserCommunities: communities is null");
                        }
                    } else if (result != null && !result.isState()) {
                        // Unlike getSubSystemList, failures here are only logged and never sent to
                        // the view.
                        Log.d(TAG, "getUserCommunities: " + result.getMsg());
                    } else {
                        Log.d(TAG, "getUserCommunities: result is null");
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultList<MyCommunity>> requestCall, Throwable t) {
                    t.printStackTrace();
                }
            };
            // The session token authenticates the request.
            PrivateApi.getUserCommunities(SessionCache.get().getToken()).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前小区门禁列表
     */
    public void getDoorListForCache() {
        // 获取当前小区类别
        int type = SessionCache.get().getCurCommunityType();
        Log.d(TAG, "getDoorListForCache: cur community type = " + type);
        // Maps the community type to a door source: 0 or 3 load U9 doors, 1 or 2 load 2k3k doors,
        // and any other value loads nothing. Example: type 2 leads to get2k3kDoors.
        switch (type) {
            case 0:
            case 3: {
                // 获取u9门禁列表
                getU9Doors();
                break;
            }
            case 1:
            case 2: {
                // 获取2k3k门禁列表
                get2k3kDoors();
                break;
            }
        }
    }

    public void get2k3kDoors() {
        Log.d(TAG, "get2k3kDoors: init " + SessionCache.get().getPriUrl());
        // The 2k3k client is re-initialised with the private URL on every call, before its request
        // is built.
        SmartEntryApi.init2k3k(SessionCache.get().getPriUrl());
        try {
            Callback<ResultList<Equipment_2k3k>> callback = new Callback<ResultList<Equipment_2k3k>>() {
                @Override
                public void onResponse(RequestCall<ResultList<Equipment_2k3k>> requestCall, Response<ResultList<Equipment_2k3k>> response) {
                    ResultList<Equipment_2k3k> result = response.body();
                    if (result != null && result.isState()) {
                        // 成功
                        List<Equipment_2k3k> doors = result.getData();
                        if (doors != null && doors.size() > 0) {
                            // Only a non-empty list overwrites the cached 2k3k doors.
                            SessionCache.get().set2k3kDoors(doors);
                            Log.d(TAG, "get2k3kDoors: cache doors size = " + doors.size());
                        }else{
                            Log.d(TAG, "get2k3kDoors: doors is null");
                        }
                    }else if (result != null && !result.isState()) {
                        Log.d(TAG, "get2k3kDoors: " + result.getMsg());
                    } else {
                        Log.d(TAG, "get2k3kDoors: result is null");
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultList<Equipment_2k3k>> requestCall, Throwable t) {
                    t.printStackTrace();
                }
            };
            // getCurCommunity() is called synchronously here, so a NullPointerException from a
            // missing current community is caught by the catch below and no request is sent.
            SmartEntryApi.get2k3kEquipments(
                    SessionCache.get().getToken(),
                    SessionCache.get().getCurCommunity().getID()
            ).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so an exception while building the request reaches the caller; the request
     * uses only the token, not a community ID.
     */
    public void getU9Doors() {

        Callback<ResultList<Equipment_Mobile>> callback = new Callback<ResultList<Equipment_Mobile>>() {
            @Override
            public void onResponse(RequestCall<ResultList<Equipment_Mobile>> requestCall, Response<ResultList<Equipment_Mobile>> response) {
                ResultList<Equipment_Mobile> result = response.body();
                if (result != null && result.isState()) {
                    // 成功
                    List<Equipment_Mobile> doors = result.getData();
                    if (doors != null && doors.size() > 0) {
                        // Only a non-empty list overwrites the cached U9 doors.
                        SessionCache.get().setU9Doors(doors);
                        Log.d(TAG, "getU9Doors: cache doors size = " + doors.size());
                    }else{
                        Log.d(TAG, "getU9Doors: doors is null");
                    }
                }else if (result != null && !result.isState()) {
                    Log.d(TAG, "getU9Doors: " + result.getMsg());
                } else {
                    Log.d(TAG, "getU9Doors: result is null");
                }
            }

            @Override
            public void onFailure(RequestCall<ResultList<Equipment_Mobile>> requestCall, Throwable t) {
                t.printStackTrace();
            }
        };
        SmartEntryApi.getEquipmentList(SessionCache.get().getToken()).enqueue(callback);
    }

}
