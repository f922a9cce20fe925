/*
 * Drives a firmware upgrade screen for a device that must be woken before it will upgrade. On open
 * it shows the device, opens a command channel through DeviceAccSetEngine and starts a heartbeat
 * that sends wake commands. It then asks the server for the newest version and the current upgrade
 * state. Once a reply containing low_power_ipc marks the device awake, the submit button sends the
 * upgrade request. Progress then moves through a download poll, an install poll for device type
 * 36, and a server status poll that ends at status 0; all periodic work shares one Timer, and the
 * upgradeStatus field decides what the button and back key do.
 */
package com.cydedex.ui.devset.devupgrade;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the submit button; initViewsAndEvents registers it, and all
 * setup starts there.
 */
public class UpdateDeviceActivityLowPower extends BaseActivity2 implements View.OnClickListener {
    
    /**
     * Replaced in fetchDeviceVersion by the checkUpgrade entry with the same physical_id, so later
     * reads see the server's notes and canUpgrade flag.
     */
    private DeviceItem deviceItem;
    private ProgressBar loadingBar;
    private SimpleDraweeView deviceImage;
    private TextView deviceNameView;
    
    private TextView currentVersionView;
    private ViewGroup updateLogsLayout;
    private TextView latestVersionView;
    private TextView updateNoteView;
    private TextView updateLogView;
    
    private ViewGroup updatingLayout;
    private CircleProgressView progressView;
    private TextView remainTimeView;
    private TextView updatingWarnView;
    
    private ViewGroup updateResultLayout;
    private TextView updateResultView;
    private LoadingBtn submitButton;
    
    /**
     * Static, so the engine and its listener belong to the class rather than to one screen;
     * setupAccEngine assigns both, and onDestroy destroys the engine and clears both.
     */
    private static DeviceAccSetEngine.ResponseListener engineListener;
    private static DeviceAccSetEngine accSetEngine;
    /**
     * A single Timer runs the heartbeat and every polling task on one background thread, one task
     * at a time; onDestroy cancels it and sets it null, which startDownloadPolling checks.
     */
    private Timer timer = new Timer();
    private TextView batteryTipView;
    /**
     * Taken from the incoming device item and shown as the current version; refreshStatus(0)
     * prints this same value again.
     */
    private String currentVersion = "";
    
    // 升级状态：0 -> 升级成功   1-> 升级中    3 -> 有升级版本
    int upgradeStatus = -1;
    /**
     * Set once any reply containing low_power_ipc arrives and never cleared; until then the submit
     * button only asks the user to wake the device.
     */
    boolean wokenUp = false;
    /**
     * Flipped on each heartbeat tick so that, once the device is awake, the command goes out only
     * on every other tick.
     */
    boolean toggleFlag = false;
    
    /**
     * Each task is kept in a field so it can be cancelled on its own when its stage ends, and
     * again in onDestroy.
     */
    private TimerTask heartbeatTask;
    private TimerTask upgradeCheckTask;
    private TimerTask rebootTask;
    private TimerTask downloadTask;
    
