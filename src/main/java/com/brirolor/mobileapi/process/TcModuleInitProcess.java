/*
 * Checks which optional module SDKs are on the classpath and, when one is present but its server
 * address is not yet in SessionCache, fetches the subsystem list from the private API to fill it
 * in. Presence is detected by loading a class by name and is recorded in two flags that the
 * asynchronous response handler reads later. For the smart entry subsystem, the host from the list
 * is stored in SessionCache. Problems go to onError with 0 for exceptions or transport failures, 1
 * for an unsuccessful HTTP response, 20 for a rejected or empty list and 21 for a missing smart
 * entry host.
 */
package com.brirolor.mobileapi.process;

import android.text.TextUtils;

import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.ResultList;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.pri.SubSystemModel;
import com.brirolor.mobileapi.utils.SessionCache;

import java.util.List;

public class TcModuleInitProcess extends TcBaseProcess {

    /**
     * Only init sets these flags, and the getSubSystemUrl callback reads them, so init must run
     * before any response is handled.
     */
    private boolean hasSmartEntrySDK = false;
    private boolean hasCloudParkingSDK = false;

    public TcModuleInitProcess(TcProcessCallback callback) {
        mCallback = callback;
    }


    public void init() {
        try {                 //SmartEntryApi
            // Class.forName throws when the class cannot be loaded, which leaves the flag false;
            // the exception is logged and ignored, so a missing SDK is not an error.
            Class.forName("com.brirolor.smartentry.api.SmartEntryApi");
            hasSmartEntrySDK = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class.forName("");
            hasCloudParkingSDK = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tcSmartEntryUrl = SessionCache.get().getSmartEntryUrl();
        String tcCloudParkingUrl = SessionCache.get().getCloudParkingUrl();

        // A fetch happens only when a module is present and its URL is empty. When each present
        // module already has a URL, nothing is requested.
        if((hasSmartEntrySDK && TextUtils.isEmpty(tcSmartEntryUrl)) ||
                (hasCloudParkingSDK && TextUtils.isEmpty(tcCloudParkingUrl))) {
            //智能门禁或云泊车有其中的一个模块，但是没拿到模块的地址，就拿。
            getSubSystemUrl();
        } else if(!hasSmartEntrySDK && hasCloudParkingSDK) {
        }
    }

    private void getSubSystemUrl() {
        try {
            PrivateApi.getSubSystemList()
                    .enqueue(new Callback<ResultList<SubSystemModel>>() {
                        @Override
                        public void onResponse(RequestCall<ResultList<SubSystemModel>> call, Response<ResultList<SubSystemModel>> response) {
                            if (response != null && response.isSuccessful()) {
                                ResultList<SubSystemModel> result = response.body();
                                if(result != null && result.isState()) {
                                    List<SubSystemModel> list = result.getData();
                                    // An accepted reply with a null or empty list is still
                                    // reported as error 20, with the server's message.
                                    if(list != null && !list.isEmpty()) {
                                        for (SubSystemModel mSubSystemModel : list) {
                                            String subSystemHost = mSubSystemModel.getSubSystemHost();
                                            // Entries are matched by subsystem number, and each
                                            // matching entry is handled in list order. For number
                                            // 1, a later entry overwrites a URL stored by an
                                            // earlier one, and an empty host reports error 21
                                            // without stopping the loop.
                                            switch (mSubSystemModel.getSubSystem()) {
                                                case 1:
                                                    if (hasSmartEntrySDK) {
                                                        if(TextUtils.isEmpty(subSystemHost)) {
                                                            onError(21, "");
                                                        } else {
                                                            SessionCache.get().setSmartEntryUrl(subSystemHost);
                                                        }
                                                    }
                                                break;
                                                case 3:
                                                    if(hasCloudParkingSDK) {
                                                    }
                                                break;
                                            }
                                        }
                                    } else {
                                        onError(20, result.getMsg());
                                    }
                                } else {
                                    onError(20, result == null ? "" : result.getMsg());
                                }
                            } else {
                                onError(1, response == null ? "" : response.message());
                            }
                        }

                        @Override
                        public void onFailure(RequestCall<ResultList<SubSystemModel>> call, Throwable t) {
                            onError(0, t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onError(0, e.getMessage());
        }
    }


    private void initSmartEntry() {
    }

}
