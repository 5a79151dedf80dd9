/*
 * Checks WxApiUtil and WXEntryActivity against a MainActivity set up for each test. WeChat is not
 * installed on the test device, so the install check and the mini program launch give false. The
 * app id passed in is kept in the static WxApiUtil.WxAppId, which the entry activity reads. The QR
 * code login is tested twice: once against the real SDK with no server to reach, and once with a
 * mocked DiffDevOAuth whose captured listener is driven event by event. Stopping must remove the
 * listeners before calling stopAuth.
 */
package com.galviren.haskmusic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.galviren.haskmusic.MainActivity;
import com.galviren.haskmusic.Sent;
import com.galviren.haskmusic.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxApiUtilTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void findsWeChatNotInstalledAndRemembersTheAppId() {
        // The call returns false here, yet still stores the id it was given.
        assertFalse(WxApiUtil.isWXAppInstalled("wx0a1b2c"));
        assertEquals("wx0a1b2c", WxApiUtil.WxAppId);
    }

    @Test
    public void handsWeChatsLoginAnswerInStateHmWeixinToTheGame() {
        // sendAuth must run first, because WXEntryActivity builds its API from the id stored here.
        WxApiUtil.sendAuth("wx3d4e5f");
        assertEquals("wx3d4e5f", WxApiUtil.WxAppId);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The entry activity finishes in onCreate, and its onResp still works afterwards.
        assertTrue(entry.isFinishing());
        entry.onResp(authResp("hm_weixin", BaseResp.ErrCode.ERR_OK, "c0de"));
        entry.onResp(authResp("hm_weixin", BaseResp.ErrCode.ERR_USER_CANCEL, null));
        // Three replies give two messages: success with the code, then a failure for the cancel.
        // The reply in state "other" sends nothing.
        entry.onResp(authResp("other", BaseResp.ErrCode.ERR_OK, "c0de"));
        assertEquals(Arrays.asList("AUTH_SUCCESS;c0de", "AUTH_FAILED"), Sent.messages());
    }

    /**
     * SendAuth.Resp has public fields, so a reply can be built without WeChat.
     */
    private static SendAuth.Resp authResp(String state, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void failsTheQrcodeLoginWithNoWeChatServerToReach() throws Exception {
        // Uses the real SDK, which has no server to reach here, so the login must end with
        // QRCODE_FAILED.
        WxApiUtil.qrcodeAuth("wx0a1b2c", "n0nce", "1700000000", "s1g", new File(activity.getCacheDir(), "qr.png").getPath());
        // Polls for up to a minute, idling the main looper every 20 ms so that anything queued
        // there runs, until a first message arrives.
        for (long end = System.currentTimeMillis() + 60_000; Sent.messages().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList("QRCODE_FAILED"), Sent.messages());
    }

    @Test
    public void passesEachQrcodeEventOnAndStopsTheLogin() throws Exception {
        IDiffDevOAuth oauth = mock(IDiffDevOAuth.class);
        when(oauth.stopAuth()).thenReturn(true);
        File file = new File(activity.getCacheDir(), "qr.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The static mock lasts only inside this block, so only the qrcodeAuth call here gets the
        // mocked oauth.
        try (MockedStatic<DiffDevOAuthFactory> factory = mockStatic(DiffDevOAuthFactory.class)) {
            factory.when(DiffDevOAuthFactory::getDiffDevOAuth).thenReturn(oauth);
            WxApiUtil.qrcodeAuth("wx0a1b2c", "n0nce", "1700000000", "s1g", file.getPath());
            ArgumentCaptor<OAuthListener> listener = ArgumentCaptor.forClass(OAuthListener.class);
            // The app id and the three strings must pass through unchanged, in order, with the
            // scope "snsapi_userinfo". The captured listener is then driven by hand.
            verify(oauth).auth(eq("wx0a1b2c"), eq("snsapi_userinfo"), eq("n0nce"), eq("1700000000"), eq("s1g"), listener.capture());

            // Image bytes are written to the given path and reported as QRCODE_GOT. Null bytes are
            // reported as QRCODE_NONE.
            listener.getValue().onAuthGotQrcode("url", png.toByteArray());
            listener.getValue().onAuthGotQrcode("url", null);
            listener.getValue().onQrcodeScanned();
            // A finish with WechatAuth_Err_OK and auth code "4uth" sends "QRCODE_SUCCESS;4uth".
            listener.getValue().onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "4uth");
            // The result is whatever the mock's stopAuth returns, here true.
            assertTrue(WxApiUtil.stopQrcodeAuth());
        }
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Decoding the file as a 4 by 6 PNG shows that the first event's bytes reached disk.
        BitmapFactory.decodeFile(file.getPath(), saved);
        assertEquals("image/png", saved.outMimeType);
        assertEquals(4, saved.outWidth);
        assertEquals(6, saved.outHeight);
        assertEquals(Arrays.asList("QRCODE_GOT", "QRCODE_NONE", "QRCODE_SCANNED", "QRCODE_SUCCESS;4uth"), Sent.messages());
        // Listeners must be removed before stopAuth, so no event reaches the game after the stop.
        InOrder stop = inOrder(oauth);
        stop.verify(oauth).removeAllListeners();
        stop.verify(oauth).stopAuth();
    }

    @Test
    public void launchesNoMiniProgramWithoutWeChat() {
        // Without WeChat installed, no mini program is launched and the call returns false.
        assertFalse(WxApiUtil.launchMiniProgram("wx0a1b2c", "gh_0a1b2c3d", "pages/index", 0));
    }

    @Test
    public void returnsFalseWithoutAnActivity() {
        // With no current activity, both calls return false.
        UnityPlayer.currentActivity = null;
        assertFalse(WxApiUtil.isWXAppInstalled("wx0a1b2c"));
        assertFalse(WxApiUtil.launchMiniProgram("wx0a1b2c", "gh_0a1b2c3d", "pages/index", 0));
    }
}
