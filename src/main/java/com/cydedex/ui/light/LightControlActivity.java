/*
 * Drives a four-page light control screen for one device: page 0 is the off state, 1 white light,
 * 2 colour and 3 theme. The device comes from DeviceManager, the pager is built, and a status
 * request then overwrites the device fields and picks the page through updatePage. Tab clicks and
 * colour calls go through sendControlCommand, which on success copies the sent values into the
 * shared device object, saves it through DeviceManager and moves the pager. currentPage and
 * loadingDialog are shared by the loading, command and paging steps, and initViews must run before
 * any command or status callback because they use the pager.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指示灯相关
 */
public class LightControlActivity extends BaseActivity2 implements View.OnClickListener {

    private TextView titleText;//标题
    //视图控件
    private TextView turnOffText;// 指示灯关闭
    private TextView sunLightText;//日光灯
    private TextView colorText;//彩光
    private TextView themeText;//主题
    private FrameLayout container;
    private LazyViewPager viewPager;
    //其他
    private int currentPage = 0;
    private long lastClickTime = 0;//用来控制颜色点击事件，限制频繁发送命令
    /**
     * Shared by the initial load and by each command; a command callback that finds it null does
     * nothing and otherwise nulls it, so when two commands overlap only the first to return
     * updates the device.
     */
    private Dialog loadingDialog;

    /**
     * Shared mutable state: onClick reads it to build commands, while sendControlCommand and
     * DeviceRefreshCallback write into it.
     */
    private DeviceItem device;

    /**
     * 切换视图后，设置环境
     */
    private void setControlsSelected(boolean selected) {
        // applyPage calls this with false to clear every tab before reselecting the one for the
        // page.
        sunLightText.setSelected(selected);
        colorText.setSelected(selected);
        themeText.setSelected(selected);
        turnOffText.setSelected(selected);
    }

    /**
     * turnOffText is left out, so it stays clickable on every page, including page 0 where it is
     * the only way to turn the light back on.
     */
    private void setControlsEnabled(boolean enabled) {
        sunLightText.setEnabled(enabled);
        colorText.setEnabled(enabled);
        themeText.setEnabled(enabled);
    }

    /**
     * Tab and background styling for a page. currentPage records the last page styled, and
     * updatePage and sendControlCommand compare against it.
     */
    private void applyPage(int position) {
        // Title colour, off-tab label and tab selection are reset first, so each case below only
        // sets what differs from these defaults.
        currentPage = position;
        turnOffText.setTextColor(getResources().getColor(R.color.text_color_gray));
        turnOffText.setText(R.string.light_switch_turn_off);
        setControlsSelected(false);
        titleText.setTextColor(getResources().getColor(R.color.black));
        switch (position) {
            case 0:
                // Light off: the colour tabs are disabled and the off tab's label switches to the
                // turn-on string, in white on the gray background.
                setControlsEnabled(false);
                turnOffText.setSelected(true);
                titleText.setTextColor(getResources().getColor(R.color.white));
                container.setBackgroundColor(getResources().getColor(R.color.gray_14));
                turnOffText.setText(R.string.light_switch_turn_on);
                turnOffText.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                setControlsEnabled(true);
                sunLightText.setSelected(true);
                titleText.setTextColor(getResources().getColor(R.color.white));
                container.setBackgroundColor(getResources().getColor(R.color.gray_14));
                break;
            case 2:
                // Pages 2 and 3 use the pink background and keep the black title colour set before
                // the switch.
                setControlsEnabled(true);
                colorText.setSelected(true);
                container.setBackgroundColor(getResources().getColor(R.color.pink_2));
                break;
            case 3:
                setControlsEnabled(true);
                container.setBackgroundColor(getResources().getColor(R.color.pink_2));
                themeText.setSelected(true);
                break;
            // Any other position leaves every tab deselected and the background unchanged.
            default:
                break;
        }
    }

    
    /**
     * 初始化视图控件
     */
    private void initViews() {
        // Runs only after device is set, because updatePage at the end reads it.
        container = (FrameLayout) findViewById(R.id.fl_container);
        turnOffText = (TextView) findViewById(R.id.tv_turn_off);
        sunLightText = (TextView) findViewById(R.id.tv_sun_light);
        colorText = (TextView) findViewById(R.id.tv_color);
        themeText = (TextView) findViewById(R.id.tv_theme);
        turnOffText.setOnClickListener(this);
        sunLightText.setOnClickListener(this);
        colorText.setOnClickListener(this);
        themeText.setOnClickListener(this);

        turnOffText.setTextColor(getResources().getColor(R.color.white));

        viewPager = (LazyViewPager) findViewById(R.id.view_pager);
        viewPager.setTouchable(false);//不能滑动
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Tab and background styling is applied by applyPage, here when the adapter
                // asks for a page's fragment and again after each setCurrentItem.
                applyPage(position);
                switch (position) {
                    case 0:
                        return new SwitchFragment();
                    case 1:
                        return new WhiteLightFragment();
                    case 2:
                        return new ColorFragment();
                    case 3:
                        return new ThemeFragment2();
                    default:
                        break;
                }

                // Fallback for positions outside 0..3; getCount keeps the pager within that range.
                return new ColorFragment();
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        // Shows the page for the cached device state before the status request returns.
        updatePage();
    }

