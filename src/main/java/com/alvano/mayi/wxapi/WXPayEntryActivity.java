/*
 * Receives the result of a WeChat Pay request. The SDK object, built with the app id, parses the
 * launching intent and calls back onResp. On success, onResp tells the payment screen's handler,
 * which the application keeps. This screen then always closes, whatever the result.
 */
package com.alvano.mayi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.tools.Constants;
import com.alvano.mayi.view.SelectPayView;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest result, then parses
        // it as onCreate does.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 支付成功，通知支付页面进入评价
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            AntApplication application = (AntApplication) getApplication();
            SelectPayView.MyPayHandler payHandler = application.getPayHandler();
            // With no handler kept, a success is dropped and the screen simply closes.
            if (payHandler != null) {
                Message msg = new Message();
                msg.what = 0;
                // handleMessage runs at once on this thread instead of being queued, so the
                // handler acts before the finish below.
                payHandler.handleMessage(msg);
            }
        }
        finish();
    }
}
