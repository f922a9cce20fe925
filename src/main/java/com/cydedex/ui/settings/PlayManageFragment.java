/*
 * Settings screen with one switch that stores whether the gyroscope is used, as the boolean
 * preference "use_gyroscope". initViews finds the row and registers gyroListener on its switch.
 * initData needs that switch and loads the preference, with true as the default.
 */
package com.cydedex.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class PlayManageFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener
{
    private TextTextItemView    gyroItem;

    private LoadingSwitch       gyroSwitch;

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitle(R.string.setting_play_mgr);

        // An unset preference counts as on.
        boolean show = PreferenceHelper2.getBoolean("use_gyroscope", true);
        gyroSwitch.setState(show? 1 : 0);
    }

    @Override
    protected void initViews()
    {
        gyroItem = (TextTextItemView) findViewById(R.id.item_gyro);
        gyroSwitch = gyroItem.getLoadingSwitchView();

        gyroSwitch.setOnCheckedChangedListener(gyroListener);
    }

    /**
     * Writes the preference whenever the switch reports a new state, with 1 meaning on.
     */
    LoadingSwitch.OnCheckedChangedListener gyroListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(View view, int currentState) {
            if(view == gyroSwitch)
            {
                PreferenceHelper2.putBoolean("use_gyroscope", currentState==1);
            }
        }
    };

    /**
     * currentState is treated as the state before the click, so the switch and the preference are
     * both set to its inverse.
     */
    @Override
    public void onSwitchClick( View v, int currentState) {
        if(v == gyroSwitch)
        {
            boolean open = currentState != 1;
            gyroSwitch.setState(open? 1 : 0);
            PreferenceHelper2.putBoolean("use_gyroscope", open);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.setting_fragment_play_manage, null);
    }
}
