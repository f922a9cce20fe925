/*
 * Night vision setting screen with three mode options. newInstance packs the device id, type and
 * channel id into the arguments, but onCreate reads only the device id. initViews wires the three
 * option views and calls loadDeviceInfo, which fetches the device status; handleDeviceResult
 * parses the first entry into device and highlights the option matching its nightvision value. A
 * tap sends mode 1, 4 or 5 through setNightVision and, on success, stores the mode on device and
 * redraws the options. Writes need a loaded device; until one is loaded, a tap only shows an error
 * toast.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.api.DeviceRequests;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 夜视设置界面
 */
public class NightVisionFragment2 extends BaseFragment implements View.OnClickListener {

    private String deviceId;
    /**
     * Copied from the loaded device's nightvision value in handleDeviceResult.
     */
    private int nightVisionMode = 1;
    /**
     * Null until the status load succeeds; updateNightVision refuses to send while it is null.
     */
    private DeviceItem device;
    /**
     * One dialog field shared by the load and update requests; each request overwrites it, and its
     * callback dismisses whatever the field holds at that moment.
     */
    private Dialog loadingDialog;

    private TextView optionOneView;
    private TextView optionTwoView;
    private TextView optionThreeView;

    private TextView hintView;

    /**
     * 构造函数
     */
    public NightVisionFragment2() {
    }

    /**
     * 获取fragment实例
     *
     * @param deviceId
     *            设备id
     *
     * @return fragment实例
     */
    public static NightVisionFragment2 newInstance(String deviceId, int device_type, int channel_id) {

        final NightVisionFragment2 nightVisionFragment = new NightVisionFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", device_type);
        bundle.putInt("EXTRA_CHANNEL_ID", channel_id);
        nightVisionFragment.setArguments(bundle);

        return nightVisionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getString("extra_device_id");
        // Required so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the host menu item with id 5, if that menu has one, while this screen is
            // shown.
            MenuItem menuItem = menu.findItem(5);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
    }

    private void handleDeviceResult(int result, JSONObject jsonData) {
        // The dialog is dismissed before parsing, so it closes on every outcome.
        loadingDialog.dismiss();
        if (ResultUtils.isSuccess(result)) {
            try {
                JSONArray jsonArray = jsonData.getJSONArray("data");
                // Only the first element of "data" is used; a missing key or an empty array throws
                // JSONException, which is caught, and device keeps its old value.
                device = DeviceItem.createFromJson(jsonArray.getJSONObject(0));
                nightVisionMode = device.nightvision;
                refreshOptionViews();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Covers both a parse exception and a null device from createFromJson.
            if (device == null) {
                AppUtil.showShortToastRes(R.string.errcode_100100107);
            }
        } else {
            AppUtil.showShortToastRes(R.string.errcode_100100107);
        }
    }

    /**
     * 夜视模式的更新
     *
     * @param mode
     */
    public void updateNightVision(final int mode) {
        if (device == null) {
            AppUtil.showShortToastRes(R.string.errcode_100100107);
            return;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceSettingApi.getInstance().setNightVision(device.physical_id, mode, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonData) {
                loadingDialog.dismiss();
                // On failure, no message is shown and the highlighted option stays as it was.
                if (ResultUtils.isSuccess(result)) {
                    // The local value changes only after the server confirms it, and the views are
                    // redrawn from it.
                    device.nightvision = mode;
                    refreshOptionViews();
                }
            }
        });
    }

    /**
     * 获取设备信息
     */
    public void loadDeviceInfo() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceRequests.getDeviceStatusList(deviceId, (result, jsonData) -> handleDeviceResult(result, jsonData));
    }

    /**
     * 刷新view
     */
    public void refreshOptionViews() {
        // Value 1 highlights the first option, 4 the second and 5 the third: accent background
        // with white text on the chosen one, white with black text on the others. Any other value
        // leaves the views unchanged. This needs a non-null device and initialized views.
        switch (device.nightvision) {
            case 1:
                optionOneView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                optionTwoView.setBackgroundColor(Color.WHITE);
                optionThreeView.setBackgroundColor(Color.WHITE);

                optionOneView.setTextColor(Color.WHITE);
                optionTwoView.setTextColor(Color.BLACK);
                optionThreeView.setTextColor(Color.BLACK);

                hintView.setText(R.string.tips_txt_night_vision_lowpower_desc_one);
                break;
            case 4:
                optionOneView.setBackgroundColor(Color.WHITE);
                optionTwoView.setBackgroundColor(getResources().getColor(R.color.color_accent));
                optionThreeView.setBackgroundColor(Color.WHITE);

                optionOneView.setTextColor(Color.BLACK);
                optionTwoView.setTextColor(Color.WHITE);
                optionThreeView.setTextColor(Color.BLACK);

                hintView.setText(R.string.tips_txt_night_vision_lowpower_desc_two);
                break;
            case 5:
                optionOneView.setBackgroundColor(Color.WHITE);
                optionTwoView.setBackgroundColor(Color.WHITE);
                optionThreeView.setBackgroundColor(getResources().getColor(R.color.color_accent));

                optionOneView.setTextColor(Color.BLACK);
                optionTwoView.setTextColor(Color.BLACK);
                optionThreeView.setTextColor(Color.WHITE);

                hintView.setText(R.string.tips_txt_night_vision_lowpower_desc_three);
                break;
            default:
                break;

        }
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_night_vision);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_night_vision_lowpower_setting, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        optionOneView = (TextView) findView(R.id.mTvOne);
        optionTwoView = (TextView) findView(R.id.mTvTwo);
        optionThreeView = (TextView) findView(R.id.mTvThree);
        hintView = (TextView) findView(R.id.tv_hint);

        optionOneView.setOnClickListener(this);
        optionTwoView.setOnClickListener(this);
        optionThreeView.setOnClickListener(this);

        // Loading starts only after the option views are found, so the result callback can color
        // them.
        loadDeviceInfo();
    }

    @Override
    public void onClick(View v) {
        // Maps each option view to the same mode value that refreshOptionViews highlights for it.
        switch (v.getId()) {
            case R.id.mTvOne:
                updateNightVision(1);
                break;
            case R.id.mTvTwo:
                updateNightVision(4);
                break;
            case R.id.mTvThree:
                updateNightVision(5);
                break;
            default:
                break;
        }
    }

}
