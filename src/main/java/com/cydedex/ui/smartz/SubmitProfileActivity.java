/*
 * Final profile step: a Next tap makes sure a session exists, then sends the fields gathered in
 * SmartzState.accountData through LoginManager2.updateProfile. Control reaches registerAccount
 * either directly or from the login callback, so the profile goes out only once a session is in
 * place. A successful update leads on to ChooseRoleActivity, where the role is picked.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.FileNameUtil;

import org.json.JSONObject;

/**
 * Sends the collected profile. If there is no session, it logs in first with the encoded password.
 */
public class SubmitProfileActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_f);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Next is the only view given this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.next:
                // The login reply arrives asynchronously, and nothing else happens on this tap
                // until it does.
                if (!LoginManager2.isLoggedIn()) {
                    LoginManager2.loginWithEmailPassword(
                            SmartzState.accountData.email,
                            FileNameUtil.encodePassword(SmartzState.accountData.password),
                            new LoginManager2.ResponseListener() {
                                @Override
                                public void onResponse(int code, JSONObject json) {
                                    // Only a successful login with login info loaded continues.
                                    // Otherwise nothing visible happens.
                                    if (ResultUtils.isSuccess(code)) {
                                        if (LoginManager2.getOrLoadLoginInfo() != null) {
                                            registerAccount();
                                        }
                                    }
                                }
                            });
                }else{
                    // With a session already present, the profile is sent at once without logging
                    // in.
                    registerAccount();
                }

                break;
        }
    }

    public void registerAccount() {
        // Values are read from SmartzState at call time. On the FillInLaterActivity path,
        // PersonalInfoActivity stored nothing, so those fields go out as they stand in the current
        // RegisterAccountData. The address fields likewise carry whatever earlier screens set.
        LoginManager2.updateProfile(
                SmartzState.accountData.firstname,
                SmartzState.accountData.lastname,
                SmartzState.accountData.birthday,
                SmartzState.accountData.gender,
                SmartzState.accountData.country,
                SmartzState.accountData.location_level1,
                SmartzState.accountData.location_level2,
                SmartzState.accountData.location_level3,
                SmartzState.accountData.zip_code,
                true,
                SmartzState.accountData.keep_informed, new HttpCallbacks.HttpResultListener() {
                    // Runs only for a successful result code. It shows the success toast, stores the email
                    // under key_user_account when the email is non-empty, then opens
                    // ChooseRoleActivity.
                    @Override
                    public void onHttpResult(int code, JSONObject json) {
                        if (!ResultUtils.isSuccess(code)) {
                            return;
                        }
                        AppUtil.showShortToastRes(R.string.tip_start_account_register_success);
                        if (!TextUtils.isEmpty(SmartzState.accountData.email)) {
                            PreferenceHelper2.putString("key_user_account", SmartzState.accountData.email);
                        }
                        // This screen is not finished, so going back from ChooseRoleActivity
                        // returns here.
                        startActivity(new Intent(SubmitProfileActivity.this, ChooseRoleActivity.class));
                    }
                });
    }
}
