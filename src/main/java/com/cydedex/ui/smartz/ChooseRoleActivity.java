/*
 * Lets the user pick one of four roles. Each pick sends a role string through
 * LoginManager2.setUserRole and then opens the screen for that role. All four tiles are gated by
 * the loggedIn flag. The flag is set at once when LoginManager2 already reports a session;
 * otherwise it is set only after an asynchronous email and password login with the credentials in
 * SmartzState succeeds. Until then, a tap only shows a login-now toast.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONObject;

public class ChooseRoleActivity extends BaseActivity {
    /**
     * Package-private and false by default. It is written from the login callback and read by the
     * tile click handlers, so taps made before the login answers are refused.
     */
    boolean loggedIn = false;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_g);
        // The login is asynchronous, so the tiles become tappable before it finishes and stay
        // refused until the callback sets loggedIn.
        checkLoginStatus();
        findViewById(R.id.block_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    // The role request is fired without waiting for its reply, so the next screen
                    // opens even if setting the role fails.
                    setUserRole(getResources().getString(R.string.txt_activityg_tenant), "");
                    startActivity(new Intent(ChooseRoleActivity.this, TenantReadyActivity.class));
                } else {
                    Toast.makeText(ChooseRoleActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    setUserRole(getResources().getString(R.string.txt_activityg_homeowner), "");
                    startActivity(new Intent(ChooseRoleActivity.this, HomeTypeActivity.class));
                } else {
                    Toast.makeText(ChooseRoleActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    // Landlord and property manager both open LandlordReadyActivity and differ
                    // only in the role string sent.
                    setUserRole(getResources().getString(R.string.txt_activityg_landlord), "");
                    startActivity(new Intent(ChooseRoleActivity.this, LandlordReadyActivity.class));
                } else {
                    Toast.makeText(ChooseRoleActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.block_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) {
                    setUserRole(getResources().getString(R.string.txt_activityg_propertymanager), "");
                    startActivity(new Intent(ChooseRoleActivity.this, LandlordReadyActivity.class));
                } else {
                    Toast.makeText(ChooseRoleActivity.this, getResources().getString(R.string.txt_activityg_login_now), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void checkLoginStatus() {
        if (LoginManager2.isLoggedIn()) {
            loggedIn = true;
        } else {
            // Loads the host configuration from the default_host raw resource before the login
            // call; the already-logged-in path skips this.
            ApiEndpoints.loadHostConfig(JsonUtil.readRawResource(this, R.raw.default_host));
            LoginManager2.loginWithEmailPassword(
                    SmartzState.accountData.email,
                    SmartzState.accountData.password,
                    new LoginManager2.ResponseListener() {
                        @Override
                        public void onResponse(int code, JSONObject json) {
                            if (ResultUtils.isSuccess(code)) {
                                // A success code is not enough on its own: login info must also be
                                // available before the user counts as logged in.
                                if (LoginManager2.getOrLoadLoginInfo() != null) {
                                    // Clears the cached profile and records the email as the
                                    // current account before marking the user logged in.
                                    PreferenceHelper2.putString("key_user_profile", "");
                                    PreferenceHelper2.putString("key_user_account", SmartzState.accountData.email);
                                    loggedIn = true;
                                }
                            } else if (!ResultUtils.isSuccess(code)) {
                                showToast(ResultUtils.getErrorMessage(code));
                            }
                        }
                    });
        }
    }

    /**
     * type_t is passed through unchanged, and every caller in this class passes an empty string.
     * The server reply is only logged, so a failure is not reported to the user.
     */
    public void setUserRole(String role, String type_t) {
        LoginManager2.setUserRole(role, type_t, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                Log.e("aaa", "设置角色A   " + json.toString());
            }
        });
    }
}