    /**
     * 更新界面显示，不需要动画跳转
     */
    private void updatePage() {
        // Light on with white_switch 1 gives page 1; otherwise a template id above 6 gives theme
        // page 3 and any other id colour page 2. Example: light_switch 1, white_switch 2,
        // color_template_id 7 gives 3; light_switch 2 gives 0 whatever the rest.
        int index;
        //指示灯打开
        if (device.light_switch == 1) {
            //彩光灯
            index = device.white_switch != 1 ? (device.color_template_id > 6 ? 3 : 2) : 1;
        } else {
            index = 0;
        }
        //设置当前Item
        if (index != this.currentPage) {
            // Jumps without animation, then styles; applyPage is called here too so the tabs
            // follow the new page whether or not getItem runs for it.
            viewPager.setCurrentItem(index, false);
            applyPage(index);
        }
    }

    /**
     * 保存自定义颜色
     * @param rgb rgb字符串
     */
    public void saveColorTemplateList(String rgb) {
        // Only key "1" is written, so each save overwrites the previous custom colour while other
        // keys are kept. A malformed stored string throws JSONException, which is printed and
        // leaves the list unchanged.
        try {
            if (device.color_template_list == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            } else {
                JSONObject jsonObject = new JSONObject(device.color_template_list);
                jsonObject.put("1", rgb);
                device.color_template_list = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_control);

        setTitle("");
        titleText = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);
        titleText.setText(R.string.txt_setting_light);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setVisibility(View.VISIBLE);
        Logger.info("getIntentExtraId:" + getIntentExtraId());

        //加载设备初始化状态
        loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
        // The dialog shown above is cancelled by DeviceRefreshCallback once the status request
        // returns.
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem _device) {
                    // With no device there is nothing to control, so the activity closes before
                    // any view is set up.
                    if (_device != null) {
                        Logger.info("getIntentExtraId id :" + _device.physical_id);
                        device = _device;
                        // Views are built only here, after device is set, because initViews ends
                        // in updatePage which reads it.
                        initViews();
                        //重新获取设备状态
                        DeviceRequests.getDeviceStatusList(device.physical_id, new DeviceRefreshCallback());
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 发送颜色相关指令，距上次发送不足500毫秒时忽略
     */
    public void sendColorCommand(String rgb, int colorTemplateId, String breatheSwitch, int colorId, int themeId, int position, OnCommandDoneListener listener) {
        // Example: a send at 1000 ms, a click at 1300 ms is dropped (300 < 500), a click at 1600
        // ms is sent.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        // Updated only when a command is sent, so dropped clicks don't extend the 500 ms window.
        lastClickTime = System.currentTimeMillis();
        Logger.debugTagged("aaa", "rgb:" + rgb + "   color_template_id:" + colorTemplateId + "   breathe_switch:" + breatheSwitch + "   color_id:" + colorId + "   theme_id:" + themeId + "   position:" + position);
        // Light and white switch go as null, so a colour change never toggles the light or white
        // mode.
        sendControlCommand(null, null, breatheSwitch, rgb, colorTemplateId, colorId, themeId, position, listener);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_turn_off:
                //打开指示灯，关闭指示灯
                if (device.light_switch == 1) {
                    // Light on: send off ("2") and move to page 0.
                    sendControlCommand("2", null, null, null, -1, -1, -1, 0, null);
                } else {
                    // Turning on passes position -1, so the callback picks the page from the
                    // stored white and template fields through updatePage.
                    sendControlCommand("1", null, null, null, -1, -1, -1, -1, null);
                }
                break;
            case R.id.tv_sun_light:
                //日光灯
                if (device.light_switch == 1 && device.white_switch != 1) {
                    // Sent only when the light is on and white mode isn't already active, so a
                    // second tap does nothing.
                    sendControlCommand(null, "1", null, null, -1, -1, -1, 1, null);
                }

                break;
            case R.id.tv_color:
                //彩光，允许重复点击
                if (device.light_switch == 1) {
                    // Switches white off ("2") and resends the stored colour with template id 1;
                    // position 2 also makes the callback save the rgb as the custom colour.
                    sendControlCommand(null, "2", null, ColorFragment.getDeviceRgb(device), 1, device.color_id, -1, 2, null);
                }
                break;
            case R.id.tv_theme:
                //主题，允许重复点击
                if (device.light_switch == 1) {
                    // Theme 49 is sent with breathe switch "1" and rgb "0,0,0"; any other theme
                    // sends its own colour. The theme id is also sent as the colour template id.
                    sendControlCommand(null, "2", device.theme_id == 49 ? "1" : null, device.theme_id == 49 ? "0,0,0" : ThemeFragment2.getThemeColor(device.theme_id), device.theme_id, -1, device.theme_id, 3, null);
                }
                break;
        }
    }

    /**
     * Called by sendControlCommand only after a successful command that leaves the pager on its
     * current page.
     */
    public interface OnCommandDoneListener {
        void onDone();
    }

    /** 发送控制指令，不写的参数传 null
     * @param lightSwitch 灯开关
     * @param whiteSwitch 白光开关
     * @param breatheSwitch 呼吸灯
     * @param rgb rgb
     * @param colorTmplateId 预设颜色
     * @param colorId 颜色id
     * @param themeId 主题
     * @param position 被请求成功以后更新UI的位置
     * */
    public void sendControlCommand(String lightSwitch, String whiteSwitch, String breatheSwitch, String rgb, int colorTmplateId, int colorId, int themeId, int position, final OnCommandDoneListener listener) {
        // This new dialog replaces loadingDialog; the callback acts only while the field is
        // non-null and nulls it, so one result is applied once.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int error) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog = null;
                    if (ResultUtils.isSuccess(error)) {
                        if (lightSwitch != null) {
                            // Switch strings are parsed only when sent; the callers shown pass "1"
                            // or "2".
                            device.light_switch = Integer.parseInt(lightSwitch);
                        }
                        if (whiteSwitch != null) {
                            device.white_switch = Integer.parseInt(whiteSwitch);
                        }
                        Logger.info("mColor,breathe_switch=" + breatheSwitch);
                        if (breatheSwitch != null) {
                            device.breathe_switch = Integer.parseInt(breatheSwitch);
                            Logger.info("mColor,breathe_switch parseInt=" + breatheSwitch);
                        }
                        if (rgb != null) {
                            device.rgb = rgb;
                        }
                        // -1 marks an int field as not sent, so the stored value is kept.
                        if (colorTmplateId != -1) {
                            device.color_template_id = colorTmplateId;
                        }
                        if (colorId != -1) {
                            device.color_id = colorId;
                        }
                        if (themeId != -1) {
                            device.theme_id = themeId;
                        }
                        // The colour page's command also stores its rgb as custom colour key "1".
                        if (position == 2) {
                            saveColorTemplateList(rgb);
                        }

                        DeviceManager deviceManager = DeviceManager.getInstance();
                        if (deviceManager != null) {
                            // Persists the updated device through DeviceManager after the fields
                            // are copied in.
                            deviceManager.updateDevice(device, null);
                        }

                        // A new position moves and restyles the pager; otherwise updatePage
                        // re-derives the page from the updated fields and the listener is told.
                        // Example: turning on passes -1, so with white_switch 1 updatePage moves
                        // to page 1.
                        if (position != -1 && position != currentPage) {
                            viewPager.setCurrentItem(position, false);
                            applyPage(position);
                        } else {
                            updatePage();
                            if (listener != null) {
                                listener.onDone();
                            }
                        }
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }
            }
        };
        // The two schedule arguments go as null; the result arrives in the callback above.
        DeviceRequests.setLightColor(device.physical_id, lightSwitch, whiteSwitch, breatheSwitch, rgb, colorTmplateId, 0, null, null, colorId, themeId, callback);
    }

    public DeviceItem getDevice() {
        // Returns the shared object itself, so updates made by sendControlCommand show through it.
        return device;
    }

    /**
     * Handles the status request started after load: on success the first element of "data" is
     * merged into device and the page re-derived; on failure the error is shown and the activity
     * closes. A missing or empty "data" array throws and is only printed, leaving the cached
     * state.
     */
    class DeviceRefreshCallback implements HttpCallbacks.HttpResultListener{

        @Override
        public void onHttpResult(int err, JSONObject jsonObject) {
            try {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                if (ResultUtils.isSuccess(err)) {
                    JSONObject dataObject = jsonObject.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(dataObject);
                    updatePage();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(err));
                    finish();
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
