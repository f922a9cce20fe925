/*
 * Shows the integration settings screen. initData sets the title, and initViews registers this
 * fragment as the click listener of the Google and Alexa rows. onClick starts GoogleHomeActivity
 * or AlexaLinkActivity depending on which row was tapped.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.intergration.AlexaLinkActivity;
import com.cydedex.ui.intergration.GoogleHomeActivity;

public class IntegrationFragment extends BaseFragment implements View.OnClickListener{


    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(getResources().getString(com.cydedex.R.string.txt_interation_title));
    }

    @Override
    protected void initViews() {
        findView(R.id.mRl_Google).setOnClickListener(this);
        findView(R.id.mRl_Alexa).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two rows registered in initViews are handled; any other view id falls to
        // default and does nothing.
        switch (v.getId()) {
            case R.id.mRl_Google:
                startActivity(new Intent(getContext(), GoogleHomeActivity.class));
                break;
            case R.id.mRl_Alexa:
                startActivity(new Intent(getContext(), AlexaLinkActivity.class));
                break;
            default:
                break;
        }
    }
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with no parent, so layout_ attributes on the layout's root are not applied from
        // a container.
        return inflater.inflate(com.cydedex.R.layout.fragment_intergration, null);
    }

}
