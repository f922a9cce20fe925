/*
 * Hosts a camera's play screen and swaps the fragment it shows by an integer play type. Type 1
 * opens local-record playback, 2 cloud playback, 3 and 4 the CloudLeadOpenFragment or
 * CloudReopenFragment page, 5 alarm-clip playback, and 0 or any other value live view.
 * initViewsAndEvents reads the channel, back behaviour and requested type from the intent. It then
 * either calls switchPlayType at once or, for an old-platform device whose server is not
 * connected, waits behind a loading dialog until ServerConnectionObserver or the polling handler
 * makes that call. The shared fields playType, channelIndex and selectedDevice decide the toolbar
 * title and subtitle, which menu items are visible, and whether Back returns to live view or
 * closes the screen. Device-change callbacks and event-bus messages update the held device copies,
 * and onDestroy removes the listeners and pending handler messages.
 */
package com.cydedex.ui.media;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;
import com.cydedex.ui.cloud.CloudReopenFragment;
import com.cydedex.ui.devset.BabyMonitorSettingFragment;
import com.cydedex.ui.devset.CameraSettingFragment;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.NvrChannelSettingsFragment;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.play.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LivePlayFragment} 直播播放
 * {@link PlaybackFragment2} 录像播放
 */
public class CameraPlayActivity extends BaseMediaActivity {
    /**
     * Current mode, set by switchPlayType before any fragment is built; setToolbarTitle,
     * onPrepareOptionsMenu and onBackPressed all branch on it. Type 5 has no subtitle or menu
     * case, so those keep whatever state they already had.
     */
    protected int playType = 0;
    /**
     * Last play fragment built or adopted by switchPlayType; a tap on the custom title forwards to
     * its toggleGridVisibility. While a cloud page is shown it can still point at the fragment
     * shown before.
     */
    private BasePlayFragment playFragment;
    /**
     * 如果设备组,点击通道的 index
     */
    protected int channelIndex = 0;
    /**
     * Created only when an old-platform device starts without a connected server; it also carries
     * the requested play type that the polling handler reads.
     */
    private ServerConnectionObserver serverObserver;
    /**
     * Non-cancelable loading dialog shown only while waiting for that server connection; it is
     * null on every other path, hence the null checks before dismiss.
     */
    private Dialog progressDialog;

    /**
     * Group member at channelIndex. It stays null for non-group devices or when the intent's
     * channel is out of range, and for a group canPlayback and canUseLocalPlayback then return
     * false.
     */
    private DeviceItem selectedDevice;
    /**
     * Read from the intent only for play type 5 and handed to the alarm playback fragment; null
     * otherwise.
     */
    private AlarmItem alarmItem;

    /**
     * Page shown for types 3 and 4, and by the cloud-status check on type 2.
     */
    private Fragment cloudFragment;

    /**
     * When true, Back in portrait from a non-live fragment goes to live view instead of closing.
     * The intent may set it, and opening directly with a non-zero type clears it.
     */
    private boolean backToLive = true;
    /**
     * Taken from the intent and forwarded to the cloud playback fragment as extra_jump_from_main.
     */
    private int fromMainType = 0;

