/*
 * Shows the state of one hub sub-device lamp and lets the user toggle it. On start,
 * initViewsAndEvents binds the views, then loadAccessItems reads the device and access item from
 * the intent extras and asks DeviceRequests for the current switch value. A tap calls switchLamp,
 * which sends a JSON array built by buildSwitchJson through DeviceRequests.setHubDevice. Both
 * replies pass through updateLampState, so lampState, the image and the button change only after
 * the server reports success.
 */
package com.cydedex.ui.sensor.ceilinglamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller page for [CeilingLamp] hub sub-device
 * Allow user to view lamp state and toggle on/off from the app side
 */
public class CeilingLampActivity extends BaseActivity2 {

    /** Two-state enum for the ceiling lamp */
    public enum LampState {
        LAMP_OFF,
        LAMP_ON
    }

    // ---------- device & access item ----------
    private DeviceItem  deviceItem;
    private AccessItem  accessItem;

    // ---------- UI ----------
    private ImageView     lampImage;
    private ImageButton   turnOffButton;
    private LampState     lampState = LampState.LAMP_OFF;

    // ---------- JSON builder ----------
    private String buildSwitchJson(LampState state) {
        // Wraps one object in an array: LAMP_ON gives [{"physical_id":<access
        // id>,"light_switch":1}] and LAMP_OFF uses light_switch 0. If a put throws, the array is
        // never filled and "[]" is returned.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("physical_id",  accessItem.physical_id);
            jsonObject.put("light_switch", state == LampState.LAMP_ON ? 1 : 0);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    private void updateLampState(LampState newState) {
        //updateUI

        lampImage.setImageResource(newState == LampState.LAMP_OFF ? R.drawable.light_switch_off : R.drawable.bg_sunlight);

        // 更新状态
        lampState = newState;
        // The button is selected exactly when the lamp is on. The image uses the off drawable for
        // LAMP_OFF and the sunlight drawable otherwise.
        turnOffButton.setSelected(lampState==LampState.LAMP_ON);
    }

    // ---------- get AccessItem----------
    private void loadAccessItems() {
        // Expects both extras under these keys, since their fields are read at once for the title
        // and the status query.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");
        setTitle(accessItem.device_name);

        // using DeviceRequests.getPassiveAccessList to get device status
        DeviceRequests.getPassiveAccessList(deviceItem.physical_id, deviceItem.type(),
                accessItem.physical_id, accessItem.device_type,
                new ApiCallbacks.ListListener<AccessItem>() {
                    @Override
                    public void onResult(int ret, List<AccessItem> accessItemList) {
                        if (ResultUtils.isSuccess(ret)) {
                            if (accessItemList != null) {
                                for (int i = 0; i < accessItemList.size(); i++) {
                                    // Finds the entry by physical_id and adopts the fresh item, so
                                    // later switch JSON uses its id. A light_switch of 1 maps to
                                    // LAMP_ON and any other value to LAMP_OFF. If nothing matches,
                                    // the initial off state stays.
                                    if (accessItem.physical_id.equals(accessItemList.get(i).physical_id)) {
                                        accessItem = accessItemList.get(i);
                                        // update UI
                                        LampState state = accessItem.light_switch == 1 ? LampState.LAMP_ON : LampState.LAMP_OFF;
                                        updateLampState(state);
                                        break;
                                    }
                                }
                            }
                        } else {
                            AppUtil.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                });
    }

    // ---------- switch request ----------
    private void switchLamp(final LampState targetState) {
        // The target reaches the UI only in the success branch, so after a failure lampState is
        // unchanged and the next tap sends the same target again.
        String json = buildSwitchJson(targetState);
        DeviceRequests.setHubDevice(deviceItem, json, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int ret) {
                if (ResultUtils.isSuccess(ret)) {
                    updateLampState(targetState);
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    // ---------- initialize ----------
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ceiling_lamp);
        setTitle(R.string.txt_ceiling_lamp);
        mToolbar.setBackgroundResource(R.drawable.transparent);

        lampImage     = findViewById(R.id.image);
        turnOffButton = findViewById(R.id.iv_turn_off);

        turnOffButton.setOnClickListener(v -> switchLamp(
                lampState == LampState.LAMP_OFF ? LampState.LAMP_ON : LampState.LAMP_OFF));

        // Runs after the views are bound because its callback calls updateLampState, which uses
        // lampImage and turnOffButton.
        loadAccessItems();
    }
}
