/*
 * Plays a multi-channel device (a group, an NVR, a type 30 device or a single camera) with one
 * pager page per channel, and names the current channel in the toolbar title, which can open a
 * two-column channel grid. initViewsAndEvents reads the starting channel from the intent, shows
 * the title, then builds the pager and the grid. Swiping a page and picking a grid cell both move
 * currentChannel and refresh the title. Device changes arrive through a DeviceManager listener and
 * event bus messages, which replace mDeviceItem or one of its members. On back, the current
 * channel is returned as the activity result.
 */
package com.cydedex.ui.media.multichannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.NvrChannelSettingsFragment;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;
import com.cydedex.ui.homedevice.group.GroupDetailFragment;
import com.cydedex.ui.media.CameraPlayFragment;
import com.cydedex.ui.media.play.BaseMediaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * nvr/dvr intergration player
 */
public class SingleCameraPlayActivity extends BaseMediaActivity {
    private TextView titleView;

    /**
     * Created once in showTitle and attached to the title only when channel switching is offered.
     */
    private Drawable titleToggleIcon;

    private DeviceManager deviceManager;

    /**
     * Read once in initPager and used as the pager's page count; later changes to mDeviceItem do
     * not update it.
     */
    private int channelCount = 0;

    /**
     * Index shared by the pager page, the grid selection, the NVR title lookup, the settings
     * intent and the back result; starts from the "device_channel" intent extra.
     */
    private int currentChannel = 0;

    private LazyViewPager playerPager;

    private ChannelPagerAdapter pagerAdapter;

    /**
     * Set only for groups, to the member at currentChannel; null otherwise, which makes
     * updateTitle use the group's own name.
     */
    private DeviceItem currentDevice;

    private RecyclerView channelList;

    private ChannelAdapter channelAdapter;

    private VisibilityListenerFrameLayout gridContainer;

    /**
     * Builds the grid from mDeviceItem; its selection listener drives playerPager, so initPager
     * must have run first, as initViewsAndEvents ensures.
     */
    private void initChannelGrid() {
        setTitle("");
        gridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        gridContainer.setVisibility(View.GONE);
        channelList = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        channelAdapter = new ChannelAdapter(this, mDeviceItem);
        channelAdapter.setChannelSelectListener(new ChannelAdapter.ChannelSelectListener() {
            @Override
            public void onChannelSelected(View view, int channel) {
                Logger.info("onSelected channel=" + channel);
                // Picking the channel already shown only closes the grid; a new channel jumps the
                // pager there without a scroll animation and renames the title.
                if (currentChannel != channel) {
                    currentChannel = channel;
                    playerPager.setCurrentItem(currentChannel, false);
                    updateTitle();
                }
                gridContainer.setVisibility(View.GONE);
            }

        });
        channelList.setAdapter(channelAdapter);
        channelList.setLayoutManager(new GridLayoutManager(this, 2));
        channelList.setItemAnimator(new DefaultItemAnimator());

        gridContainer.setVisibility(View.GONE);
        updateTitle();
    }

    /**
     * Chooses the title by device kind: a group shows the member or group name, an NVR looks up
     * the channel's device name asynchronously, type 30 shows a channel label with the toggle only
     * for more than one channel, and anything else shows its plain name with no toggle.
     */
    private void updateTitle() {
        // A one-element array lets the anonymous query callback write the name it finds.
        final String[] titleHolder = {""};
        if (mDeviceItem.isGroup()) {
            if (currentDevice != null) {
                titleHolder[0] = currentDevice.device_name;
            } else
                titleHolder[0] = mDeviceItem.device_name;
            showTitle(titleHolder[0], true);
        } else if (mDeviceItem.isNvr()) {
            if (deviceManager == null)
                deviceManager = DeviceManager.getInstance();
            if (deviceManager == null)
                return;

            // The list stays null when passive_device is empty, so no query runs and the title
            // falls back to an empty name formatted with the channel.
            List<String> list = null;
            for (int i = 0; i < mDeviceItem.passive_device.size(); i++) {
                AccessItem item = mDeviceItem.passive_device.get(i);
                if (list == null) list = new java.util.ArrayList<String>();
                list.add(item.physical_id);
            }

            if (deviceManager != null && list != null)
                deviceManager.queryDevices(list, new DeviceManager.DeviceListCallback2() {
                    @Override
                    public void onResult(List<DeviceItem> list) {
                        // Finds the passive entry whose channel_id equals currentChannel, then the
                        // queried device with the same physical_id. For example, with
                        // currentChannel 2, an entry (channel 2, id X) and a queried device X
                        // named "Door", the title is formatChannelName("Door", 2). With no match
                        // the name stays empty. currentChannel is read when the callback runs, not
                        // when the query started.
                        for (AccessItem accessItem : mDeviceItem.passive_device) {
                            if (accessItem.channel_id == currentChannel) {
                                for (int j = 0; list != null && j < list.size(); j++) {
                                    DeviceItem item = list.get(j);
                                    if (item != null && item.physical_id.equals(accessItem.physical_id)) {
                                        titleHolder[0] = item.device_name;
                                        break;
                                    }
                                }
                            }
                        }
                        showTitle(formatChannelName(titleHolder[0], currentChannel), true);
                    }
                });
            else
                showTitle(formatChannelName(titleHolder[0], currentChannel), true);
        } else if (mDeviceItem.type() == 30) {
            showTitle(formatChannelName(titleHolder[0], currentChannel), mDeviceItem.channelCount() > 1);
        } else {
            titleHolder[0] = mDeviceItem.device_name;
            showTitle(titleHolder[0], false);
        }
    }

