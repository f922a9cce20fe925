/*
 * Shows the success page at the end of adding an accessory; DeviceConnectFragment replaces itself
 * with it after detecting a new channel.
 */
package com.cydedex.ui.devadd.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;

public class DeviceResultFragment extends BaseFragment implements View.OnClickListener {

    public static Fragment newInstance() {
        return new DeviceResultFragment();
    }

    private LoadingBtn doneButton;

    @Override
    protected void initView() {
        doneButton = (LoadingBtn) findView(R.id.btn_done);
        doneButton.setOnClickListener(this);

        // toolbar is inherited. Its navigation icon gets the same listener as the done button.
        toolbar.setNavigationOnClickListener(this);
    }

    @Override
    protected void loadData(Bundle bundle) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_result, null);
    }

    // Both the done button and the navigation icon close the page
    @Override
    public void onClick(View v) {
        // v is ignored, because each view registered with this listener leads to the same
        // finish().
        finish();
    }
}
