/*
 * WeChat starts this activity to deliver its answers. Both a fresh start and a reused instance
 * pass the intent to WeChatSDK's API object with this activity as handler, which calls onReq or
 * onResp. Responses go to WeChatSDK, and the activity closes itself after either callback.
 */
package com.ixberia.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixberia.wechatsdk.WeChatSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调页面, 把微信的应答交给WeChatSDK <br>
 * WeChat's callback activity: hands WeChat's responses to WeChatSDK
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatSDK.getInstance().getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it, not the one the activity
        // started with.
        setIntent(intent);
        WeChatSDK.getInstance().getWXApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WeChatSDK.getInstance().onResp(baseResp);
        finish();
    }
}
