/*
 * Lets the user change a light device's color and theme settings on two tabbed pages and sends
 * each change to the server. Start-up loads the device by the intent's id, fills the template
 * table, starts the LAN engine and then fetches the device's status. The tabs are built only after
 * that status reply succeeds, and any failure closes the screen. On Wi-Fi it also checks whether
 * the device answers locally, and that result decides whether a successful command is also sent
 * over the LAN. Commands come in through onOperationRequested, which shares a 500 ms throttle
 * timestamp with sendLightCommand.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentAdapter;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.HashMap;

import org.json.JSONObject;

public class LightOptionActivity extends BaseActivity2 implements DeviceLanSetEngine.LanSetListener, ColorFragment.ColorFragmentListener {

    /**
     * Set once when the device loads. The status reply then overwrites its fields, and
     * sendLightCommand both reads and writes it.
     */
    private DeviceItem deviceItem = null;
    private DeviceLanSetEngine lanSetEngine = null;
    /**
     * Created only when the phone is on Wi-Fi at load time.
     */
    private BluetoothHelper deviceStateQuery = null;
    /**
     * Becomes true only on a successful LAN check with LAN support, and is never reset. After a
     * successful send it turns on the local connect.
     */
    private boolean deviceOnline = false;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private FragmentAdapter pagerAdapter;
    private ColorFragment colorFragment;
    private ThemeFragment themeFragment;
    private Dialog waitDialog;
    /**
     * Shown only for operation type 2. The send callback gives its success or failure toast only
     * while this is non-null, and then clears it.
     */
    private Dialog sendDialog = null;
    /**
     * Milliseconds of the last accepted command. It starts at 0, so the first command always
     * passes the 500 ms check.
     */
    private long lastCommandTime = 0L;
    /**
     * Static, so all instances share it; in this file it is only ever set to false.
     */
    public static boolean sendingCommand = false;
    /**
     * Maps a template id to an "r,g,b" string. sendLightCommand looks it up for any template id
     * above 6.
     */
    public HashMap<Integer, String> colorTemplates = new HashMap<>();

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_option);
        setTitle(R.string.txt_setting_light);
        // Cancelled by DeviceInfoCallback when the status reply arrives, whether or not it
        // succeeded.
        waitDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {

                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        LightOptionActivity.this.deviceItem = deviceItem;
                        initColorTemplates();
                        // The status request is asynchronous. Its callback builds the tabs, so the
                        // fragments are created only after deviceItem holds the server state.
                        DeviceRequests.getDeviceStatusList(LightOptionActivity.this.deviceItem.physical_id, new DeviceInfoCallback());
                        waitDialog.setCanceledOnTouchOutside(false);
                        lanSetEngine = new DeviceLanSetEngine(LightOptionActivity.this.deviceItem.physical_id);
                        lanSetEngine.setLanSetListener(LightOptionActivity.this);
                        queryDeviceState();
                    } else {
                        // An unknown id closes the screen.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Ids 50–56 and 100 have fixed colors; for example, id 53 gives "255,120,0". Any other id
     * above 6 finds nothing here, so the rgb sent is null.
     */
    public void initColorTemplates() {
        colorTemplates.put(50, "255,50,0");
        colorTemplates.put(51, "255,0,7");
        colorTemplates.put(52, "204,30,0");
        colorTemplates.put(53, "255,120,0");
        colorTemplates.put(54, "138,255,0");
        colorTemplates.put(55, "88,0,255");
        colorTemplates.put(56, "200,0,100");
        colorTemplates.put(100, "255,255,255");
    }

    /**
     * Handles the status reply. It closes the wait dialog, merges the first status entry into
     * deviceItem, and only then builds the tabs.
     */
    class DeviceInfoCallback implements HttpCallbacks.HttpResultListener {
        @Override
        public void onHttpResult(int errType, JSONObject obj) {
            try {
                if (waitDialog != null) {
                    waitDialog.cancel();
                }
                if (ResultUtils.isSuccess(errType)) {
                    // Only the first entry of "data" is used. An empty or missing array throws and
                    // closes the screen, so the tabs are never built.
                    JSONObject jsonObject = obj.getJSONArray("data").getJSONObject(0);//first element in list
                    deviceItem.fromJsonObj(jsonObject);//get led status
                    initTabs();
                } else {
                    // A server error shows a toast and closes the screen.
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(errType));
                    LightOptionActivity.this.finish();
                }
            } catch (Exception e) {
                // Any exception, such as a missing or badly formed field, also closes the screen.
                e.printStackTrace();
                LightOptionActivity.this.finish();
            }
        }
    }

    /**
     * Page 0 is colors and page 1 is themes. The fragment array, the title array and the switch in
     * onPageSelected all depend on this same order.
     */
    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        colorFragment = ColorFragment.newInstance();
        themeFragment = ThemeFragment.newInstance();
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                Fragment[] arr = new Fragment[2];
                arr[0] = colorFragment;
                arr[1] = themeFragment;
                return arr;
            }

            @Override
            public CharSequence[] getPageTitles() {
                CharSequence[] arr = new CharSequence[2];
                arr[0] = getResources().getString(R.string.light_colors);
                arr[1] = getResources().getString(R.string.light_themes);
                return arr;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // Each time a page is selected, it is brought back in line with deviceItem. The color page
        // is refreshed, and the theme page selects deviceItem's current template id.
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Logger.info(position + "===============mDeviceItem.color_template_id=" + deviceItem.color_template_id);
                switch (position) {
                    case 0:
                        colorFragment.refreshColors();
                        break;
                    case 1:
                        themeFragment.selectTemplate(deviceItem.color_template_id);
                        break;
                }
            }
        });
    }

    /**
     * 完成并返回结果
     */
    private void finishWithResult() {
        // Returns the intent that started the screen with RESULT_OK. Because back calls this, the
        // caller always gets OK.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * 查询设备状态
     */
    private void queryDeviceState() {
        // Off Wi-Fi there is no LAN check, so deviceOnline stays false and commands go only
        // through the server request.
        if (AppUtils.isConnectedToWifi(this)) {
            deviceStateQuery = new BluetoothHelper();
            deviceStateQuery.checkLanOnline(this.deviceItem.physical_id, new BluetoothHelper.DeviceStateListener() {
                @Override
                public void onDeviceState(int connect_status, boolean lan_support) {
                    if (ResultUtils.isSuccess(connect_status) && lan_support) {
                        deviceOnline = true;
                    }
                }
            });
        }
    }

    /**
     * Results from the LAN engine are ignored.
     */
    @Override
    public void onSetResult(int type, boolean success, String msg) {
    }

    /**
     * Only the persistable-state overload is overridden, with an empty body.
     */
    @Override
    public void onSaveInstanceState(Bundle outState,
                                    PersistableBundle outPersistentState) {
        // 不做任何操作
    }

    /**
     * Type 2 opens the loading dialog only outside the 500 ms window, so a call that will be
     * dropped adds no dialog. Other types send with no dialog and so get no toast. For example,
     * with calls at 0 ms and 300 ms, the second opens no dialog and is dropped by
     * sendLightCommand.
     */
    @Override
    public void onOperationRequested(int operationType) {
        if (operationType == 2) {
            if (System.currentTimeMillis() - lastCommandTime >= 500) {
                sendDialog = DialogUtils.showDefaultLoadingDialog(LightOptionActivity.this);
            }
            sendLightCommand(operationType);
        } else {
            sendLightCommand(operationType);
        }
    }

    /**
     * Builds the light command from deviceItem's current switches and template, sends it, and on
     * success saves deviceItem to DeviceManager.
     */
    public void sendLightCommand(final int operationType) {
        // A call within 500 ms of the last accepted one is dropped silently, and no callback
        // follows.
        if (System.currentTimeMillis() - lastCommandTime < 500) {
            return;
        }
        lastCommandTime = System.currentTimeMillis();
        int whilteSwitch = deviceItem.white_switch;
        int breatheSwitch = deviceItem.breathe_switch;
        int flickerSwitch = deviceItem.light_switch;
        int colorTemplateId = Integer.valueOf(deviceItem.color_template_id);
        String rgb = deviceItem.rgb;
        // A template id above 6 replaces rgb with its entry in colorTemplates and also writes that
        // value into deviceItem.rgb. An id of 6 or below keeps deviceItem's own rgb.
        if (colorTemplateId > 6) {//rgb值
            rgb = colorTemplates.get(colorTemplateId);
            deviceItem.rgb = rgb;
            deviceItem.breathe_switch = breatheSwitch;
            deviceItem.white_switch = whilteSwitch;
            deviceItem.rgb = rgb;
        }
        String lightValue = String.valueOf(flickerSwitch);
        String whiteValue = String.valueOf(whilteSwitch);
        String breatheValue = String.valueOf(breatheSwitch);
        // Type 0 sends only the light switch value: white, breathe and rgb become null and the
        // template id becomes -1.
        if (operationType == 0) {
            whiteValue = breatheValue = null;
            rgb = null;
            colorTemplateId = -1;
        }
        DeviceRequests.setLightColor(deviceItem.physical_id, lightValue, whiteValue, breatheValue, rgb, colorTemplateId, 0, null, null, -1, -1, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int errType) {
                sendingCommand = false;
                // The dialog, the toast and the local connect happen only when a type 2 dialog was
                // open for this request.
                if (sendDialog != null) {
                    sendDialog.cancel();
                    sendDialog = null;
                    if (errType == 0) {
                        if (deviceOnline) {//本地指令下发
                            // The command goes over the LAN only after the server accepted it and
                            // the LAN check had passed.
                            lanSetEngine.connectDevice(deviceItem, deviceItem.upnp_ip, deviceItem.upnp_port);
                        }
                        showToast(getString(R.string.tip_operation_success));
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }
                // On success, deviceItem is saved to the manager even when no dialog was shown.
                // This includes any rgb copied from a template.
                if (errType == 0) {
                    //接口返回后本地更新设备信息
                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is created only after the device loads, so it can still be null here.
        if (lanSetEngine != null) {
            lanSetEngine.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns null until the device callback has run.
     */
    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

}
