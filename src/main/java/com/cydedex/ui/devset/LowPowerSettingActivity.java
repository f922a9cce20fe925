/*
 * Lets the user choose how long and how often a device's low-power alarm sounds, showing the
 * stored values first. onCreate requests the device status list, and applySettings moves the two
 * button groups to the matching positions. Each button press converts its position back into a
 * value, sends it through DeviceSettingApi and reports the outcome in a toast. The mapping in
 * applySettings and the mappings in the two click listeners must stay inverse: duration positions
 * 0–2 mean 10, 20 and 30, and interval positions 0–3 mean 0, 120, 300 and 600.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LowPowerSettingActivity extends BaseActivity {

    private FourButtonsView intervalButtons;

    private ThreeButtonsView durationButtons;

    private String deviceId;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    /**
     * Reads the first entry of the response's data array and ignores the code parameter. Unknown
     * values fall back to position 0 in both groups, so an interval of 60 shows as the first
     * button. A missing key or an empty array raises JSONException, which is swallowed and leaves
     * the buttons where they were.
     */
    private void applySettings(int code, JSONObject response) {
        try {
            JSONArray dataArray = response.getJSONArray("data");
            JSONObject settings = (JSONObject) dataArray.get(0);
            int duration = settings.getInt("alarm_duration");
            int interval = settings.getInt("alarm_interval");

            if (duration == 10) {
                durationButtons.setPosition(0);
            } else if (duration == 20){
                durationButtons.setPosition(1);
            } else if (duration == 30){
                durationButtons.setPosition(2);
            } else {
                durationButtons.setPosition(0);
            }

            if (interval == 0){
                intervalButtons.setPosition(0);
            } else if (interval == 120){
                intervalButtons.setPosition(1);
            } else if (interval == 300){
                intervalButtons.setPosition(2);
            } else if (interval == 600){
                intervalButtons.setPosition(3);
            } else {
                intervalButtons.setPosition(0);
            }
        } catch (JSONException e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lowpower_setting);
        setTitle(getResources().getString(R.string.txt_lowpower_title_notification));
        deviceId = getIntent().getStringExtra("extra_device_id");

        DeviceItem item = DeviceManager.getInstance().getDevice(deviceId);
        // applySettings writes to intervalButtons and durationButtons, which are assigned a few
        // lines below, so it relies on the response arriving after they are set.
        DeviceRequests.getDeviceStatusList(deviceId, ((result, obj) -> applySettings(result, obj)));
        int alarm_duration = item.alarm_duration;
        intervalButtons = (FourButtonsView) findViewById(R.id.tbv_record_interval);
        durationButtons = (ThreeButtonsView) findViewById(R.id.tbv_record_time);


        intervalButtons.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                // A position outside 0–3 leaves interval at 0. The other values are 2 * 60 = 120,
                // 5 * 60 = 300 and 10 * 60 = 600, the same numbers applySettings maps back to
                // positions 1–3.
                int interval = 0;
                switch (position){
                    case 0:
                        interval = 0;
                        break;
                    case 1:
                        interval = 2 * 60;
                        break;
                    case 2:
                        interval = 5 * 60;
                        break;
                    case 3:
                        interval = 10 * 60;
                        break;
                }

                DeviceSettingApi.getInstance().setAlarmInterval(deviceId, interval,
                        new DeviceSettingApi.SettingCallback() {
                            @Override
                            public void onResult(int ret) {
                                // Only a negative result counts as failure; zero and positive
                                // values show the success toast.
                                if (ret < 0){
                                        Toast.makeText(LowPowerSettingActivity.this, 
                                                getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(LowPowerSettingActivity.this, 
                                                getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });


        durationButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("aaa", "选择地址AAA   " + position);
                Log.e("aaa", "" + position);
                // Position 0, 1 or 2 becomes 10, 20 or 30 by (position + 1) * 10 (for example, 2
                // gives 30), mirroring the duration cases in applySettings.
                position = position + 1;
                position = position * 10;
                DeviceSettingApi.getInstance().setAlarmDuration(deviceId, position,
                        new DeviceSettingApi.SettingCallback() {
                            @Override
                            public void onResult(int ret) {
                                if (ret < 0){
                                    Toast.makeText(LowPowerSettingActivity.this,
                                            getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(LowPowerSettingActivity.this,
                                            getResources().getString(R.string.txt_lowpower_tip_success), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

    }
}
