/*
 * Fires one account request as soon as the screen is built and shows layout activity_b. Navigation
 * does not wait for that request: the next button opens PersonalInfoActivity and finishes this
 * screen whether the call has answered, succeeded or failed.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.BaseActivity;

import org.json.JSONObject;

/**
 * Branches on SmartzState.accountData.type. Type 0 (set by VerifyEmailActivity's polling login)
 * sends the stored verify_id and verify_code. Any other value (VerifyEmailActivity sets 1 after a
 * verified code) logs in with the stored email and password. Both responses are only logged.
 */
public class ActivateAccountActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_b);
        if (SmartzState.accountData.type == 0) {
            // Relies on verify_id and verify_code already being stored in SmartzState by the
            // verification screen.
            LoginManager2.verifyEmailCode(SmartzState.accountData.verify_id, SmartzState.accountData.verify_code, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int code, JSONObject json) {
                    Log.e("aaa", "激活账号   " + json.toString());
                }
            });
        } else {
            Log.e("aaa", "登陆账号   ");
            LoginManager2.loginWithEmailPassword(
                    SmartzState.accountData.email,
                    SmartzState.accountData.password,
                    new LoginManager2.ResponseListener() {
                        @Override
                        public void onResponse(int code, JSONObject json) {
                            Log.e("aaa", "登陆账号A   " + json.toString());
                            if (ResultUtils.isSuccess(code)) {
                                Log.e("aaa", "登陆账号   " + json.toString());
                                // A non-null login info after a success code only leads to a log
                                // line; no state in this activity changes.
                                if (LoginManager2.getOrLoadLoginInfo() != null) {
                                    Log.e("aaa", "===============  reqLogin");
                                }
                            }
                        }
                    });
        }
        findViewById(R.id.next).setOnClickListener(v -> goToPersonalInfo(v));
    }

    private void goToPersonalInfo(View v) {
        startActivity(new Intent(this, PersonalInfoActivity.class));
        // Finishing drops this screen from the back stack, so pressing back from
        // PersonalInfoActivity does not land here and repeat the request.
        finish();
    }
}
