/*
 * Builds NoHttp requests from a URL plus a parameter map and queues them on the shared CallServer.
 * The post, get and upload methods wrap the URL in a JavaBeanRequest typed by the caller's class,
 * copy each map entry in as a string parameter (uploads turn File values into file parts), and all
 * pass through startRequest, which tags the request with the calling context before queuing it.
 * The two download methods take the file name from the last URL path segment, ask StorageUtil for
 * a folder based on that name, and queue a DownloadRequest on CallServer's download queue. Callers
 * reach one lazily created instance through newInstance; the class holds no other state.
 */
package com.obretor.zhwy.http.net;

import android.content.Context;

import com.lishide.nohttputils.nohttp.CallServer;
import com.lishide.nohttputils.nohttp.HttpListener;
import com.lishide.nohttputils.nohttp.NoHttpDownloadListener;
import com.obretor.zhwy.task.storage.StorageUtil;
import com.obretor.zhwy.util.MLogUtils;
import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OnUploadListener;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 *     desc   : 请求网络接口类封装
 * </pre>
 */
public class HttpClient {

    /**
     * 单例
     */
    private static HttpClient instance = null;

    /**
     * Private so that newInstance is the only way to obtain the client.
     */
    private HttpClient() {
    }

    /**
     * The first null check skips locking once the instance exists; the second check, inside the
     * lock, stops a thread that waited on the lock from replacing an instance another thread
     * created meanwhile.
     */
    public static HttpClient newInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Shared last step for every non-download request; the what value comes back in the
     * HttpListener callbacks so one listener can tell several requests apart.
     */
    private <T> void startRequest(Context activity, int what, Request<T> request, HttpListener<T> callback, boolean canCancel, boolean isLoading) {
        MLogUtils.d("post","request"+request.toString());
        // Using the context as the cancel sign lets every request started from that context be
        // cancelled together by sign.
        request.setCancelSign(activity);
        CallServer.getInstance().add(activity, what, request, callback, canCancel, isLoading);
    }

    /**
     * 向服务器post请求
     *
     * @param activity 上下文
     * @param what     请求标识
     * @param url      url
     * @param map      map
     */
    public <T> void post(Context activity, int what, String url, Map<String, Object> map, HttpListener<T> callback, boolean canCancel, boolean isLoading, Class<T> clazz) {
        // POST request whose response is parsed into clazz by JavaBeanRequest.
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        // A null or empty map sends the request with no parameters.
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                // Every value is sent as its toString form, so a null value in the map throws
                // NullPointerException here.
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        startRequest(activity, what, request, callback, canCancel, isLoading);
    }

    /**
     * 向服务器get请求
     *
     * @param activity 上下文
     * @param what     请求标识
     * @param url      url
     * @param map      map
     */
    public <T> void get(Context activity, int what, String url, Map<String, Object> map, HttpListener<T> callback, boolean canCancel, boolean isLoading, Class<T> clazz) {
        // Unlike post, no RequestMethod is passed, so the method is whatever this JavaBeanRequest
        // constructor sets.
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        startRequest(activity, what, request, callback, canCancel, isLoading);
    }

