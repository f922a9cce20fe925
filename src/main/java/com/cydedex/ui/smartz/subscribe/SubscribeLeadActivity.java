/*
 * Opens a subscription web page inside a PaymentWebFragment. Two integer intent extras choose the
 * arguments to ApiEndpoints.subscribeUrlWithOptions, the resulting URL becomes the fragment's
 * content, and the toolbar home action is handed to that fragment's own back handling.
 */
package com.cydedex.ui.smartz.subscribe;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.library.base.BaseActivity;

public class SubscribeLeadActivity extends BaseActivity {


    private PaymentWebFragment contentFragment;

    /**
     * Replaces whatever occupies fragment_content, with a fade, so a repeated call swaps the page
     * instead of stacking a second one.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }
    /**
     * Both keys default to 0 when the extras are absent, and getSubscribeParam reads them, so they
     * must be set before it runs.
     */
    int cloudDeviceKey=0;
    int cloudTrialKey=0;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);

        setTitle(R.string.title_events_alert_detail);

        cloudDeviceKey =getIntent().getIntExtra("cloud_device_key",0);
        cloudTrialKey = getIntent().getIntExtra("cloud_trial_key",0);
        Log.e("aaa","接受参数   是否是低功耗    "+cloudDeviceKey+"    是否是试用  "+cloudTrialKey);
        contentFragment = PaymentWebFragment.newInstance(" ", getSubscribeParam());
        showFragment(contentFragment);

    }


    /**
     * Only a device key of exactly 1 selects second argument 0, and any other value selects 1;
     * extras 1 and 0 give subscribeUrlWithOptions(0, 0), while no extras at all give (0, 1).
     */
    public String getSubscribeParam(){
        String url;
        if (cloudDeviceKey==1) {
            url=ApiEndpoints.subscribeUrlWithOptions(cloudTrialKey, 0);
        }else {
            url=ApiEndpoints.subscribeUrlWithOptions(cloudTrialKey, 1);
        }
        Log.e("aaa", "===   "+url);
        return  url;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home delegates to the fragment and returns false; every other item returns true without
        // calling the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
               //返回
                contentFragment.onBackPressed();
                return  false;
        }
        return true;
    }

}