    /**
     * Final stage, started after install reaches 100% (or download, for types without an install
     * poll) or when the first status query already reports 1. It asks the server once per second,
     * after a 1 s delay, until status 0 arrives.
     */
    private void startUpgradePolling() {
        Log.e("aaa", "第七步 查询升级是否完成 开启定时器");
        final DeviceManager deviceManager = DeviceManager.getInstance();
        // Status 3 stops the ring's timer but leaves this task scheduled, so the requests keep
        // going; only the status 0 branch cancels it.
        upgradeCheckTask = new TimerTask() {
            @Override
            public void run() {
                deviceManager.getUpgradeStatus(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeStatusListener() {
                    @Override
                    public void onUpgradeStatus(int statusCode, String paramString, int upgradeStatus, int precentProgress) {
                        Log.e("aaa", "检查升级状态   " + upgradeStatus + "    " + precentProgress);
                        UpdateDeviceActivityLowPower.this.upgradeStatus = upgradeStatus;
                        switch (upgradeStatus) {
                            case 0:// 0 -> 升级成功
                                progressView.stopTimer();
                                // Cancelling from inside the callback stops later runs;
                                // refreshStatus(0) then writes 0 to upgradeStatus, which makes the
                                // button close the screen.
                                upgradeCheckTask.cancel();
                                Log.e("aaa", "升级成功 #############################################################  CCC");
                                refreshStatus(0);
                                break;
                            case 1:// 1-> 升级中
                                updatingLayout.setVisibility(View.VISIBLE);
                                batteryTipView.setVisibility(View.GONE);
                                remainTimeView.setVisibility(View.GONE);
                                // Device type 30 gets its own warning text, here and in
                                // refreshStatus.
                                updatingWarnView.setText(getResources().getString(deviceItem.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                                break;
                            case 3:// 3 -> 有升级版本
                                progressView.stopTimer();
                                break;
                        }
                    }
                });
            }
        };
        // First request after 1000 ms, then one status request every 1000 ms.
        timer.schedule(upgradeCheckTask, 1000, 1000);
    }
    
    /**
     * Called once the download reaches 100%. Only device_type 36 is polled for install progress
     * over the channel; every other type goes straight to the ring timer and the server status
     * poll.
     */
    private void startRebootPolling() {
        Log.e("aaa", "第六步 服务器请求成功后 长连接请求升级进度");
        if (deviceItem.device_type == 36) {
            rebootTask = new TimerTask() {
                @Override
                public void run() {
                    sendCommand(deviceItem,"get_type","upgrade_progress");
                }
            };
            // Starts after 20 ms, then runs every 1020 ms; the listener cancels it when
            // upgrade_progress reaches 100.
            timer.schedule(rebootTask, 20, 1020);
        } else {
            progressView.startTimer();
            startUpgradePolling();
        }
    }
    
    /**
     * The reply both stores upgradeStatus and redraws the screen. Status 1 means an upgrade is
     * already running, so the server poll resumes without a button press. Values other than 0, 1
     * and 3 leave every section hidden.
     */
    private void queryUpgradeStatus(){
        Log.e("aaa", "第二步 获取设备升级状态");
        final DeviceManager deviceManager = DeviceManager.getInstance();
        // On this early return upgradeStatus stays -1, the status 3 layout drawn by
        // fetchDeviceVersion remains, and the button does nothing.
        if(deviceManager == null || deviceItem == null){
            return;
        }
        deviceManager.getUpgradeStatus(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeStatusListener() {
            @Override
            public void onUpgradeStatus(int statusCode, String paramString, int upgradeStatus, int precentProgress) {
                Log.e("aaa", "查询状态   " + upgradeStatus + "    " + precentProgress);
                UpdateDeviceActivityLowPower.this.upgradeStatus = upgradeStatus;
                refreshStatus(upgradeStatus);
                switch (upgradeStatus) {
                    case 0:
                        Log.e("aaa", "升级成功");
                        break;
                    case 1:
                        startUpgradePolling();
                        Log.e("aaa", "正在升级   轮询服务器   ");
                        break;
                    case 3:
                        UpdateDeviceActivityLowPower.this.upgradeStatus = 3;
                        break;
                }
            }
        });
    }
    
    /**
     * Draws the status 3 layout at once from the incoming item, so the notes and button show
     * before any reply arrives.
     */
    private void fetchDeviceVersion() {
        refreshStatus(3);
        Log.e("aaa", "第一步 获取设备升级版本");
        // If the call fails, the list is empty or no physical_id matches, the incoming item stays
        // in use.
        DeviceManager.getInstance().checkUpgrade(deviceItem, false, new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int statusCode, List<DeviceItem> items) {
                if (ResultUtils.isSuccess(statusCode)) {
                    if (!AppUtils.isListEmpty(items)) {
                        for (DeviceItem item : items) {
                            if (item.physical_id.equals(deviceItem.physical_id)) {
                                deviceItem = item;
                                Log.e("aaa", "检查升级的版本  " + deviceItem.device_name);
                                break;
                            }
                        }
                    } else {
                        Log.e("aaa", "检查升级的版本  NULL");
                    }
                }
                // Runs for every status code, so the status query follows the version lookup
                // whether or not the lookup succeeded.
                queryUpgradeStatus();
            }
        });
    }
    
    /**
     * Clears every section that refreshStatus can show, so each state starts from a blank screen;
     * the image, name and current version stay visible.
     */
    private void hideAllViews() {
        loadingBar.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        batteryTipView.setVisibility(View.GONE);
    }
    