    private void showTitle(String title, boolean showToggleIcon) {
        // The toolbar view is wired only on the first call; later calls just replace the text and
        // show or hide the dropdown icon and the grid toggle.
        if (titleView == null) {
            setTitle("");
            View customContainer = mToolbar.findViewById(R.id.common_toolbar_custom_container);
            customContainer.setVisibility(View.VISIBLE);
            customContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleChannelGrid();
                }
            });
            titleView = (TextView) customContainer.findViewById(R.id.common_toolbar_title);
            // setCompoundDrawables draws nothing for a drawable without bounds, so they are set
            // here from its minimum size.
            Drawable drawable = getResources().getDrawable(R.drawable.icon_angle_down);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
            titleToggleIcon = drawable;
            titleView.setText(title);
            TextView subTitle = (TextView) customContainer.findViewById(R.id.common_toolbar_sub_title);
            subTitle.setText(R.string.txt_play_live);
        }

        // Without the icon, the container is also made non-clickable, so the grid cannot be opened
        // for devices that have nothing to switch between.
        titleView.setCompoundDrawables(null, null, showToggleIcon ? titleToggleIcon : null, null);
        mToolbar.findViewById(R.id.common_toolbar_custom_container).setClickable(showToggleIcon);
        titleView.setText(title);
    }

    /**
     * Builds the pager after channelCount is fixed, then moves it to the channel requested by the
     * intent.
     */
    private void initPager() {
        channelCount = mDeviceItem.channelCount();
        playerPager = (LazyViewPager) findViewById(R.id.vp_player);
        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        playerPager.setAdapter(pagerAdapter);
        playerPager.setOnPageChangeListener(new LazyViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // currentChannel and currentDevice must be in step with the swiped page before
                // updateTitle reads them.
                currentChannel = position;
                currentDevice = getCurrentDevice();
                updateTitle();
            }
        });
        playerPager.setCurrentItem(currentChannel);
    }

    /**
     * Returns the group member at currentChannel only when the group has a member list that
     * reaches that index; every other case gives null.
     */
    public DeviceItem getCurrentDevice() {
        if (mDeviceItem.isGroup() && mDeviceItem.devices != null && mDeviceItem.devices.size() > currentChannel)
            return mDeviceItem.devices.get(currentChannel);
        return null;
    }

    /**
     * Flips the grid between shown and gone; it does nothing before initChannelGrid has created
     * gridContainer.
     */
    public void toggleChannelGrid() {
        if (gridContainer != null) {
            int visibility = gridContainer.getVisibility();
            gridContainer.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            gridContainer.getVisibility();
        }
    }

    /**
     * currentChannel and currentDevice are set before the first updateTitle and initPager so both
     * start on the requested channel. That first updateTitle call also sets up the toolbar title
     * view, and initChannelGrid shows the title again once the grid exists.
     */
    @Override
    protected void initViewsAndEvents(Bundle defaultInstanceState) {
        setContentView(R.layout.activity_single_camera_play);

        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addDeviceChangeListener(deviceChangeListener);
        }

        Intent intent = getIntent();
        // Without the extra, the activity opens on channel 0.
        if (intent != null && intent.hasExtra("device_channel")) {
            currentChannel = intent.getIntExtra("device_channel", 0);
        }
        if (mDeviceItem.isGroup()) {
            currentDevice = getCurrentDevice();
        }
        updateTitle();
        setPortraitLayout(AppUtil.isPortrait());
        initPager();
        initChannelGrid();
    }

    /**
     * Only groups track a current member. When the changed device's physical_id matches it,
     * ignoring case, the stored member is swapped for the new object. The title is not refreshed
     * here.
     */
    private DeviceManager.DeviceChangeListener deviceChangeListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(final String physical_id, int command, DeviceItem device) {
            if (!mDeviceItem.isGroup()) {
                return;
            }
            if (TextUtils.isEmpty(physical_id)) return;

            if (currentDevice == null) return;

            if (physical_id.equalsIgnoreCase(currentDevice.physical_id)) {
                currentDevice = device;
            }

        }
    };


    /**
     * A first back press only closes an open grid. Otherwise the current channel goes back to the
     * caller under "extra_result_index" with result code 3.
     */
    @Override
    public void onBackPressed() {
        if (gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
        } else {
            Intent data = new Intent();
            data.putExtra("extra_result_index", currentChannel);
            setResult(3, data);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the layout unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setPortraitLayout(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setPortraitLayout(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in initViewsAndEvents, so the manager no longer calls back
        // into this finished activity.
        if (deviceManager != null) {
            deviceManager.removeDeviceChangeListener(deviceChangeListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        switch (eventMessage.what) {
            case 8:
                if (eventMessage.obj != null) {
                    DeviceItem sdk = (DeviceItem) eventMessage.obj;
                    // A matching physical_id replaces the whole device. Otherwise, for a group,
                    // only the first member with that id is swapped in place.
                    if (mDeviceItem.physical_id.equals(sdk.physical_id)) {
                        mDeviceItem = (DeviceItem) eventMessage.obj;
                    } else if (mDeviceItem.isGroup()) {
                        for (int i = 0; i < mDeviceItem.devices.size(); i++) {
                            if (mDeviceItem.devices.get(i).physical_id.equals(sdk.physical_id)) {
                                mDeviceItem.devices.set(i, sdk);
                                break;
                            }
                        }
                    } else {
                        AppUtils.isListEmpty(mDeviceItem.passive_device);
                    }
                    // Runs after any of the updates above; supportInvalidateOptionsMenu makes the
                    // menu be prepared again.
                    updateTitle();
                    supportInvalidateOptionsMenu();
                }
                return;
            case 332:
                finish();
                return;
            case 333:
                DeviceItem groupItem = (DeviceItem) eventMessage.obj;
                // The group's new gname becomes both its gname and its displayed device_name.
                mDeviceItem.gname = mDeviceItem.device_name = groupItem.gname;
                mDeviceItem.members = groupItem.members;
                DeviceManager.getInstance().queryDevices(groupItem.members, new DeviceManager.DeviceListCallback2() {
                    @Override
                    public void onResult(List<DeviceItem> deviceItems) {
                        mDeviceItem.fillDevices(deviceItems);
                        // The adapter is refreshed on the UI thread because views may only be
                        // changed there, whichever thread delivers the query result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                channelAdapter.updateGroup(mDeviceItem);
                                channelAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like back, including closing the grid and returning the channel.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_menu_setting:
                Intent intent = new Intent(mContext, StandardActivity2.class);
                // Picks the settings screen. An owned group gets GroupDetailFragment and an owned
                // NVR with passive devices gets NvrChannelSettingsFragment with the current
                // channel. Other owned devices get DeviceSettingFragment by physical id, and
                // devices not owned get SharedDeviceFragment.
                if (mDeviceItem.isOwned()) {
                    if (mDeviceItem.isGroup()) {
                        intent.putExtra("extra_fragment", GroupDetailFragment.class);
                        intent.putExtra("device_item", mDeviceItem);
                        intent.putExtra("extra_is_from_device_manager_fragment", false);
                    } else if (mDeviceItem.isNvr() && !AppUtils.isListEmpty(mDeviceItem.passive_device)) {
                        intent.putExtra("extra_fragment", NvrChannelSettingsFragment.class);
                        intent.putExtra("device_item", mDeviceItem);
                        intent.putExtra("extra_selected_channel", currentChannel);
                    } else {
                        intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                        intent.putExtra("extra_physical_id", mDeviceItem.physical_id);
                    }
                } else {
                    intent.putExtra("extra_fragment", SharedDeviceFragment.class);
                    intent.putExtra("device_item", mDeviceItem);
                }

                // Started from mContext, so the new-task flag is added.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Gives each channel index its own page fragment, created when the lazy pager asks for it.
     */
    private class ChannelPagerAdapter extends LazyBaseViewPagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // A low-power device gets a CameraPlayFragment of its own. Any other channel,
            // including one with no device, gets a MultiChannelPlayFragment built from the parent
            // item and the index.
            DeviceItem device = mDeviceItem.getDevice(i);
            Fragment fragment;
            if (device != null && device.isLowpowerDevice())
                fragment = CameraPlayFragment.newInstance(device);
            else
                fragment = MultiChannelPlayFragment.newInstance(mDeviceItem, i);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at the value read in initPager, even if mDeviceItem is later replaced by an
            // event.
            return channelCount;
        }
    }
}
