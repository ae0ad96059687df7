/*
 * Static helpers behind native actions: exiting or backgrounding the app, clipboard copy, opening
 * a URL in an external browser, starting and stopping the location, track-upload and keep-alive
 * services, watermarking and saving an image, reading contacts, and reshaping a third-party login
 * result into one JSON string. No state is kept between calls; each method either builds an Intent
 * for a service or activity or passes the work to a task class such as ImageWatermarkTask,
 * ContactTask or JobSchedulerManager.
 */
package com.obretor.zhwy.task;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.obretor.zhwy.http.model.ContactPerson;
import com.obretor.zhwy.task.amap.LocationService;
import com.obretor.zhwy.task.bmap.TrackService;
import com.obretor.zhwy.task.image.ImageWatermarkTask;
import com.obretor.zhwy.task.keepalive.service.DaemonService;
import com.obretor.zhwy.task.keepalive.service.PlayerMusicService;
import com.obretor.zhwy.task.keepalive.utils.JobSchedulerManager;
import com.obretor.zhwy.task.phone.ContactTask;
import com.obretor.zhwy.util.AppManager;
import com.obretor.zhwy.util.FileUtils;
import com.obretor.zhwy.util.HandlerUtils;
import com.obretor.zhwy.util.ImageUtils;
import com.obretor.zhwy.util.MLogUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskHelper {


    /**
     * 退出App
     *
     * @param context Context
     * @param exitType 退出类型标志 "finish"退出，其他值隐藏到后台
     */

    public static void xViewExitApp(Context context, String exitType) {
        // A null context does nothing; for any exitType other than "finish" the context is cast to
        // Activity, so a non-Activity context throws ClassCastException.
        if (context != null) {
            if ("finish".equals(exitType)) {
                AppManager.getAppManager().AppExit(context);
            } else {
                ((Activity) context).moveTaskToBack(true);
            }
        }
    }

    /**
     * 复制剪贴板
     *
     * @param context Context
     * @param copyContent 要复制内容
     */
    public static void xViewCopyTextToClipboard(Context context, String copyContent) {
        // 获取系统剪贴板
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
        ClipData mClipData = ClipData.newPlainText("Label", copyContent);
        // 把数据集设置（复制）到剪贴板
        cm.setPrimaryClip(mClipData);
    }


    /**
     * 调取第三方浏览器打开 url
     *
     * @param activity Activity
     * @param url      url
     */
    public static void xViewJumpToBrowser(Activity activity, String url) {
        // Does nothing when the activity is null or the URL is null or empty.
        if ((activity != null) && !TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    /**
     * 获取定位信息
     *
     * @param context Context
     * @param receiver BroadcastReceiver
     */
    public static void xViewGetLocation(Context context, BroadcastReceiver receiver) {
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            // The receiver only hears broadcasts whose action is the string "0".
            filter.addAction(String.valueOf(0));
            context.registerReceiver(receiver, filter);

            // The receiver is registered before the service starts so it is in place when the
            // service first broadcasts.
            Intent intent = new Intent(context, LocationService.class);
            context.startService(intent);
        }
    }

    /**
     * 位置上传服务
     * @param context Context
     * @param time  interval
     * @param url locationUrl
     * @param userToken  userToken
     * @param httpListener  handlerHolder
     */
    public static void xViewKeepLocation(Context context, long time,String url,String userToken,HandlerUtils.HandlerHolder httpListener) {
        if (context != null) {
            // The service reads its settings from the extras below, so these key names must match
            // what TrackService expects.
            Intent intent = new Intent(context, TrackService.class);
            intent.putExtra("interval", time);
            intent.putExtra("userToken", userToken);
            intent.putExtra("locationUrl", url);
            // The Messenger wraps the caller's handler so the service can send Message objects
            // back to it.
            intent.putExtra("messenger", new Messenger(httpListener));
            context.startService(intent);
        }
    }

   /**
     * 停止播放音频保活服务
     *
     * @param context Context
     */
    public static void stopPlayMusicService( Context context) {
        // Stopping a service that is not running has no effect.
        Intent intent = new Intent(context, PlayerMusicService.class);
        context.stopService(intent);
    }

    /**
     * 开启播放音频保活服务
     *
     * @param context Context
     */
    public static void startPlayMusicService( Context context) {
        Intent intent = new Intent(context, PlayerMusicService.class);
        context.startService(intent);
    }

    /**
     * 开启守护保活服务
     *
     * @param context Context
     */
    public static void startDaemonService(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        context.startService(intent);
    }

    /**
     * 停止守护保活服务
     *
     * @param context Context
     */
    public static void stopDaemonService(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        context.stopService(intent);
    }

    /**
     * Cancels the scheduled jobs first, then stops the daemon and music services.
     */
    public static void stopAllService(Context context){
        JobSchedulerManager.getJobSchedulerInstance(context).stopJobScheduler();
        stopDaemonService(context);
        stopPlayMusicService(context);
    }


    /**
     * 给图片添加水印后保存到相册
     *
     * @param context Context
     * @param content   图片添加的水印
     * @param path 要添加水印的图片路径
     */
    public static void xViewSaveImageToGallery(Context context,String content,String path){

        MLogUtils.d("Thread","xViewSaveImageToGallery"+Thread.currentThread().getName());
        // A path that is not an existing file does nothing at all.
        if (FileUtils.isFile(path)) {
            // With empty content no watermark is drawn and only the notification is sent.
            if (!TextUtils.isEmpty(content)) {
                Bitmap bitmap = ImageUtils.getBitmap(path);
                if (bitmap != null) {
                    // The bitmap is replaced by the watermarked copy; the numeric arguments are
                    // passed unchanged to drawTextToRightBottom.
                    bitmap = ImageWatermarkTask.drawTextToRightBottom(context, bitmap, content, 8, Color.WHITE, 5, 10);
                    // The watermarked image is saved under the original file's details, and the
                    // notification is sent only when saving succeeds.
                    boolean isSuccess = ImageWatermarkTask.saveImageToGallery(context, bitmap, new File(path));
                    if (isSuccess) {
                        //发送通知
                        ImageWatermarkTask.sendFlagAutoCancelNotification(context,path);
                    }
                }
            } else {
                ImageWatermarkTask.sendFlagAutoCancelNotification(context,path);
            }
        }
    }

    /**
     * 选择文件（暂无实现）
     */
    public static void xViewChooserFileType(Activity context, String type, boolean isMultiple) {
    }

    /**
     * 让程序获取手机通讯录的数据（需要进行运行时权限适配）
     * @param context  Context
     *
     */

    public static List<ContactPerson> xViewGetAddressBook(Context context) {
          // Result comes straight from ContactTask; the caller must already hold the contacts
          // permission.
          return  ContactTask.getAllPhoneContacts(context);
    }


    /**
     * 第三方登录统一处理
     */
    public static String  unifiedThirdLogin(String jsName,Map<String, String> thirdTokenMap,JSONObject json) throws JSONException {
        // Builds one JSON object whose keys are the same for every provider, so the caller sees a
        // single format.
        JSONObject mapJsonObject = new JSONObject();
        // Cases below refer to keys by index, so changing the order of this array changes which
        // field each value goes into.
        String[] thirdParty={"type","access_token","refresh_token","openid","nickname","sex","headimgurl","unionid"};
        // Every provider gets type (the jsName) and access_token from the token map; a null jsName
        // reaches the switch and throws NullPointerException.
        mapJsonObject.put(thirdParty[0], jsName);
        mapJsonObject.put(thirdParty[1], thirdTokenMap.get(thirdParty[1]));

        switch (jsName) {
            // QQ: openid comes from the token map, sex is "1" only when gender is "男" and "0"
            // otherwise, the picture is figureurl_1, and unionid is empty; no refresh_token is
            // added.
            case "qqLogin": {
                mapJsonObject.put(thirdParty[3], thirdTokenMap.get(thirdParty[3]));
                mapJsonObject.put(thirdParty[4], json.optString(thirdParty[4]));
                mapJsonObject.put(thirdParty[5], (json.optString("gender").equals("男"))?"1":"0");
                mapJsonObject.put(thirdParty[6], json.optString("figureurl_1"));
                mapJsonObject.put(thirdParty[7],  "");
                break;
            }

            // Weibo: openid is idstr, nickname is name, and sex is "1" for gender "m", so "f" or a
            // missing gender gives "0".
            case "weiboLogin": {
                mapJsonObject.put(thirdParty[2], thirdTokenMap.get(thirdParty[2]));
                mapJsonObject.put(thirdParty[3], json.optString("idstr"));
                mapJsonObject.put(thirdParty[4], json.optString("name"));
                mapJsonObject.put(thirdParty[5], (json.optString("gender").equals("m"))?"1":"0");
                mapJsonObject.put(thirdParty[6], json.optString("profile_image_url"));
                mapJsonObject.put(thirdParty[7],  "");
                break;
            }
            // WeChat: openid through unionid are copied from the profile JSON under their own
            // names; optString gives "" for any field that is absent.
            case "weixinLogin": {
                mapJsonObject.put(thirdParty[2], thirdTokenMap.get(thirdParty[2]));
                for(int i= 3;i<thirdParty.length;i++){
                    mapJsonObject.put(thirdParty[i], json.optString(thirdParty[i]));
                }
                break;
            }
            // Any other jsName returns only type and access_token.
            default:
                break;
        }
        // String form of the JSON object; a key whose value was null in the token map is left out,
        // since putting null removes it.
        return  String.valueOf(mapJsonObject);
    }



}
