package com.cydedex.ui.smartz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;

import org.json.JSONObject;

/**
 * Homeowner step after ChooseRoleActivity: the kind of home owned. The role is sent again with
 * the chosen home type, and the sign-up ends on the home page.
 */
public class HomeTypeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gg);
        findViewById(R.id.block_0).setOnClickListener(this);
        findViewById(R.id.block_1).setOnClickListener(this);
        findViewById(R.id.block_2).setOnClickListener(this);
        findViewById(R.id.block_3).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int type;
        switch (v.getId()) {
            case R.id.block_0:
                type = R.string.txt_activitygg_house;
                break;
            case R.id.block_1:
                type = R.string.txt_activitygg_apartment;
                break;
            case R.id.block_2:
                type = R.string.txt_activitygg_condo;
                break;
            case R.id.block_3:
                type = R.string.txt_activitygg_townhouse;
                break;
            default:
                return;
        }
        // Like ChooseRoleActivity, the response is only logged and the next screen opens without
        // waiting.
        LoginManager2.setUserRole(getString(R.string.txt_activityg_homeowner), getString(type), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                Log.e("aaa", "设置房屋类型   " + json.toString());
            }
        });
        Intent intent = new Intent(this, SmartzHomeActivity.class);
        // The sign-up screens left in the task are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