    /**
     * 检查设备是否由于云未开通而不能进行 云的 live和 playback
     */
    private boolean checkDeviceCloudStatus(final DeviceItem item) {
        // Asynchronous query of the cloud record for this physical id. The returned boolean is
        // what queryCloudDevices reports, not the device status, and switchPlayType does not use
        // it.
        boolean result = CloudUrlBuilder.queryCloudDevices(item.physical_id, new CloudUrlBuilder.CloudDeviceCallback() {
            @Override
            public void onResult(int result, List<CloudDeviceItem> cloudDeviceItems, String des) {
                // Only the first cloud record is checked; a null or empty list leaves the current
                // page in place.
                if (cloudDeviceItems != null && cloudDeviceItems.size() > 0) {
                    CloudDeviceItem temp = cloudDeviceItems.get(0);
                    // Status 2 or 7 moves from the lead-open page to the reopen page by switching
                    // to type 4.
                    if (temp.status == 2 || temp.status == 7) {
                        // Posted with runOnUiThread so the fragment switch runs on the main thread
                        // whatever thread delivers the result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchPlayType(4);
                            }
                        });
                    }
                }
            }
        });
        return result;
    }

    /**
     * Decides whether the cloud menu item shows on type 1. A device qualifies when capability 2 is
     * valid and support_cvr is positive, and it must then be owned or hold the pb permission. For
     * a group the selected member is tested. For an NVR the first qualifying child found in
     * DeviceManager returns true at once without the ownership check; otherwise the NVR itself is
     * tested. Example: children A with support_cvr 0 and B with capability 2 and support_cvr 1
     * give true.
     */
    private boolean canPlayback() {
        DeviceItem device;
        if (mDeviceItem.isGroup()) { // 如果设备是设备组
            device = selectedDevice;
        } else if (mDeviceItem.isNvr()) { // 如果设备是NVR
            boolean visible = false;
            ArrayList<AccessItem> accessItems = mDeviceItem.passive_device;
            if (accessItems != null) {
                for (AccessItem item : accessItems) {
                    DeviceItem child = DeviceManager.getInstance().getDevice(item.physical_id);
                    if (child != null && child.isFuncCapacityValid(2) && child.support_cvr > 0) {
                        visible = true;
                        break;
                    }
                }
            }
            if (visible) {
                return true;
            }
            device = mDeviceItem;
        } else { // 普通设备
            device = mDeviceItem;
        }
        if (device != null && device.isFuncCapacityValid(2) && device.support_cvr > 0) {
            if (device.isOwned())
                return true;
            else
                return device.hasPermission("pb");
        }
        return false;
    }

    /**
     * 是否可以使用 手机 本地录像 回放
     */
    private boolean canUseLocalPlayback() {
        // Decides whether the local-playback menu item shows on types 2 to 4. Groups test the
        // selected member, false when there is none, and types 3 and 8 are always refused. Any
        // other device passes outright for types 1 and 2, and otherwise passes when hub_type is 1
        // or extension flag 17 is valid.
        Logger.logLocation();
        DeviceItem device;
        if (mDeviceItem.isGroup()) { // 如果设备是设备组
            device = selectedDevice;
        } else if (mDeviceItem.type() == 3 || mDeviceItem.type() == 8) {
            return false;
        } else { // 普通设备
            device = mDeviceItem;
        }
        if (device != null) {
            int type = device.type();
            if (type != 1 && type != 2) {
                if (device.hub_type == 1) {
                    return true;
                }
                return device.isExtendValid(17, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the toolbar title for the current device and channel. Groups, NVRs, and type-30 devices
     * with several channels or passive devices get the tappable title with a subtitle; the rest
     * get the plain toolbar title.
     */
    private void refreshTitle() {
        // A one-element array so the NVR query callback can write the name it resolves.
        final String[] title = {""};
        if (mDeviceItem.isGroup()) { // 如果设备是设备组。群组设备的 副标题是通道名字
            if (selectedDevice != null) {
                title[0] = selectedDevice.device_name;
            } else {
                title[0] = mDeviceItem.device_name;
            }
            setToolbarTitle(title[0], true);
        } else if (mDeviceItem.isNvr()) { // 如果设备是 NVR
            // Fetched here as well in case the field is still null when this runs.
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                List<String> deviceIds = null;
                // Collects the NVR's passive device ids. With an empty list deviceIds stays null,
                // and the title falls back to an empty name formatted with the channel index.
                for (int i = 0; i < mDeviceItem.passive_device.size(); i++) {
                    AccessItem item = this.mDeviceItem.passive_device.get(i);
                    if (deviceIds == null) {
                        deviceIds = new ArrayList<>();
                    }
                    deviceIds.add(item.physical_id);
                }

                final List<String> finalDeviceIds = deviceIds;
                final DeviceManager finalDeviceManager = deviceManager;
                if (finalDeviceManager == null || finalDeviceIds == null) {
                    setToolbarTitle(formatChannelName(title[0], channelIndex), true);
                } else {
                    // The title is set only when this asynchronous callback arrives. A passive
                    // entry whose channel_id equals channelIndex supplies the physical id, and the
                    // matching returned device supplies the name. Example: channelIndex 2 and
                    // entry {channel_id 2, id X}, with X named Porch, gives
                    // formatChannelName("Porch", 2). With no match the name stays empty, and if
                    // several entries share the channel the last match wins because the outer loop
                    // does not stop.
                    finalDeviceManager.queryDevices(finalDeviceIds, new DeviceManager.DeviceListCallback2() {
                        @Override
                        public void onResult(List<DeviceItem> data) {
                            for (AccessItem element : mDeviceItem.passive_device) {

                                if (element.channel_id == channelIndex) {
                                    // 当前通道对应设备的名称
                                    for (int i = 0; data != null && i < data.size(); i++) {
                                        DeviceItem nvrDeviceItem = data.get(i);
                                        if (null != nvrDeviceItem && nvrDeviceItem.physical_id.equals(element.physical_id)) {
                                            title[0] = nvrDeviceItem.device_name;
                                            break;
                                        }
                                    }
                                }
                            }
                            setToolbarTitle(formatChannelName(title[0], channelIndex), true);
                        }
                    });
                }
            }
        } else if (mDeviceItem.type() == 30) {
            // With channel_id -1 an empty name is formatted with channelIndex, tappable only when
            // channelCount exceeds 1. Otherwise the passive entry on channelIndex supplies the
            // name, tappable when there is more than one entry. With no passive list the plain
            // real_name is shown, and if no entry matches the title is left unchanged.
            if (mDeviceItem.channel_id == -1) {
                setToolbarTitle(formatChannelName(title[0], channelIndex), mDeviceItem.channelCount() <= 1 ? false : true);
            } else {
                if (mDeviceItem.passive_device != null) {
                    for (int i = 0; i < mDeviceItem.passive_device.size(); i++) {
                        AccessItem deviceItem = mDeviceItem.passive_device.get(i);
                        if (deviceItem.channel_id == channelIndex) {
                            setToolbarTitle(deviceItem.device_name, mDeviceItem.passive_device.size() <= 1 ? false : true);
                            break;
                        }
                    }
                } else {
                    setToolbarTitle(mDeviceItem.real_name, false);
                }
            }
        } else {
            // Single devices use getDeviceName with the plain title and toolbar subtitle.
            setToolbarTitle(mDeviceItem.getDeviceName(), false);
        }
    }

    /**
     * Kept so the device-change listener registered in initViewsAndEvents can be removed in
     * onDestroy.
     */
    private DeviceManager deviceManager;

    /**
     * With showSub true, the custom toolbar container is used, with a down arrow and a tap that
     * toggles the play fragment's channel grid. With false, the toolbar's own title and subtitle
     * are used. In both cases the subtitle follows playType: 0 live, 1 sdcard, 2 to 4 cloud, and
     * any other value leaves it as it was.
     */
    private void setToolbarTitle(String title, boolean showSub) {
        if (showSub) {
            setTitle("");
            View titleContainer = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            titleContainer.setVisibility(View.VISIBLE);

            // Replaces the listener from any earlier call, so repeated refreshes keep a single tap
            // handler. playFragment is read at tap time, not when the listener is set.
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playFragment != null) {
                        playFragment.toggleGridVisibility();
                    }
                }
            });

            TextView tv_title = (TextView) titleContainer.findViewById(R.id.common_toolbar_title);
            // setCompoundDrawables draws nothing without explicit bounds, so the arrow is first
            // sized to its minimum width and height.
            Drawable d = getResources().getDrawable(R.drawable.icon_angle_down);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            tv_title.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            tv_title.setCompoundDrawables(null, null, d, null);
            tv_title.setText(title);

            TextView subTitle = (TextView) titleContainer.findViewById(R.id.common_toolbar_sub_title);

            final int playType = this.playType;
            switch (playType) {
                case 0:
                    subTitle.setText(R.string.txt_play_live);
                    break;
                case 1:
                    subTitle.setText(R.string.txt_play_sdcard);
                    break;
                case 2:
                    subTitle.setText(R.string.txt_play_cloud);
                    break;
                case 4:
                    subTitle.setText(R.string.txt_play_cloud);
                    break;
                case 3:
                    subTitle.setText(R.string.txt_play_cloud);
                    break;
            }
        } else {
            setTitle(title);
            if (mToolbar != null) {
                mToolbar.setSubtitleTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));

                final int playType = this.playType;
                switch (playType) {
                    case 0:
                        mToolbar.setSubtitle(R.string.txt_play_live);
                        break;
                    case 1:
                        mToolbar.setSubtitle(R.string.txt_play_sdcard);
                        break;
                    case 2:
                        mToolbar.setSubtitle(R.string.txt_play_cloud);
                        break;
                    case 4:
                        mToolbar.setSubtitle(R.string.txt_play_cloud);
                        break;
                    case 3:
                        mToolbar.setSubtitle(R.string.txt_play_cloud);
                        break;
                }
            }
        }
    }


    /**
     * Request codes matched in onRequestPermissionsResult; each one also selects the prompt text
     * in showPermissionDialog.
     */
    final int REQUEST_VIDEO_PERMISSION = 246;
    final int REQUEST_MEDIA_PERMISSION = 248;

    /**
     * Asks for READ_MEDIA_VIDEO only when it is not yet granted; the answer arrives in
     * onRequestPermissionsResult with REQUEST_VIDEO_PERMISSION. mContext must be an Activity for
     * the casts to succeed.
     */
    public void requestVideoPermission() {
        // 没有权限时申请
        if (ContextCompat.checkSelfPermission((Activity) mContext, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, REQUEST_VIDEO_PERMISSION);
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // A play_type of 3 in the intent forces the plain container whatever the device. Otherwise
        // the doorbell layout is used for type 6 without a wide screen, or for type 3 or 8 without
        // a wide doorbell screen; && binds tighter than ||, so these are two independent
        // alternatives.
        if (getIntent().getIntExtra("play_type", 0) == 3) {
            setContentView(R.layout.activity_container);
        } else if (mDeviceItem.type() == 6 && !mDeviceItem.isWideScreen() || ((mDeviceItem.type() == 3 || mDeviceItem.type() == 8) && !mDeviceItem.isDoorbellWideScreen())) {
            setContentView(R.layout.activity_container_dbell_10);

            mToolbar.setBackgroundResource(R.drawable.gradient);
        } else {
            setContentView(R.layout.activity_container);
        }

        deviceManager = DeviceManager.getInstance();

        if (deviceManager != null) {
            // Registered here and removed in onDestroy; it keeps selectedDevice current when a
            // group member changes.
            deviceManager.addDeviceChangeListener(deviceListener);
        }

        // 接收从Media页面过来的 Intent 里面的附加信息
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is read only when present, so otherwise the defaults apply: channel 0,
            // backToLive true and fromMainType 0.
            if (intent.hasExtra("device_channel")) {
                channelIndex = intent.getIntExtra("device_channel", 0);
            }

            if (intent.hasExtra("extra_back_to_live")) {
                backToLive = intent.getBooleanExtra("extra_back_to_live", backToLive);
            }

            if (intent.hasExtra("extra_jump_from_main")) {
                fromMainType = intent.getIntExtra("extra_jump_from_main", 0);

                Logger.debugTagged("op_report", "iFromMain:" + fromMainType);
            }

        }

        // selectedDevice is set only when channelIndex falls inside the group's device list; with
        // 3 members and channel 3 it stays null.
        if (mDeviceItem.isGroup()) {
            if (mDeviceItem.devices != null && mDeviceItem.devices.size() > channelIndex) {
                selectedDevice = mDeviceItem.devices.get(channelIndex);
            }
        }

        // Runs before any switch, so the subtitle here reflects the field playType, which is still
        // its initial 0.
        refreshTitle();

        // Local copy of the requested type; the field itself is set only by switchPlayType.
        int playType = 0;
        if (getIntent() != null && getIntent().hasExtra("play_type"))
            playType = getIntent().getIntExtra("play_type", 0);

        // The alarm item is read only for type 5, and only when the extra exists.
        if (playType == 5 && getIntent() != null && getIntent().hasExtra("extra_play_alert_item")) {
            alarmItem = (AlarmItem) getIntent().getSerializableExtra("extra_play_alert_item");
        }

        setPortraitLayout(AppUtil.isPortrait());

        // Old-platform devices must have the server engine connected before playing. When it is
        // not connected, a new ServerConnectionObserver holds the requested type and opens it on
        // success. If connect itself returns false, the dialog is dismissed and the screen closes.
        if (mDeviceItem != null && !mDeviceItem.isNewPlatformDevice() && (OldPlatformServerEngine.getInstance() == null || !OldPlatformServerEngine.getInstance().isConnected())) {
            progressDialog = DialogUtils.showLoadingDialogCancelable(this, false);
            progressDialog.setCancelable(false);

            serverObserver = new ServerConnectionObserver(playType);
            if (OldPlatformServerEngine.getInstance() != null)
                OldPlatformServerEngine.getInstance().addObserver(serverObserver);

            if (!OldPlatformBridge.connect(new OldPlatformBridge.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (!ResultUtils.isSuccess(result)) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    } else {
                        // On success, message 1 is also posted after 1000 ms; the handler then
                        // switches to the requested type on its own.
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            })) {
                progressDialog.dismiss();
                finish();
            }
        } else {
            // Only this direct path clears backToLive for a non-zero type, so Back then closes the
            // screen; the delayed path keeps the intent's value.
            if (playType != 0) {
                backToLive = false;
            }
            switchPlayType(playType);
        }
    }

    /**
     * Stores the channel for every device kind. Only groups (index in range and a different member
     * object), NVRs, and type-30 devices with channel_id -1 then refresh the title and menu.
     * Example: for a group of 4, index 4 is stored but selectedDevice stays as it was.
     */
    public void onChannelSelected(int channelIndex) {
        if (this.channelIndex != channelIndex) {
            this.channelIndex = channelIndex;
        }

        if (mDeviceItem.isGroup()) {
            if (channelIndex >= 0 && channelIndex < mDeviceItem.channelCount()) {
                final DeviceItem temp = mDeviceItem.getDevice(channelIndex);
                // Compared by reference, so selecting the same member object again skips the
                // refresh.
                if (temp != null && selectedDevice != temp) {
                    selectedDevice = temp;
                    refreshTitle();
                    supportInvalidateOptionsMenu();// 刷新选项菜单
                }
            }
        } else if (mDeviceItem.isNvr()) {
            refreshTitle();
            supportInvalidateOptionsMenu();// 刷新选项菜单
        } else if (mDeviceItem.type() == 30 && mDeviceItem.channel_id == -1) {
            refreshTitle();
            supportInvalidateOptionsMenu();// 刷新选项菜单
        }
    }
    /**
     * Shows a confirm prompt whose text depends on requestCode. Allow with deniedNoTip true asks
     * the system again. With false it opens the application-details page in system settings for
     * the package named in the URI, where the permission can be granted by hand. Declining only
     * logs.
     */
    public void showPermissionDialog(boolean deniedNoTip, int requestCode) {
        DialogUtils.showConfirmTextDialog(this, requestCode == REQUEST_VIDEO_PERMISSION ? "Allow Vidora Home to store videos on this device?" : "Allow Vidora Home to store images on this device?", "Don't allow", "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Log.e("aaa","同意   "+deniedNoTip);
                    if (deniedNoTip) {
                        requestVideoPermission();
                    } else {
                        //跳转到应用界面，查看权限详情

                        Uri packageUri = Uri.parse("package:" + "com.vidorahome");

                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        startActivity(localIntent);
                    }
                } else {
                    Log.e("aaa","拒绝   "+deniedNoTip);
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // In landscape the base class handles Back unchanged.
        if (!AppUtil.isPortrait()) { // 如果当前在横屏播放
            super.onBackPressed();
        } else {
            Fragment temp = getFragment();
            // Return to live applies only in portrait, when backToLive is set and the shown
            // fragment is none of the three live fragments. Cloud pages (types 3 and 4) close the
            // screen instead, and any other type switches to type 0. A null fragment closes the
            // screen.
            if (backToLive && temp != null && !(temp instanceof LivePlayFragment) && !(temp instanceof CameraPlayFragment) && !(temp instanceof CameraLiveCruiseFragment)) {
                if (playType == 3 || playType == 4) {
                    finish();
                } else {
                    switchPlayType(0);
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait change the layout; other orientation values are ignored.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: // 横
                setPortraitLayout(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT: // 竖
                setPortraitLayout(true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item is inflated here; onPrepareOptionsMenu then decides which ones are visible.
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so the handler cannot call switchPlayType after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // The server engine outlives this screen, so its observer goes with the screen.
        if (serverObserver != null && OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().removeObserver(serverObserver);
        }

        if (deviceManager != null) {
            deviceManager.removeDeviceChangeListener(deviceListener);
        }
    }

    /**
     * 设备在设备群组中，如果名称被修改，刷新下 标题
     */
    private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {
        // Acts only for a group with a selected member. A change whose physical id matches that
        // member, ignoring case, replaces both the group entry at channelIndex and selectedDevice
        // with the new item.
        @Override
        public void onDeviceChanged(String physicalId, int status, DeviceItem item) {
            if (!mDeviceItem.isGroup() || TextUtils.isEmpty(physicalId) || selectedDevice == null) {
                return;
            }
            if (physicalId.equalsIgnoreCase(selectedDevice.physical_id)) {
                mDeviceItem.setDevice(channelIndex, item);
                selectedDevice = item;
            }
        }
    };

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        // Event 8 with a DeviceItem payload replaces whichever copy matches: the device itself, a
        // group member, or, for type 30, the real_name from a matching passive device. Other
        // payloads are ignored. Event 401 carries the new channel index in arg1.
        if (eventMessage.what == 8 && eventMessage.obj instanceof DeviceItem) {
            DeviceItem item = (DeviceItem) eventMessage.obj;
            if (mDeviceItem.physical_id.equals(item.physical_id)) { // 修改自身device信息
                this.mDeviceItem = (DeviceItem) eventMessage.obj;
            } else if (mDeviceItem.isGroup()) { // 如果设备组
                // Only the first member with the same id is replaced.
                for (int i = 0; i < mDeviceItem.devices.size(); i++) {
                    DeviceItem tDevice = mDeviceItem.devices.get(i);
                    if (tDevice.physical_id.equals(item.physical_id)) {
                        mDeviceItem.devices.set(i, item);
                        break;
                    }
                }
            } else if (!AppUtils.isListEmpty(mDeviceItem.passive_device)) {
                for (int i = 0; i < mDeviceItem.passive_device.size(); i++) {
                    AccessItem accessItem = mDeviceItem.passive_device.get(i);
                    if (accessItem.physical_id.equals(item.physical_id)) {
                        // For passive devices only type 30 copies anything, the new name into
                        // real_name; other types just stop at the match.
                        if (mDeviceItem.type() == 30) {
                            mDeviceItem.real_name = item.device_name;
                        }
                        break;
                    }
                }
            }
            // Title and menu refresh for any DeviceItem payload on event 8, even when no held copy
            // matched.
            refreshTitle();
            supportInvalidateOptionsMenu();// 刷新选项菜单
        } else if (eventMessage.what == 401) {
            // Unlike onChannelSelected, this path neither updates selectedDevice nor refreshes the
            // menu.
            channelIndex = eventMessage.arg1;
            refreshTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button behaves exactly as Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_menu_setting:
                Intent intent = new Intent(mContext, StandardActivity2.class);
                // Owned devices open a settings fragment chosen by device kind. Groups, NVRs with
                // passive devices and type 30 get channel settings with the whole item and the
                // current channel; the other kinds pass only the physical id. Devices that are not
                // owned open SharedDeviceFragment with the whole item.
                if (mDeviceItem.isOwned()) { // 如果设备属于自己
                    if (mDeviceItem.isGroup() || mDeviceItem.isNvr() && !AppUtils.isListEmpty(mDeviceItem.passive_device) || mDeviceItem.type() == 30) {
                        intent.putExtra("extra_fragment", NvrChannelSettingsFragment.class);
                        intent.putExtra("device_item", mDeviceItem);
                        intent.putExtra("extra_selected_channel", channelIndex);
                    } else if (mDeviceItem.isLowpowerDevice()) {
                        intent.putExtra("extra_fragment", CameraSettingFragment.class);
                        intent.putExtra("extra_physical_id", mDeviceItem.physical_id);
                    } else if (mDeviceItem.type() == 38) {
                        intent.putExtra("extra_fragment", BabyMonitorSettingFragment.class);
                        intent.putExtra("extra_physical_id", mDeviceItem.physical_id);
                    } else {
                        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                        intent.putExtra("extra_physical_id", mDeviceItem.physical_id);
                    }
                } else {
                    intent.putExtra("extra_fragment", SharedDeviceFragment.class);
                    intent.putExtra("device_item", mDeviceItem);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            case R.id.menu_item_play_cloud:
                // Choosing the type already shown is ignored, so the current fragment is not
                // rebuilt.
                if (playType != 2) {
                    switchPlayType(2);
                }
                return true;
            case R.id.menu_item_play_local:
                if (playType != 1) {
                    switchPlayType(1);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item_sd_card = menu.findItem(R.id.menu_item_play_local);
        MenuItem item_cloud = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem item_setting = menu.findItem(R.id.item_menu_setting);

        // Settings shows only on live view. The cloud item shows only on type 1 when canPlayback
        // allows it, and the local item only on types 2 to 4 when canUseLocalPlayback allows it.
        // Type 5 and other values keep the visibility set at inflation.
        // supportInvalidateOptionsMenu calls elsewhere make this run again.
        switch (playType) {
            case 0:
                item_setting.setVisible(true);
                item_sd_card.setVisible(false);
                item_cloud.setVisible(false);
                break;
            case 1:
                item_setting.setVisible(false);
                item_sd_card.setVisible(false);
                item_cloud.setVisible(canPlayback());
                break;
            case 2:
                item_setting.setVisible(false);
                item_sd_card.setVisible(canUseLocalPlayback());
                item_cloud.setVisible(false);
                break;
            case 3:
                item_setting.setVisible(false);
                item_sd_card.setVisible(canUseLocalPlayback());
                item_cloud.setVisible(false);
                break;
            case 4:
                item_setting.setVisible(false);
                item_sd_card.setVisible(canUseLocalPlayback());
                item_cloud.setVisible(false);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时结果为空
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is checked. A denial while shouldShowRequestPermissionRationale
        // returns false means the system will not prompt again, so the dialog opens with
        // deniedNoTip false, which leads to the settings page.
        switch (requestCode) {
            case REQUEST_VIDEO_PERMISSION: { // 权限
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {

                        showPermissionDialog(false,REQUEST_VIDEO_PERMISSION);
                    }
                }
                break;
            }
            case REQUEST_MEDIA_PERMISSION: { // 权限
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO)) {

                        showPermissionDialog(false,REQUEST_MEDIA_PERMISSION);
                    }
                }
                break;
            }
        }
    }

    /**
     * playType is set before anything is built, so title and menu code already see the new value
     * while an asynchronous query is pending. Types 1, 3, 4 and 5, the unchecked type-2 path and
     * the in-screen live path build synchronously and reach the common show step; values outside 1
     * to 5 are treated as live.
     */
    public void switchPlayType(final int playType) {
        Logger.info("playType = " + playType + " -- mCurrentSelectedIndex = " + channelIndex);
        // Kept so the type-36 setting query can restore it when local playback is refused.
        final int previousPlayType = this.playType;
        this.playType = playType;

        // Types 3 and 4 show cloudFragment and create no new play fragment, so playFragment is
        // taken from the fragment currently shown (when that is a play fragment, not a cloud page).
        if ((playType == 3 || playType == 4) && getFragment() instanceof BasePlayFragment) {
            playFragment = (BasePlayFragment) getFragment();
        }
        // Type 36 opens local playback only when the device setting query returns 1. Any other
        // result restores the previous type and refreshes the title, leaving the current fragment
        // shown. This path returns early, so playFragment is not updated and dev_channel is not
        // added.
        if (mDeviceItem.type() == 36 && playType == 1) {
            DeviceSettingApi.getInstance().queryDeviceSetting(mDeviceItem.physical_id, new DeviceSettingApi.SettingCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 1) {
                        showFragment(PlaybackFragment2.newInstance(mDeviceItem));
                        refreshTitle();
                    } else {
                        CameraPlayActivity.this.playType = previousPlayType;
                        refreshTitle();
                    }
                }
            });
            return;
        }
        // Local playback fragment with play_type 1 in its arguments; dev_channel is added in the
        // common step.
        if (playType == 1) { // 本地录像
            playFragment = PlaybackFragment2.newInstance(mDeviceItem);
            playFragment.getArguments().putInt("play_type", 1);
        } else if (playType == 4) {
            cloudFragment = CloudReopenFragment.newInstance(mDeviceItem);
            Logger.errorTagged("eeee", "切换到     --------------      2");
        } else if (playType == 3) {
            cloudFragment = CloudLeadOpenFragment.newInstance(mDeviceItem);
            Logger.errorTagged("eeee", "切换到     --------------      1");
            checkDeviceCloudStatus(mDeviceItem);
        } else if (playType == 2) {
            Logger.errorTagged("eeee", "切换到     --------------      3");
            // With the status check on, the fragment is chosen only when the query returns. A
            // first record with status 0, 2 or 7 shows the lead-open page while playType stays 2.
            // Any other status, or no records, shows the cloud playback host. This path returns
            // early, so dev_channel and refreshTitle are not applied here.
            if (AppConfig.needCheckCloudStatus()) {
                CloudUrlBuilder.queryCloudDevices(mDeviceItem.physical_id, new CloudUrlBuilder.CloudDeviceCallback() {
                    @Override
                    public void onResult(int result, List<CloudDeviceItem> cloudDeviceItems, String des) {
                        boolean isFirst = false;
                        if (cloudDeviceItems != null && cloudDeviceItems.size() > 0) {
                            CloudDeviceItem temp = cloudDeviceItems.get(0);
                            if (temp.status == 2 || temp.status == 7)
                                isFirst = true;
                            if (temp.status == 0) {
                                isFirst = true;
                            }
                            Log.e("aaa","playactivity   "+temp.status);

                        }
                        if (!isFirst) {
                            // Arguments are play_type 2, the jump-from-main value, the intent's
                            // cloud_play_type (0 when absent) and start_time only when the intent
                            // has one.
                            playFragment = MediaPlaybackHost.newInstance(mDeviceItem);
                            playFragment.getArguments().putInt("play_type", 2);
                            playFragment.getArguments().putInt("extra_jump_from_main", fromMainType);
                            playFragment.getArguments().putInt("cloud_play_type",getIntent().getIntExtra("cloud_play_type", 0));
                            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0L));
                            }
                            showFragment(playFragment);
                        }else {
                            Log.e("aaa","========  aaaaaaaaaaaaaaaaa");
                            cloudFragment = CloudLeadOpenFragment.newInstance(mDeviceItem);
                            showFragment(cloudFragment);
                        }
                    }
                });
                return;
            } else {
                // Same arguments as the checked path, but this branch falls through to the common
                // step, which adds dev_channel and shows the fragment.
                playFragment = MediaPlaybackHost.newInstance(mDeviceItem);
                playFragment.getArguments().putInt("play_type", 2);
                playFragment.getArguments().putInt("extra_jump_from_main", fromMainType);
                playFragment.getArguments().putInt("cloud_play_type",getIntent().getIntExtra("cloud_play_type", 0));
                if (getIntent() != null && getIntent().hasExtra("start_time")) {
                    playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0L));
                }
            }
        } else if (playType == 5) { // 报警录像
            // Alarm clips reuse the cloud playback host with play_type 2 plus the alarm item,
            // which is null if the intent had no alarm extra.
            playFragment = MediaPlaybackHost.newInstance(mDeviceItem);
            playFragment.getArguments().putInt("play_type", 2);
            playFragment.getArguments().putSerializable("extra_play_alert_item", alarmItem);
            if (getIntent() != null && getIntent().hasExtra("start_time")) {
                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0L));
            }
        } else {
            // New-platform NVRs and groups are not played here. The launcher starts a new play
            // screen for channelIndex, and this one finishes before any fragment is shown.
            if (mDeviceItem.isNvr() && mDeviceItem.isNewPlatformDevice() || (mDeviceItem.isGroup() && mDeviceItem.isNewPlatformDevice())) {
                CameraPlayLauncher.startPlay(this, mDeviceItem, channelIndex, 0, 0L);
                finish();
                return;
            }
            // Types 36 and 37 get their own live fragments without extra arguments. The rest get
            // LivePlayFragment with play_type 0 and the intent's call_state, 0 when absent.
            if (mDeviceItem.type() == 36) {
                playFragment = CameraPlayFragment.newInstance(mDeviceItem);
            } else if (mDeviceItem.type() == 37) {
                playFragment = CameraLiveCruiseFragment.newInstance(mDeviceItem);
            } else {
                playFragment = LivePlayFragment.newInstance(mDeviceItem);
                playFragment.getArguments().putInt("play_type", 0);
                playFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            }
        }

        // Cloud pages are shown as built; every other type first receives the current channel as
        // dev_channel.
        if (playType == 3 || playType == 4)
            showFragment(cloudFragment);
        else {
            playFragment.getArguments().putInt("dev_channel", channelIndex);
            showFragment(playFragment);
        }
        refreshTitle();
    }

    public void updateTitleArrow(boolean isUp) {
        // Swaps the title arrow between up and down. It looks the title view up from the toolbar
        // directly, so it acts on the custom title that setToolbarTitle fills. Bounds are set for
        // the same reason as there.
        TextView tv_title = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);
        Drawable d;
        if (isUp) {
            d = getResources().getDrawable(R.drawable.icon_angle_up);
        } else {
            d = getResources().getDrawable(R.drawable.icon_angle_down);
        }
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        tv_title.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
        tv_title.setCompoundDrawables(null, null, d, null);
    }


    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }


    /**
     * Holds the play type requested at start and opens it when the old-platform access server
     * reports a connection.
     */
    protected class ServerConnectionObserver implements GlobalObserver.OnServerObserver {
        private int playTypeToOpen;

        public ServerConnectionObserver(int type) {
            playTypeToOpen = type;
        }

        @Override
        public void onEvent(ZEventCode eventCode, String msg) {
            // Success dismisses the dialog and opens the held type. Failure dismisses it and shows
            // a toast. A broken connection only shows the toast and leaves any dialog up.
            if (eventCode == ZEventCode.Z_CONN_ACC_SRV_OK) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                switchPlayType(playTypeToOpen);
            } else if (eventCode == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AppUtil.showShortToastRes(R.string.txt_connect_failed);
            } else if (eventCode == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
                AppUtil.showShortToastRes(R.string.txt_connect_failed);
            }
        }
    }

    /**
     * Message 1 polls every 1000 ms until the server engine instance exists. It then dismisses the
     * dialog and switches to the requested type (type 0 when none is known) only when
     * isStateSaved() returns false.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (OldPlatformServerEngine.getInstance() != null) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // If the fragment manager has already saved its state, no switch is made and
                    // no further message is posted, so this path does not open the requested type.
                    if (!getSupportFragmentManager().isStateSaved()) {
                        switchPlayType(serverObserver != null ? serverObserver.playTypeToOpen : 0);
                    }
                } else {
                    // There is no retry limit: polling continues until the instance exists or
                    // onDestroy clears the messages.
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }

    };

}
