/*
 * Collects device identifiers and traits for the Unity side. Most methods read through Unity's
 * current activity and fall back to an empty string, -1 or false when none is attached.
 * Identifiers that come back empty or equal a known invalid constant are also returned as empty.
 * The OAID is the exception: getOAID only starts MdidSdkHelper, and the id reaches Unity as a
 * message from OnSupport, which is passed in as the callback.
 */
package com.galviren.haskmusic.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.galviren.haskmusic.Constants;
import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * Device ids equal to this value are treated as absent.
     */
    private static final String INVALID_DEVICE_ID = "000000000000000";
    private static final String INVALID_ANDROID_ID = "9774d56d682e549c";

    /**
     * 获取Android device_id
     *
     * @return device_id
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String getDeviceId() {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return "";
        }

        String androidDeviceId = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //Android 10以下 IMEI：international mobile equipment identity 国际移动设备身份证码
            try {
                if (unityActivity != null) {
                    TelephonyManager tm = (TelephonyManager) unityActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        try {
                            // Below O the single legacy id is read; from O on, slot 0's IMEI is
                            // tried first and its MEID is used only if that is empty, which is why
                            // the method carries TargetApi O.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                androidDeviceId = tm.getDeviceId();
                            } else {
                                androidDeviceId = tm.getImei(0);
                                if (TextUtils.isEmpty(androidDeviceId)) {
                                    androidDeviceId = tm.getMeid(0);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // A null, empty or invalid value is turned into the empty string, so this
                        // method never returns null.
                        if (TextUtils.isEmpty(androidDeviceId) || INVALID_DEVICE_ID.equals(androidDeviceId)) {
                            androidDeviceId = "";
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            //Android 10及以上 不获取device_id，返回空字符串
        }
        return androidDeviceId;
    }

    /**
     * 获取mac
     *
     * @return mac
     */
    public static String getWifiMac() {
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                // The first interface in enumeration order named wlan0 or eth0 wins, even if its
                // hardware address is null, which yields an empty string.
                if ("wlan0".equals(nif.getName()) || "eth0".equals(nif.getName())) {
                    return formatMac(nif.getHardwareAddress());
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SocketException from the enumeration, is logged and falls
            // through to the empty string.
            Log.e("tag", e.getMessage(), e);
        }
        return "";
    }

    /**
     * 获取androidId
     *
     * @return androidId
     */
    public static String getAndroidId() {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return "";
        }

        String androidId = "";
        if (unityActivity != null) {
            androidId = Settings.Secure.getString(unityActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The same rule as in getDeviceId applies: a null or empty id, or the invalid
            // constant, becomes the empty string.
            if (TextUtils.isEmpty(androidId) || INVALID_ANDROID_ID.equals(androidId)) {
                androidId = "";
            }
        }
        return androidId;
    }

    /**
     * 获取UUID
     *
     * @return UUID
     */
    public static String getUUID() {
        // A fresh random version 4 UUID is made on each call, so the value differs every time and
        // cannot identify the device.
        return UUID.randomUUID().toString();
    }

    /**
     * 获取oaid
     *
     * @return code, OnSupport
     */
    public static int getOAID() {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return -1;
        }

        // Returns InitSdk's result code unchanged; the OAID itself arrives only through OnSupport.
        return MdidSdkHelper.InitSdk(unityActivity, true, DeviceInfoUtil::OnSupport);
    }

    /**
     * 获取OAID 回调
     *
     * @param isSupport isSupport
     * @param _supplier supplier
     */
    public static void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // A null or unsupported supplier sends OAID_FAILED; otherwise the message is OAID_SUCCESS,
        // a semicolon and the id.
        if (_supplier == null || !_supplier.isSupported()) {
            UnityPlayer.UnitySendMessage(Constants.CALLBACK_OBJECT, Constants.CALLBACK_METHOD, "OAID_FAILED");
            return;
        }

        // 在支持的设备上才能走到这里，_supplier一定不为null
        String oaid = _supplier.getOAID();
        UnityPlayer.UnitySendMessage(Constants.CALLBACK_OBJECT, Constants.CALLBACK_METHOD, "OAID_SUCCESS;" + oaid);
    }

    /**
     * 格式化mac字符串
     *
     * @param bytes byte数组
     * @return 格式化mac字符串
     */
    private static String formatMac(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // %02X pads each byte to two uppercase hex digits and prints negative bytes unsigned;
            // for example, {0x0A, -1} builds 0A:FF: before the trailing colon is cut.
            builder.append(String.format("%02X:", bytes[i]));
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * 判断是否是平板设备
     *
     * @return 是否是pad
     */
    public static boolean isPad() {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return false;
        }

        // The masked size class counts as a pad when it is large or xlarge; small or normal
        // screens give false.
        return (unityActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