    /**
     * 向服务器post请求,不可取消,显示加载框
     *
     * @param activity 上下文
     * @param url      url
     * @param map      map
     */
    public <T> void post(Context activity, String url, Map<String, Object> map, HttpListener<T> callback, Class<T> clazz) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Short form: what is fixed at 0, the request cannot be cancelled and the loading flag is
        // on, so every call of this overload reports the same what.
        startRequest(activity, 0, request, callback, false, true);
    }

    /**
     * 向服务器get请求,不可取消,显示加载框
     *
     * @param activity 上下文
     * @param url      url
     * @param map      map
     */
    public <T> void get(Context activity, String url, Map<String, Object> map, HttpListener<T> callback, Class<T> clazz) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                request.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // Fixed what of 1 keeps this short get distinguishable from the short post, which uses 0.
        startRequest(activity, 1, request, callback, false, true);
    }

    /**
     * 上传文件
     *
     * @param activity 上下文
     * @param url      url
     * @param map      map
     * @param callback HttpListener
     */
    public <T> void uploadFile(final Context activity, int what, String url, final Map<String, Object> map, Class<T> clazz, final HttpListener<T> callback) {
        // Same parameter copy as post, except File values become multipart file parts.
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                // Only File values are sent as file content; any other type, including a path
                // given as a String, is sent as plain text.
                if (entry.getValue() instanceof File) {
                    BasicBinary binary = new FileBinary((File) entry.getValue());
                    request.add(entry.getKey(), binary);
                } else {
                    request.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // Cancel and loading flags are fixed here, unlike the progress-reporting overload below.
        startRequest(activity, what, request, callback, false, true);
    }

  /**
     * 上传带进度的文件
     *
     * @param activity   上下文
     * @param what       what
     * @param url        url
     * @param map        Map
     * @param isCancel   isCancel true or false
     * @param isLoading  isLoading true or false
     * @param clazz      clazz
     * @param callback   HttpListener
     * @param uploadListener OnUploadListener
     */
    public  <T> void uploadFile(final Context activity, int what, String url, final Map<String, Object> map, boolean isCancel, boolean isLoading, Class<T> clazz, final HttpListener<T> callback, OnUploadListener uploadListener) {
        JavaBeanRequest<T> request = new JavaBeanRequest<>(url, RequestMethod.POST, clazz);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                if (entry.getValue() instanceof File) {
                    BasicBinary binary = new FileBinary((File) entry.getValue());
                    // Each file part reports progress under the same what as the response, so with
                    // several File entries the upload listener cannot tell the files apart by
                    // what.
                    binary.setUploadListener(what,uploadListener);
                    request.add(entry.getKey(), binary);
                } else {
                    request.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // Caller decides whether the request can be cancelled and whether loading is shown.
        startRequest(activity, what, request, callback, isCancel, isLoading);
    }

    /**
     * 向服务器请求下载文件
     *
     * @param context    上下文
     * @param url        下载链接
     * @param map        参数
     * @param isCancel   是否可取消
     * @param isLoading  是否显示加载框
     * @param isRange    是否断点续传
     * @param callback 下载回调
     */
    public void downloadSingleFile(Context context, String url, Map<String, Object> map, boolean isCancel, boolean isLoading, boolean isRange, HttpListener callback) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // The target folder is chosen from the file name, so files with different names may land
        // in different folders.
        String folder = StorageUtil.getFileDirectoryByDirType(fileName);
        MLogUtils.d("downloadSingleFile","folder" + folder +"fileName" + fileName);
        // isRange asks the download to resume an existing partial file instead of starting over.
        DownloadRequest mDownloadRequest = NoHttp.createDownloadRequest(url, folder, fileName, isRange, true);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                // Parameters are added as strings; a null map value throws NullPointerException.
                mDownloadRequest.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // The listener wraps the caller's HttpListener together with the context and the cancel
        // and loading flags.
        NoHttpDownloadListener mDownloadListener = new NoHttpDownloadListener(context, isCancel, isLoading, mDownloadRequest, callback);
        // Every download from this overload is queued with what 0.
        CallServer.getDownloadInstance().add(0, mDownloadRequest, mDownloadListener);
    }

    /**
     * 下载网络文件
     *
     * @param what                 what
     * @param url                  下载链接
     * @param map                  参数
     * @param downloadSingleListener DownloadListener
     * @param isRanges             是否断点续传
     */
    public void downloadSingleFile(int what, String url, Map<String, Object> map, DownloadListener downloadSingleListener, boolean isRanges) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        String folder = StorageUtil.getFileDirectoryByDirType(fileName);
        MLogUtils.d("downloadSingleFile","folder" + folder +"fileName" + fileName);
        // The name argument is computed again with the same substring and equals fileName.
        DownloadRequest mDownloadRequest = NoHttp.createDownloadRequest(url, folder, url.substring(url.lastIndexOf("/") + 1, url.length()), isRanges, true);
        if (map != null && map.size() > 0) {
            Set<Map.Entry<String, Object>> set = map.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                mDownloadRequest.add(entry.getKey(), entry.getValue().toString());
            }
        }
        // The caller's DownloadListener and what are used directly, with no context or loading
        // flags involved.
        CallServer.getDownloadInstance().add(what, mDownloadRequest, downloadSingleListener);
    }



}