    /**
     * Builds a two-key JSON body; for example, get_type with upgrade_progress gives
     * {"physical_id":…,"get_type":"upgrade_progress"}. A JSONException is ignored and the body is
     * still sent, and with no engine nothing is sent. The parameter shadows the field, and every
     * caller here passes the field.
     */
    public void sendCommand(DeviceItem deviceItem,String type,String method) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("physical_id", deviceItem.physical_id);
            jsonObject.put(type, method);
        } catch (JSONException e) {
        }
        if (accSetEngine != null) {
            Log.e("aaa",  "发送   " + jsonObject.toString());
            accSetEngine.sendCommand(jsonObject.toString());
        }
    }
    
    /**
     * Shows the local placeholder first, then loads the remote icon, looked up by device_model
     * when that is non-empty and by the numeric type otherwise.
     */
    protected void loadDeviceImage(SimpleDraweeView imageView, DeviceItem item) {
        imageView.setActualImageResource(R.drawable.dev_icon_ipc);
        if (!AppUtils.isEmptyString(item.device_model)) {
            // 加载设备图标
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.device_model)), imageView);
        } else {
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrlById(item.type())), imageView);
        }
    }
    
    /**
     * Called after the server accepts the upgrade. A null timer means onDestroy has already run,
     * so no task is scheduled.
     */
    public void startDownloadPolling(){
        Log.e("aaa", "第五步 服务器请求成功后 长连接请求下载进度");
        if (timer == null) {
            return;
        }
        downloadTask = new TimerTask() {
            @Override
            public void run() {
                sendCommand(deviceItem,"get_type","upgrade_download_progress");
            }
        };
        // Starts after 10 ms, then runs every 1010 ms; the listener cancels it at 100%.
        timer.schedule(downloadTask, 10, 1010);
    }
    
    /**
     * Opens the command channel for this device's physical_id and routes every reply through one
     * listener. Replies are matched by substring before any parsing, so one reply can enter more
     * than one branch. Any parse error or missing key is swallowed by the catch.
     */
    public void setupAccEngine (){
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        engineListener = new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int i, boolean b, String resp) {
                Log.e("aaa", "接受   " + resp);
                try {
                    if(resp.contains("low_power_ipc")){
                        // Only the first wake is logged; later matching replies set the flag again
                        // with no effect.
                        if(!wokenUp){
                            Log.e("aaa", "唤醒成功 #############################################################  AAA");
                        }
                        wokenUp =  true;
                    }
                    
                    if(resp.contains("upgrade_download_progress")){
                        JSONObject jsonObject = new JSONObject(resp);
                        int downloadProgress = jsonObject.getInt("upgrade_download_progress");
                        // At 100 or more, the download poll stops and the next stage begins. Below
                        // 100, a value such as 42 is shown as the download label, a newline and
                        // 42%, and the ring is set to 42.
                        if(downloadProgress >= 100){
                            progressView.setText(getResources().getString(R.string.txt_firmware_download));
                            // A repeated 100% reply finds downloadTask null, and the exception
                            // thrown here is caught below, so startRebootPolling runs only once.
                            downloadTask.cancel();
                            downloadTask = null;
                            Log.e("aaa", "下载成功 #############################################################  BBB");
                            startRebootPolling();
                            progressView.setProgress(100);
                        }else{
                            progressView.setText(getResources().getString(R.string.txt_firmware_download) + "\n" + downloadProgress + "%");
                            progressView.setProgress(downloadProgress);
                            Log.e("aaa", "下载进度   " + downloadProgress);
                        }
                    }
                    // upgrade_download_progress does not contain this key as a substring, so
                    // download replies skip this branch.
                    if(resp.contains("upgrade_progress")){
                        JSONObject jsonObject = new JSONObject(resp);
                        int rebootProgress = jsonObject.getInt("upgrade_progress");
                        // At 100, the install poll stops, the ring is reset to 0 and its timer
                        // starts while the server poll waits for status 0. A repeated 100% reply
                        // stops at the null rebootTask, as in the download branch.
                        if(rebootProgress >= 100){
                            progressView.setText(getResources().getString(R.string.txt_firmware_reboot));
                            rebootTask.cancel();
                            rebootTask = null;
                            Log.e("aaa", "烧录成功 #############################################################  CCC");
                            progressView.startTimer();
                            startUpgradePolling();
                            progressView.setProgress(0);
                        }else{
                            progressView.setText(getResources().getString(R.string.txt_firmware_updating) + "\n" + rebootProgress + "%");
                            progressView.setProgress(rebootProgress);
                            Log.e("aaa", "reboot进度   " + rebootProgress);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        accSetEngine.setResponseListener(engineListener);
    }
    
    /**
     * The engine is created before the heartbeat so that the heartbeat's first send, 10 ms later,
     * finds an engine to go through.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_device_version);
        setTitle(R.string.title_home_device_list_upgrade);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        currentVersion = deviceItem.version();
        
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        
        deviceImage = (SimpleDraweeView) findViewById(R.id.iv_device_image);
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        currentVersionView = (TextView) findViewById(R.id.tv_device_current_version);
        
        updateLogsLayout = (ViewGroup) findViewById(R.id.ll_update_logs);
        latestVersionView = (TextView) findViewById(R.id.tv_device_latest_version);
        updateNoteView = (TextView) findViewById(R.id.tv_device_update_note);
        updateLogView = (TextView) findViewById(R.id.tv_device_update_log);
        
        updatingLayout = (ViewGroup) findViewById(R.id.ll_updating);
        progressView = (CircleProgressView) findViewById(R.id.pb_updating);
        remainTimeView = (TextView) findViewById(R.id.tv_updating_remain_time);
        updatingWarnView = (TextView) findViewById(R.id.tv_updating_warn);
        
        updateResultLayout = (ViewGroup) findViewById(R.id.ll_update_result);
        updateResultView = (TextView) findViewById(R.id.tv_update_result);
        submitButton = (LoadingBtn) findViewById(R.id.btn_update_submit);
        batteryTipView = (TextView)findViewById(R.id.tips_of_battery_low);
        
        loadDeviceImage(deviceImage, deviceItem);
        deviceNameView.setText(deviceItem.device_name);
        String upgradeVersName = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
        currentVersionView.setText(upgradeVersName);
        // Lets a long update log scroll inside its own TextView.
        updateLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        submitButton.setOnClickListener(this);
        setupAccEngine();
        startHeartbeat();
        fetchDeviceVersion();
    }
    
    /**
     * On success the download poll starts. On failure, upgradeStatus and the screen go back to 3
     * so the button can be pressed again. With no DeviceManager nothing happens, and the screen
     * stays in the upgrading state set by onClick.
     */
    public void sendUpgradeCommand(){
        Log.e("aaa", "第四步 发送到服务器命令");
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.upgradeDevice(deviceItem, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int statusCode) {
                    if (ResultUtils.isSuccess(statusCode)) {
                        Log.e("aaa", "第四步 发送升级指令到服务器完成");
                        startDownloadPolling();
                    } else {
                        UpdateDeviceActivityLowPower.this.upgradeStatus = 3;
                        refreshStatus(3);
                        AppUtil.showShortToastRes(R.string.tip_update_failed);
                    }
                }
            });
        }
    }
    
    /**
     * Status 0 leaves at once with event 310. Status 1 asks first and leaves with event 311 only
     * on the positive button. Any other value, including -1 before the first reply, leaves with
     * event 311. Every exit sets RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if(upgradeStatus == 0){
            EventBus.post(new EventMessage(310, deviceItem));
            setResult(RESULT_OK);
            finish();
        }else if(upgradeStatus == 1){
            // Device type 30 gets a different dialog message.
            DialogUtils.showResDialogNoTitle( this
                    , deviceItem.type() == 30 ? R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog
                    , R.string.cancel
                    , R.string.txt_dev_update_leave
                    , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                    EventBus.post(new EventMessage(311, deviceItem));
                    setResult(RESULT_OK);
                    finish();
                    }
                    }
            });
        }else{
            EventBus.post(new EventMessage(311, deviceItem));
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /**
     * Acts only on the submit button, according to upgradeStatus: 0 closes the screen, 1 shows a
     * toast and 3 starts the upgrade; -1 or any other value does nothing.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_update_submit) {
            if(upgradeStatus == 0){
                finish();
            }else if(upgradeStatus == 1){
                Toast.makeText(UpdateDeviceActivityLowPower.this, getResources().getString(R.string.txt_firmware_updating_now), Toast.LENGTH_SHORT).show();
            }else if(upgradeStatus == 3){
                Log.e("aaa", "第三步 点击查询");
                // The heartbeat keeps sending op_type 5 while the user is asked to wake the
                // device.
                if(!wokenUp){
                    AppUtil.showShortToast(getResources().getString(R.string.txt_firmware_wakeup_device));
                    Log.e("aaa", "正在唤醒   ==================  ");
                    return;
                }
                // The "upgrading" layout is shown before the server replies. If the command fails,
                // the update layout is shown again.
                refreshStatus(1);
                // Set by hand because refreshStatus(1) does not write the field, so a second press
                // now only shows the toast.
                upgradeStatus = 1;
                sendUpgradeCommand();
            }
        }
    }
    
    /**
     * Cancelling the Timer stops every scheduled task. Each task is also cancelled in its own try
     * because any of them may never have been created, leaving its field null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
        try {
            downloadTask.cancel();
            downloadTask = null;
        } catch (Exception e) {
        }
        try {
            rebootTask.cancel();
            rebootTask = null;
        } catch (Exception e) {
        }
        try {
            upgradeCheckTask.cancel();
            upgradeCheckTask = null;
        } catch (Exception e) {
        }
        
        // Destroys the shared static engine and drops both static references, so the next screen
        // starts from a new engine in setupAccEngine.
        if(accSetEngine != null){
            accSetEngine.destroy();
            accSetEngine = null;
        }
        engineListener = null;
    }
    
    /**
     * The toolbar home button goes through onBackPressed, so it gets the same status checks and
     * confirmation dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Ticks come every 1500 ms after a 10 ms start. Before waking, every tick sends op_type 5.
     * After waking, only ticks where toggleFlag turns true send it, so once every 3000 ms.
     */
    public void startHeartbeat(){
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                toggleFlag = !toggleFlag;
                if(wokenUp){// 已经唤醒 发送唤醒
                    if(toggleFlag){
                        Log.e("aaa",  "sendA  ");
                        sendCommand(deviceItem,"op_type","5");
                    }
                }else{// 发送唤醒
                    Log.e("aaa",  "sendB  ");
                    sendCommand(deviceItem,"op_type","5");
                }
            }
        };
        timer.schedule(heartbeatTask, 10, 1500);
    }
    
    /**
     * Resets the screen with hideAllViews, then shows the section for the given status. The
     * parameter shadows the field, and only case 0 writes the field. Any value other than 0, 1 or
     * 3 leaves all sections hidden.
     */
    public void refreshStatus(int upgradeStatus){
        
        hideAllViews();
        Log.e("aaa", "refreshStatus    " + upgradeStatus);
        switch (upgradeStatus){
            case 3://  3 -> 有升级版本
                updateLogsLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                // The button is shown for status 3 but enabled only when the item reports
                // canUpgrade.
                if(!deviceItem.canUpgrade()){
                    submitButton.setEnabled(false);
                }else{
                    submitButton.setEnabled(true);
                }
                // Literal backslash-n pairs in the server notes become real line breaks, so "a\nb"
                // as sent shows as two lines.
                updateLogView.setText(deviceItem.update_description.replace("\\n", "\n"));
                break;
            case 1://  1 ->  正在升级
                progressView.setText(getResources().getString(R.string.txt_firmware_updating_title));
                updatingLayout.setVisibility(View.VISIBLE);
                batteryTipView.setVisibility(View.GONE);
                remainTimeView.setVisibility(View.GONE);
                updatingWarnView.setText(getResources().getString(deviceItem.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
                break;
            case 0://  0 -> 升级成功
                String upgradeVersName = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
                currentVersionView.setText(upgradeVersName);
                updateResultLayout.setVisibility(View.VISIBLE);
                batteryTipView.setVisibility(View.GONE);
                updateResultView.setText(R.string.txt_updated_succ);
                Drawable successDrawable = getResources().getDrawable(R.drawable.device_update_success);
                // setCompoundDrawables uses the drawable's bounds, so they are set to its minimum
                // size first; the drawable sits below the text.
                successDrawable.setBounds(0, 0, successDrawable.getMinimumWidth(), successDrawable.getMinimumHeight());
                updateResultView.setCompoundDrawables(null, null, null, successDrawable);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(R.string.done);
                // Writing the field here lets the button and back key treat the upgrade as
                // finished however status 0 was reached.
                UpdateDeviceActivityLowPower.this.upgradeStatus = 0;
                break;
        }
    }
}
