/*
 * Handles the authorization redirect for Alexa linking. It takes the code and state from the link
 * text, sends them to DeviceRequests.linkAlexaAccount and only logs the reply. The done button
 * closes the screen.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.library.base.BaseActivity2;

import org.json.JSONObject;

public class AuthCydedexActivity extends BaseActivity2 {
    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
        setContentView(R.layout.activity_alexa_auth);
        setTitle("Alexa");
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        if (null == intent.getData()) {
            return;
        }

        String appLinkData = intent.getData().toString();
        Log.e("aaa", "appLinkData received");
        // The limit of 2 keeps everything after the first "code=" together, even if that text
        // appears again later. A link without it falls back to "".
        String[] parts = appLinkData.split("code=", 2);
        String result = parts.length > 1 ? parts[1] : "";
        String [] result1 = result.split("&state=");
        // "code=abc&state=xyz" gives "abc" and "xyz". An empty state, or no "&state=" at all,
        // leaves a single part, and no request is made.
        if (result1.length > 1) {
        DeviceRequests.linkAlexaAccount(result1[0], result1[1], new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject data) {
                Log.e("aaa", "绑定结果   " + data.toString());
            }
        });
        }
    }
}
