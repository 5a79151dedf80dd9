/*
 * Checks what DeviceInfoUtil reports from a Robolectric device. The device id comes from the IMEI,
 * else the MEID, below Android 10 only. The MAC address comes from the host's wlan0 or eth0.
 * Android ids are filtered, UUIDs are fresh on each call, and the OAID comes from a Secure
 * setting. Large and xlarge screens count as pads. Without UnityPlayer.currentActivity, every
 * getter returns its default and no message is sent.
 */
package com.galviren.haskmusic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.galviren.haskmusic.MainActivity;
import com.galviren.haskmusic.Sent;
import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest {

    /**
     * Each call builds a new MainActivity, which becomes UnityPlayer.currentActivity.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Gives the shadow of the telephony manager, so a test can set the IMEI and MEID for slot 0.
     */
    private static ShadowTelephonyManager telephony(MainActivity activity) {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Writes to the application's resolver, where the Android id and the OAID are read.
     */
    private static void putSecure(String name, String value) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    /**
     * API 28 is below Android 10, which is API 29.
     */
    @Test
    @Config(sdk = 28)
    public void readsTheImeiElseTheMeidBelowAndroid10() {
        ShadowTelephonyManager telephony = telephony(start());
        telephony.setImei(0, "490154203237518");
        assertEquals("490154203237518", DeviceInfoUtil.getDeviceId());

        // The test expects this IMEI to give an empty id, not itself.
        telephony.setImei(0, "000000000000000");
        assertEquals("", DeviceInfoUtil.getDeviceId());

        // With no IMEI, the MEID is used.
        telephony.setImei(0, null);
        telephony.setMeid(0, "A10000009296E7");
        assertEquals("A10000009296E7", DeviceInfoUtil.getDeviceId());
    }

    /**
     * Runs on Robolectric's default SDK, which this test expects to be Android 10 or later.
     */
    @Test
    public void givesNoDeviceIdFromAndroid10On() {
        telephony(start()).setImei(0, "490154203237518");
        assertEquals("", DeviceInfoUtil.getDeviceId());
    }

    @Test
    public void givesTheFirstWlan0OrEth0AddressOfThisMachine() throws Exception {
        String expected = "";
        // Builds the expected value from the host's real interfaces, taking the first wlan0 or
        // eth0 in enumeration order. The bytes {0x0a, 0x1b} would give "0A:1B". No such interface,
        // or one without a hardware address, gives "".
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.getName().equals("wlan0") || nif.getName().equals("eth0")) {
                byte[] address = nif.getHardwareAddress();
                expected = address == null ? "" : HexFormat.ofDelimiter(":").withUpperCase().formatHex(address);
                break;
            }
        }
        assertEquals(expected, DeviceInfoUtil.getWifiMac());
    }

    @Test
    public void givesTheAndroidIdButNotAnInvalidOne() {
        start();
        putSecure(Settings.Secure.ANDROID_ID, "");
        assertEquals("", DeviceInfoUtil.getAndroidId());
        // The test expects this particular value to be rejected as well.
        putSecure(Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", DeviceInfoUtil.getAndroidId());
        putSecure(Settings.Secure.ANDROID_ID, "5f3c9a1be27d4410");
        assertEquals("5f3c9a1be27d4410", DeviceInfoUtil.getAndroidId());
    }

    @Test
    public void givesANewUuidOnEachCall() {
        String first = DeviceInfoUtil.getUUID();
        // Round-tripping through UUID.fromString proves the string is in canonical form.
        assertEquals(first, UUID.fromString(first).toString());
        assertNotEquals(first, DeviceInfoUtil.getUUID());
    }

    @Test
    public void sendsTheOaidThatTheDeviceHolds() {
        start();
        putSecure("oaid", "7a3e1f0c-oaid");
        // A non-empty "oaid" entry makes InitSdk return 0 and sends "OAID_SUCCESS;" plus the
        // value. Clearing it gives NOT_SUPPORTED and "OAID_FAILED".
        assertEquals(0, DeviceInfoUtil.getOAID());
        putSecure("oaid", null);
        assertEquals(MdidSdkHelper.NOT_SUPPORTED, DeviceInfoUtil.getOAID());
        assertEquals(Arrays.asList("OAID_SUCCESS;7a3e1f0c-oaid", "OAID_FAILED"), Sent.messages());
    }

    @Test
    public void countsLargeAndXlargeScreensAsPads() {
        // Qualifiers must be set before start, so the new activity gets that screen size.
        RuntimeEnvironment.setQualifiers("normal");
        start();
        assertFalse(DeviceInfoUtil.isPad());
        RuntimeEnvironment.setQualifiers("large");
        start();
        assertTrue(DeviceInfoUtil.isPad());
        RuntimeEnvironment.setQualifiers("xlarge");
        start();
        assertTrue(DeviceInfoUtil.isPad());
    }

    @Test
    public void returnsQuietlyWithoutAnActivity() {
        putSecure(Settings.Secure.ANDROID_ID, "5f3c9a1be27d4410");
        putSecure("oaid", "7a3e1f0c-oaid");
        // The settings hold values, so the empty results below come from the missing activity
        // alone.
        UnityPlayer.currentActivity = null;

        assertEquals("", DeviceInfoUtil.getDeviceId());
        assertEquals("", DeviceInfoUtil.getAndroidId());
        // The OAID call returns -1 without an activity and never calls the listener, so no message
        // is sent.
        assertEquals(-1, DeviceInfoUtil.getOAID());
        assertFalse(DeviceInfoUtil.isPad());
        assertEquals(Collections.emptyList(), Sent.messages());
    }
}
