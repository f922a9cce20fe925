/*
 * Shows a PaymentWebFragment loaded with a URL passed whole in the trialurl intent extra, and
 * forwards the toolbar home action to that fragment's back handling.
 */
package com.cydedex.ui.smartz.subscribe;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

public class SubscribeLeadActivityNew extends BaseActivity {


    private PaymentWebFragment contentFragment;


    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * The empty default is overwritten in initViewsAndEvents; getStringExtra yields null when the
     * extra is missing, and that null goes to the fragment as it is.
     */
    String trialUrl="";
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_test);
        setTitle(R.string.title_events_alert_detail);

        trialUrl = getIntent().getStringExtra("trialurl");

        Log.e("---","接受参数    "+trialUrl);

        contentFragment = PaymentWebFragment.newInstance(" ", trialUrl);
        showFragment(contentFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home delegates to the fragment and returns false; every other item returns true without
        // calling the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
               //返回
                contentFragment.onBackPressed();
                Log.e("aaa", "=================  home");
                return  false;
        }
        return true;
    }

}
