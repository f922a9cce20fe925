/*
 * Shows the wireless power-up instructions of one-key adding, and its button moves on to the
 * device-count screen with the current add-device state.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDevBaseFragment {
    protected View submitButton;
    protected ImageView powerImage;
    protected TextView contentText;

    /**
     * Stores the state under "status_info", the argument key shared across this flow.
     */
    public static PowerUpFragment newInstance(AddDevState info) {
        Logger.logLocation();
        PowerUpFragment fragment = new PowerUpFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {}

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        contentText = (TextView)findView(R.id.tv_content);
        powerImage = (ImageView)findView(R.id.iv_power_up);

        // Sets the wireless power-up picture and instruction text on the inflated layout.
        powerImage.setImageResource(R.drawable.adddev_wireless_power);
        contentText.setText(R.string.txt_adddev_wireless_power_up);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes addState on to the count picker; the retry dialog in WifiConnectFragment
                // also comes back to this screen, so a second attempt restarts from here.
                replaceFragment(PassiveDeviceFragment.newInstance(addState), true);
            }
        });
    }

}
