/*
 * Shows a device's two night vision schedule times and opens an editor for them. The device comes
 * from DeviceManager; its cached sunrise and sunset strings are shown first, then a status request
 * replaces them and the texts are redrawn. Tapping the schedule item passes the device and two
 * second counts to LightNightVisionScheduleSetActivity, and its result updates the texts and those
 * counts directly. The counts are kept as fields so the editor opens with the last values shown.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleSlices;

import org.json.JSONObject;

public class LightNightVisionScheduleActivity extends BaseActivity2 implements View.OnClickListener{

    /**
     * Set once in onDeviceLoaded; initView, refreshTimeTexts and loadDeviceInfo all read it, so
     * they run only after that.
     */
    protected DeviceItem device;

    private String sunriseTime;
    private String sunsetTime;

    private TextView sunriseText;

    private TextView sunsetText;
    private View sunriseItemView;

    /**
     * Seconds after midnight, derived from HH:MM strings and passed to the editor; 0 when a string
     * is null or empty.
     */
    private int sunsetSeconds;
    private int sunriseSeconds;
    private Dialog loadingDialog = null;

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    private void loadDeviceInfo() {
        // The back key only closes the dialog; the request keeps running, and its callback then
        // skips the dismiss because the dialog isn't showing.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        DeviceRequests.getDeviceStatusList(device.physical_id, new DeviceLoadCallback());
    }

    protected void initView() {
        sunriseItemView = findViewById(R.id.sunrise_schedule_item);
        sunriseText = (TextView) findViewById(R.id.sunrise_time);
        sunsetText = (TextView) findViewById(R.id.sunset_time);

        sunriseItemView.setOnClickListener(this);
    }


    class DeviceLoadCallback implements HttpCallbacks.HttpResultListener{

        @Override
        public void onHttpResult(int error, JSONObject result) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (ResultUtils.isSuccess(error)) {
                try {
                    JSONObject dataObject = result.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(dataObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // The texts are redrawn in finally so that a failed parse still shows the
                    // cached device times.
                    refreshTimeTexts();
                }
            } else {
                showToast(ResultUtils.getErrorMessage(error));
            }
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_light_night_vision_schedule);
        setTitle(R.string.light_night_vision_schedule);

        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {

                @Override
                public void onDeviceLoaded(DeviceItem device) {
                    if (device != null) {
                        // The device is stored before initView so refreshTimeTexts can read it;
                        // cached times are drawn at once, then loadDeviceInfo fetches fresh ones.
                        LightNightVisionScheduleActivity.this.device = device;
                        initView();
                        refreshTimeTexts();
                        loadDeviceInfo();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code isn't checked; 2 from onClick is the only request this screen starts.
        if (resultCode == RESULT_OK && data != null) {
            try {
                // The editor returns its ScheduleData under "result"; a missing or other-typed
                // extra throws and is caught below before any text changes.
                ScheduleData schedule = (ScheduleData) data.getSerializableExtra("result");

                sunriseText.setText(schedule.timeToString(true, false));
                sunsetText.setText(schedule.timeToString(false, false));

                sunsetTime = ScheduleSlices.formatTimeOfDay(schedule.getOffSeconds());
                sunriseTime = ScheduleSlices.formatTimeOfDay(schedule.getOnSeconds());
                if(sunsetTime != null && !sunsetTime.equals("")) {
                    String[] sunriseTimeSplit = sunsetTime.split(":");
                    sunriseSeconds = Integer.valueOf(sunriseTimeSplit[0]) * 3600 + Integer.valueOf(sunriseTimeSplit[1]) * 60;
                }else{
                    sunriseSeconds = 0;
                }
                if(sunriseTime != null && !sunriseTime.equals("")) {
                    String[] sunsetTimeSplit = sunriseTime.split(":");
                    sunsetSeconds = Integer.valueOf(sunsetTimeSplit[0]) * 3600 + Integer.valueOf(sunsetTimeSplit[1]) * 60;
                }else{
                    sunsetSeconds = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sunrise_schedule_item:
                Intent intentSchedule = new Intent(this, LightNightVisionScheduleSetActivity.class);
                // The device goes out under "extra_device_id" and the two counts as ints, which
                // LightNightVisionScheduleSetActivity reads back by the same keys.
                intentSchedule.putExtra("extra_device_id", device);
                intentSchedule.putExtra("sunrise_time", sunsetSeconds);
                intentSchedule.putExtra("sunset_time", sunriseSeconds);
                startActivityForResult(intentSchedule, 2);
                break;
        }
    }

    protected void refreshTimeTexts() {
        sunriseTime = device.sunrise;
        sunsetTime = device.sunset;

        // HH:MM becomes seconds from midnight, e.g. "06:30" gives 6*3600 + 30*60 = 23400; any
        // seconds part is ignored.
        if(sunsetTime != null && !sunsetTime.equals("")) {
            String[] sunriseTimeSplit = sunsetTime.split(":");
            sunriseSeconds = Integer.valueOf(sunriseTimeSplit[0]) * 3600 + Integer.valueOf(sunriseTimeSplit[1]) * 60;
        }else{
            sunriseSeconds = 0;
        }
        if(sunriseTime != null && !sunriseTime.equals("")) {
            String[] sunsetTimeSplit = sunriseTime.split(":");
            sunsetSeconds = Integer.valueOf(sunsetTimeSplit[0]) * 3600 + Integer.valueOf(sunsetTimeSplit[1]) * 60;
        }else{
            sunsetSeconds = 0;
        }

        // A ScheduleData is built only to format the two counts through timeToString for the
        // labels.
        ScheduleData schedule = new ScheduleData();
        schedule.setOffSeconds(sunsetSeconds);
        schedule.setOnSeconds(sunriseSeconds);

        sunsetText.setText(schedule.timeToString(true, false));
        sunriseText.setText(schedule.timeToString(false, false));
    }
}
