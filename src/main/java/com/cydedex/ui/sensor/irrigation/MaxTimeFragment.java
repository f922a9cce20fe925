/*
 * Lets the user pick the maximum watering run time for one accessory in minutes and saves it to
 * the hub in seconds. onCreate loads the stored max_run_time from DeviceManager's hub entry and
 * converts it to whole minutes. initViews shows that value, capped at 240 for display, and seeds a
 * TimeView picker whose selections update both the label and maxRunMinutes. The right toolbar
 * button sends the value; on success it stores the minutes in preferences, writes the seconds into
 * the hub's accessory list, passes the hub to DeviceManager and goes back. The left button only
 * goes back.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.TimeView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxTimeFragment extends TitleBarFragment {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private TextTextItemView maxTimeItem;
    /**
     * After onCreate this holds the stored max_run_time converted from seconds to minutes.
     * After a pick it holds the picked minutes.
     */
    private int maxRunMinutes = 0;
    private TimeView timeView;
    private RelativeLayout timeContainer;

    public static MaxTimeFragment newInstance(DeviceItem item, AccessItem item1)
    {
        MaxTimeFragment fragment = new MaxTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("access_item", item1);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_max_time, null);
    }

    /**
     * The right toolbar button acts as save.
     */
    @Override
    protected void onRightClick()
    {
        // Sent as a one-element array holding physical_id and max_run_time; if building the object
        // throws, an empty array is still sent.
        JSONArray jsonArray = new JSONArray();
        try{
            JSONObject jsonObject =  new JSONObject();
            jsonObject.put("physical_id", accessItem.physical_id);
            // 0 is raised to 1, so at least 60 seconds is sent; 15 minutes, for example, is sent
            // as 900.
            if(this.maxRunMinutes == 0) {
                this.maxRunMinutes = 1;
            }
            jsonObject.put("max_run_time", this.maxRunMinutes * 60);
            jsonArray.put(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }

        DeviceRequests.setDeviceListToHub(this.deviceItem.physical_id,
                this.deviceItem.device_type,
                jsonArray.toString(),
                new HttpCallbacks.HttpResultListener() {
                    public void onHttpResult(int paramAnonymousInt, JSONObject paramAnonymousJSONObject) {
                        // On success the minutes are stored under a key made of
                        // "key_max_water_time" plus the hub and accessory ids, and the list below
                        // receives the same value in seconds.
                        if (ResultUtils.isSuccess(paramAnonymousInt))
                        {
                            // Save max water time
                            PreferenceHelper2.getInstance().putInt("key_max_water_time" +
                                deviceItem.physical_id + accessItem.physical_id,
                                maxRunMinutes);

                            // Update the accessory in the device's list
                            for(int i=0; deviceItem.passive_device!=null&&i<deviceItem.passive_device.size(); i++) {
                                AccessItem accessItemTemp = deviceItem.passive_device.get(i);

                                if(accessItem.physical_id.equals(accessItemTemp.physical_id)) {
                                    deviceItem.passive_device.get(i).max_run_time = maxRunMinutes * 60;
                                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                                }
                            }

                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                            // Goes back only on success; on failure the screen stays open with the
                            // picked value.
                            goBack();
                        }
                        else {
                            AppUtil.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                });

    }

    @Override
    protected void onLeftClick()
    {
        goBack();
    }

    private void showMaxTime(int maxMin)
    {
        maxTimeItem.setValueText(getString(R.string.txt_water_max_time_value, maxMin));
    }

    @Override
    protected void initData(Bundle paramBundle)
    {
        this.setTitle(R.string.txt_water_setting_max_time);
    }

    @Override
    protected void initViews() {
        maxTimeItem = (TextTextItemView) findView(R.id.item_max_time);
        // Placeholder of 0 minutes until showMaxTime runs below.
        maxTimeItem.setValueText(getString(R.string.txt_water_max_time_value, 0));
        timeContainer = (RelativeLayout) findView(R.id.rl_time);

        timeView = new TimeView(getContext(), timeContainer);

        // Show max time
        int maxMin = this.maxRunMinutes;
        // Caps only what is shown and preselected, at 240 minutes. maxRunMinutes keeps its value
        // until a pick, so saving without picking sends that value uncapped.
        if(maxMin > 60 * 4) {
            maxMin = 60 * 4;
        }
        this.showMaxTime(maxMin);
        // The picker starts at 1 when nothing is stored, matching the floor that onRightClick
        // applies on save.
        timeView.setDefaultValue(maxMin == 0 ? 1 : maxMin);

        timeView.setOnMinSelectListener(new TimeView.OnMinSelectListener() {
            @Override
            public void onMinSelect(int min) {
                showMaxTime(min);
                // Stored as picked; onRightClick converts it to seconds.
                maxRunMinutes = min;
            }
        });


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Uses DeviceManager's entry for this hub, when present, in place of the argument copy.
        // The later updateDevice call on save passes that entry.
        DeviceItem managedItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
        if(managedItem != null) {
            deviceItem = managedItem;
        }
        accessItem = (AccessItem) serializeFromArguments("access_item");

        DeviceManager deviceManager = DeviceManager.getInstance();
        // The same hub id is looked up again.
        DeviceItem hubDeviceItem = deviceManager.getDevice(deviceItem.physical_id);

        if(hubDeviceItem != null) {
            for(int i=0; hubDeviceItem.passive_device!=null&&i<hubDeviceItem.passive_device.size(); i++) {
                AccessItem accessItemTemp = deviceItem.passive_device.get(i);

                if(this.accessItem.physical_id.equals(accessItemTemp.physical_id)) {
                    // Integer division drops the leftover seconds, so 150 becomes 2 minutes and
                    // anything under 60 becomes 0, which the screen shows as 0 and the picker
                    // starts at 1.
                    this.maxRunMinutes = accessItemTemp.max_run_time / 60;
                }
            }
        }

        setHasOptionsMenu(true);
    }
}
