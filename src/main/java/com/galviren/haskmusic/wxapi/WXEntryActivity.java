/*
 * Passes WeChat's replies on to the game. On start, onCreate builds a WeChat API with the app id
 * that WxApiUtil last stored, has it dispatch the launching intent to onReq or onResp, and then
 * finishes. Only a SendAuth reply carrying the state "hm_weixin" produces a message.
 */
package com.galviren.haskmusic.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.galviren.haskmusic.Constants;
import com.galviren.haskmusic.utils.WxApiUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/**
 * WeChat hands its answer to WxApiUtil.sendAuth's login request to this activity, which passes it
 * on to the game: AUTH_SUCCESS;<code> or AUTH_FAILED.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WxApiUtil.WxAppId must already be set, which sendAuth does, or the API is built with
        // whatever id was stored last.
        WXAPIFactory.createWXAPI(this, WxApiUtil.WxAppId, true).handleIntent(getIntent(), this);
        finish();
    }

    /**
     * Requests from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A reply with any other state, such as "other", sends nothing.
        if (resp instanceof SendAuth.Resp && "hm_weixin".equals(((SendAuth.Resp) resp).state)) {
            // For example, ERR_OK with code "c0de" sends "AUTH_SUCCESS;c0de", and ERR_USER_CANCEL
            // sends "AUTH_FAILED".
            UnityPlayer.UnitySendMessage(Constants.CALLBACK_OBJECT, Constants.CALLBACK_METHOD,
                    resp.errCode == BaseResp.ErrCode.ERR_OK ? "AUTH_SUCCESS;" + ((SendAuth.Resp) resp).code : "AUTH_FAILED");
        }
    }
}
