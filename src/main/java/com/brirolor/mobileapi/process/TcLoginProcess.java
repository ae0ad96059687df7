/*
 * Logs a user in, preferring cached session data and falling back through fuller logins. autoLogin
 * validates a cached token against the private API. If the cache is incomplete or the token is
 * rejected, loginFromCache takes the cached account and password, asks the public API for a
 * private URL when none is cached, and then logs in to the private API, or to the public API when
 * no private URL exists. Each login that succeeds stores its result in SessionCache before
 * onSuccessful; a valid token needs no store. Failures reach onError with 0 for exceptions and
 * transport failures, 1 for an unsuccessful HTTP response, 10 for missing credentials and 11 for a
 * rejected login.
 */
package com.brirolor.mobileapi.process;

import android.text.TextUtils;

import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.Result;
import com.brirolor.http.ResultObj;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.base.PublicApi;
import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.pub.Login;
import com.brirolor.mobileapi.utils.SessionCache;

public class TcLoginProcess extends TcBaseProcess {

    public TcLoginProcess(TcProcessCallback callback) {
        mCallback = callback;
    }


    /**
     * Replaces the callback set by the constructor, so later events go to this one.
     */
    public void autoLogin(TcProcessCallback callback, final int loginDevType) {
        try {
            mCallback = callback;
            // Only a complete cache is worth a token check; otherwise the chain goes straight to a
            // credential login.
            if(SessionCache.get().checkCacheIsComplete()) {
                String token = SessionCache.get().getToken();
                // The cached private URL is given to PrivateApi.initPri before checkToken is
                // called on PrivateApi.
                PrivateApi.initPri(SessionCache.get().getPriUrl());
                PrivateApi.checkToken(token)
                        .enqueue(new Callback<Result>() {
                            @Override
                            public void onResponse(RequestCall<Result> call, Response<Result> response) {
                                if (response != null && response.isSuccessful()) {
                                    Result result = response.body();
                                    // A successful response with no body is treated like a bad
                                    // token and leads to a fresh login, not an error.
                                    if(result == null) {
                                        loginFromCache(loginDevType);
                                    } else if(result.isState() && result.getCode() == 0) {
                                        onSuccessful();
                                    } else {
                                        // Reached when the state is false or the code is non-zero.
                                        // A code of 0 still counts as success here, so state false
                                        // with code 0 ends in onSuccessful.
                                        switch (result.getCode()) {
                                            case 0:
                                                onSuccessful();
                                                break;
                                            //Token无效，重新登录
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                                // Codes 1 to 4 log in again from the cached
                                                // credentials, which may also fetch a new private
                                                // URL.
                                                loginFromCache(loginDevType);
                                                break;
                                        }
                                    }
                                } else {
                                    // An unsuccessful token-check response is reported as error 1,
                                    // and the cached credentials are not tried.
                                    onError(1, "");
                                }
                            }

                            @Override
                            public void onFailure(RequestCall<Result> call, Throwable t) {
                                onError(0, t.getMessage());
                            }
                        });
            } else {
                loginFromCache(loginDevType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onError(0, e.getMessage());
        }
    }


    /**
     * Entered from autoLogin and re-entered from getPriUrlFromPub after a URL is cached. With both
     * account and password present, it takes the private login when a private URL is cached and
     * otherwise asks the public API for one.
     */
    private void loginFromCache(int loginDevType) {
        String account = SessionCache.get().getAccount();
        String pwd = SessionCache.get().getPwd();
        if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
            String priUrl = SessionCache.get().getPriUrl();
            if (TextUtils.isEmpty(priUrl)) {
                getPriUrlFromPub(account, pwd, loginDevType);
            } else {
                loginPri(priUrl, account, pwd, loginDevType);
            }
        } else {
            // Error 10 means no stored account or password, so there is nothing to log in with.
            onError(10, "");
        }
    }


    private void getPriUrlFromPub(final String account, final String pwd, final int loginDevType) {
        try {
            PublicApi.getPriUrl(account)
                    .enqueue(new Callback<ResultObj<String>>() {
                        @Override
                        public void onResponse(RequestCall<ResultObj<String>> call, Response<ResultObj<String>> response) {
                            if (response != null && response.isSuccessful()) {
                                ResultObj<String> result = response.body();
                                if(result != null && result.isState()) {
                                    String priUrl = result.getData();
                                    // An accepted reply with an empty URL sends the user to the
                                    // public login instead of failing.
                                    if(TextUtils.isEmpty(priUrl)) {
                                        loginPub(account, pwd, loginDevType);
                                    } else {
                                        // The URL is cached for this account and loginFromCache
                                        // runs again; once getPriUrl returns this value, that call
                                        // goes on to loginPri.
                                        SessionCache.get().setPriUrl(account, priUrl);
                                        loginFromCache(loginDevType);
                                    }
                                } else {
                                    // A rejected URL lookup is not an error here: the public login
                                    // is tried with the same credentials.
                                    loginPub(account, pwd, loginDevType);
                                }
                            } else {
                                onError(1, "");
                            }
                        }

                        @Override
                        public void onFailure(RequestCall<ResultObj<String>> call, Throwable t) {
                            onError(0, t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onError(0, e.getMessage());
        }
    }


    private void loginPub(final String account, final String pwd, final int loginDevType) {
        try {
            PublicApi.toLogin(account, pwd)
                    .enqueue(new Callback<ResultObj<Login>>() {
                        @Override
                        public void onResponse(RequestCall<ResultObj<Login>> call, Response<ResultObj<Login>> response) {
                            if (response != null && response.isSuccessful()) {
                                ResultObj<Login> result = response.body();
                                if(result != null && result.isState()) {
                                    Login login = result.getData();
                                    // Stores the public login; with no private cloud this ends the chain.
                                    SessionCache.get().loginPubSuccessful(login, account, pwd);
                                    onSuccessful();
                                } else {
                                    // Error 11 carries the server's message when a body exists, or
                                    // an empty string when the body is null; loginPri reports the
                                    // same way.
                                    onError(11, result == null ? "" : result.getMsg());
                                }
                            } else {
                                onError(1, response == null ? "" : response.message());
                            }
                        }

                        @Override
                        public void onFailure(RequestCall<ResultObj<Login>> call, Throwable t) {
                            onError(0, t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onError(0, e.getMessage());
        }
    }


    /**
     * Public, so a caller that already knows the private URL can log in directly. The URL is
     * passed to the request and, on success, stored in SessionCache with the house and room data
     * and the credentials.
     */
    public void loginPri(final String priUrl, final String account, final String pwd, final int loginDevType) {
        try {
            PrivateApi.toLogin(account, pwd, loginDevType, priUrl)
                    .enqueue(new Callback<ResultObj<HouseAndRoom>>() {
                        @Override
                        public void onResponse(RequestCall<ResultObj<HouseAndRoom>> call, Response<ResultObj<HouseAndRoom>> response) {
                            if (response != null && response.isSuccessful()) {
                                ResultObj<HouseAndRoom> result = response.body();
                                if(result != null && result.isState()) {
                                    HouseAndRoom mHouseAndRoom = result.getData();
                                    SessionCache.get().loginPriSuccessful(mHouseAndRoom, priUrl, account, pwd);
                                    onSuccessful();
                                } else {
                                    onError(11, result == null ? "" : result.getMsg());
                                }
                            } else {
                                onError(1, response == null ? "" : response.message());
                            }
                        }

                        @Override
                        public void onFailure(RequestCall<ResultObj<HouseAndRoom>> call, Throwable t) {
                            onError(0, t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onError(0, e.getMessage());
        }
    }


}
