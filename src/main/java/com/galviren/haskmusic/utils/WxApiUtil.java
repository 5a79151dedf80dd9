/*
 * Connects Unity to the WeChat OpenSDK for install checks, app login, QR-code login and launching
 * mini programs. The app-based calls build a fresh IWXAPI from Unity's current activity each time
 * and give up when none is attached. The QR-code pair works on the object DiffDevOAuthFactory
 * hands out and needs no activity. QR-code progress reaches Unity only as messages to the target
 * named in Constants.
 */
package com.galviren.haskmusic.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galviren.haskmusic.Constants;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WxApiUtil {
    // 最近一次使用的微信appId
    public static String WxAppId;

    /**
     * 判断微信是否安装
     *
     * @param appId appId
     * @return isInstall
     */
    public static boolean isWXAppInstalled(String appId) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return false;
        }

        // 更新数据
        WxAppId = appId;
        // WxAppId is already updated here even if WeChat turns out not to be installed;
        // launchMiniProgram and qrcodeAuth leave it untouched.
        IWXAPI api = WXAPIFactory.createWXAPI(unityActivity, appId, true);
        return api.isWXAppInstalled();
    }

    /**
     * 授权登录
     *
     * @param appId appId
     */
    public static void sendAuth(String appId) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return;
        }

        // 更新数据
        WxAppId = appId;
        IWXAPI api = WXAPIFactory.createWXAPI(unityActivity, appId, true);
        // Registering comes before sendReq, so the app id is registered before the login request
        // goes out.
        api.registerApp(appId);
        SendAuth.Req req = new SendAuth.Req();
        // The request asks for four scopes at once and carries the fixed state hm_weixin, which a
        // reply handler can match.
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        req.state = "hm_weixin";
        api.sendReq(req);
    }

    /**
     * 二维码授权登录
     *
     * @param appId 微信appId
     * @param nonce 随机字符串
     * @param timestamp 时间戳
     * @param signature 签名
     * @param filename 二维码图片保存路径
     */
    public static void qrcodeAuth(String appId, String nonce, String timestamp, String signature, String filename) {
        // The Constants values are copied into final locals once, so the listener keeps reporting
        // to the same target even if those public static fields are reassigned during the login.
        final String gameObject = Constants.CALLBACK_OBJECT;
        final String cbFunc = Constants.CALLBACK_METHOD;
        // QR login asks only for the snsapi_userinfo scope, unlike sendAuth; nonce, timestamp and
        // signature are passed through unchanged.
        DiffDevOAuthFactory.getDiffDevOAuth().auth(appId, "snsapi_userinfo", nonce, timestamp,
                signature, new OAuthListener() {
                    @Override
                    public void onAuthGotQrcode(String qrcodeUrl, byte[] bitmap) {
                        // No image bytes means nothing to show, so Unity gets QRCODE_NONE and no
                        // file is written.
                        if (bitmap == null) {
                            UnityPlayer.UnitySendMessage(gameObject, cbFunc, "QRCODE_NONE");
                            return;
                        }
                        // 将二维码保存为本地文件
                        Bitmap qrbitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
                        Log.d("Save Bitmap", "Save Path=" + filename);
                        File file = new File(filename);
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            // 写入数据
                            boolean saved = qrbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            // 关闭流
                            fos.close();
                            // QRCODE_GOT is sent only when compress reports success; a false
                            // result becomes QRCODE_NONE, even though the file at filename has
                            // already been created.
                            UnityPlayer.UnitySendMessage(gameObject, cbFunc, saved ? "QRCODE_GOT" : "QRCODE_NONE");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Without a saved QR code the game has none to show.
                            UnityPlayer.UnitySendMessage(gameObject, cbFunc, "QRCODE_NONE");
                        }
                    }
                    @Override
                    public void onQrcodeScanned(){
                        UnityPlayer.UnitySendMessage(gameObject, cbFunc, "QRCODE_SCANNED");
                    }
                    @Override
                    public void onAuthFinish(OAuthErrCode errCode, String authCode){
                        // Only WechatAuth_Err_OK counts as success, with the auth code after a
                        // semicolon, so code abc gives QRCODE_SUCCESS;abc. Every other code is
                        // only logged, and Unity gets just QRCODE_FAILED.
                        if(errCode == OAuthErrCode.WechatAuth_Err_OK){
                            UnityPlayer.UnitySendMessage(gameObject, cbFunc, "QRCODE_SUCCESS;" + authCode);
                        } else {
                            Log.d("onAuthFinish", errCode.toString() + " " + authCode);
                            UnityPlayer.UnitySendMessage(gameObject, cbFunc, "QRCODE_FAILED");
                        }
                    }
                });
    }

    /**
     * 停止二维码授权登录
     *
     * @return result
     */
    public static boolean stopQrcodeAuth() {
        IDiffDevOAuth diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        // 移除监听器
        diffDevOAuth.removeAllListeners();
        // The listener that qrcodeAuth registered is detached before the stop, and the method
        // returns whatever stopAuth returns.
        return diffDevOAuth.stopAuth();
    }

    /**
     * 拉起微信小程序
     *
     * @param appId appId
     * @param userName 小程序原始ID
     * @param path 拉起小程序页面的可带参路径，不填默认拉起小程序首页
     * @param miniprogramType 有效值为0（正式版）、1（测试版）、2（体验版）
     * @return result
     */
    public static boolean launchMiniProgram(String appId, String userName, String path, int miniprogramType) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return false;
        }

        // 微信平台
        IWXAPI api = WXAPIFactory.createWXAPI(unityActivity, appId, true);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;                    // 小程序原始ID
        req.path = path;                            // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = miniprogramType;      // 可选打开 开发版，体验版和正式版

        // Returns sendReq's result, and also returns false when no activity is attached.
        return api.sendReq(req);
    }
}
