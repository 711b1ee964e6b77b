/*
 * Receives WeChat pay results in a short-lived page. Both onCreate and onNewIntent send the intent
 * through handleIntent, which asks the pay manager's IWXAPI to parse it and dispatch it to onResp.
 * onResp forwards the response to IFChannelPayManager and finishes the page. The page keeps no
 * state of its own and depends on IFChannelPayManager.getInstance() having a WeChat API before
 * WeChat returns.
 */
package com.dalronix.food.restaurant.diary.cook.games.fun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garlavel.pay.IFChannelPayManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付回调页
 * WeChat starts "<applicationId>.wxapi.WXPayEntryActivity" with the pay result. The intent goes to
 * the pay manager's IWXAPI, which calls onResp; the response is handed to
 * IFChannelPayManager.onWechatPayResponse and this page closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest result when the page is reused for a
        // later payment while still on the stack.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IFChannelPayManager payManager = IFChannelPayManager.getInstance();
        // Without a started pay manager (e.g. the game process was restarted) there is no order to
        // report, so the page just closes.
        if (payManager == null || payManager.getWxApi() == null) {
            Log.e(TAG, "handleIntent: pay manager not initialised");
            finish();
            return;
        }
        // An intent that is no WeChat response is refused, and nothing will call onResp.
        if (!payManager.getWxApi().handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Only pay responses matter to this page, so requests from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp: errCode = " + baseResp.errCode);
        IFChannelPayManager.getInstance().onWechatPayResponse(baseResp);
        finish();
    }
}
