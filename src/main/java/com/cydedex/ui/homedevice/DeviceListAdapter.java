/*
 * Turns a list of DeviceItem records into list rows and routes taps on those rows to device
 * screens or to playback. setData copies the caller's list, skipping entries whose device_type is
 * 30 or whose is_owner is 5, and refreshes a stored new-alert flag. getView inflates or reuses a
 * row, and bindView fills the icon, name, status and button visibility, then tags every clickable
 * area with the row position. The adapter is the click listener for every row: onClick reads the
 * position tag back, picks the DeviceItem and branches on type(). Some branches launch an activity
 * at once; others wait for an asynchronous DeviceManager lookup.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.module.access.AccessUtil;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.thermostat.accessory.ThermostatInitFirstFragment;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.media.play.CameraPlayLauncher;
import com.cydedex.ui.room.RoomLiveFragment;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.curtain.CurtainThirdSettingActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Used to inflate rows and start every screen; only openDeviceSettings, openIrrigation and
	 * openCeilingLamp add FLAG_ACTIVITY_NEW_TASK to their intents.
	 */
	private Context context;
	/**
	 * Adapter-owned list filled by setData; row tags hold positions into this list, so changing it
	 * without a following notifyDataSetChanged leaves tags pointing at other entries.
	 */
	private List<DeviceItem> deviceList;
	private DeviceManager deviceManager;
    /**
     * When false, onClick returns at once, so every tap on every row is ignored; changed only
     * through setClickEnabled.
     */
    private boolean clickEnabled = true;

    /**
     * Zero-based month (January is 0) and day of month, read once in the constructor; getView
     * never re-reads the date, so the icon choice stays fixed for the adapter's lifetime.
     */
    private int month;
    private int day;

	public DeviceListAdapter(Context context, List<DeviceItem> deviceList)
	{
		super();
		this.context = context;
		deviceManager = DeviceManager.getInstance();
		// setData runs before the date fields are set; it already writes the alert preference for
		// the initial list.
		setData(deviceList);
		Calendar c = Calendar.getInstance();
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        Logger.info("month:"+month+"   day:"+day);
	}

	@Override
	public int getCount()
	{
		if(null != deviceList)
		{
			return deviceList.size();
		}
		return 0;
	}

	/**
	 * Returns null for every position; the click handlers reach a DeviceItem through the index tag
	 * and deviceList instead.
	 */
	@Override
	public Object getItem(int i)
	{
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		// The position doubles as the id, so an id names whatever entry sits at that position
		// after the next setData.
		return i;
	}

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A null view means a fresh row: inflate it and look up each child once; otherwise the
        // holder stored on the recycled view is reused.
        if (view == null) {
            view = View.inflate(context, R.layout.item_home_device_mode, null);
            holder = new ViewHolder();

            holder.container = view.findViewById(R.id.ll);
            holder.deviceIcon = (SimpleDraweeView) view.findViewById(R.id.iv_device_icon);
            holder.deviceName = (TextView) view.findViewById(R.id.tv_device_name);
            holder.statusText = (TextView) view.findViewById(R.id.tv_status);

            holder.playBackLayout = view.findViewById(R.id.ll_play_back);
            holder.playLiveLayout = view.findViewById(R.id.ll_play_live);
            holder.lightLayout = view.findViewById(R.id.ll_light);
            holder.irrigationLayout = view.findViewById(R.id.ll_irrigation);

            holder.playLiveIcon = (ImageView) view.findViewById(R.id.iv_play_live);
            holder.playBackIcon = (ImageView) view.findViewById(R.id.iv_play_back);

            // The holder uses the view's default tag slot, while bindView stores the position
            // under the separate R.id.view_tag_index key, so the two never overwrite each other.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Adding 1 gives calendar month numbers, so December 22 to 31 and January 1 to 15 match:
        // month 11 with day 22 gives 12 and passes, month 0 with day 16 gives 1 and fails. There
        // is no else branch, but month and day are fixed per adapter, so every row takes the same
        // branch.
        if ((month + 1 == 12 && day >= 22) ||
                (month + 1 == 1 && day <= 15)) {

            holder.playLiveIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.playBackIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.playLiveIcon.setImageResource(R.drawable.ic_playlive_chrismes);
            holder.playBackIcon.setImageResource(R.drawable.ic_playback_chrismes);

        }

        // An exception while binding one row is printed and swallowed, so the row is still
        // returned, possibly showing values left from the view it was recycled from.
        try {
            bindView(i, view, holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

	public void setClickEnabled(boolean enabled)
	{
		clickEnabled = enabled;
	}

    /**
     * Clears and refills the adapter's own list instead of keeping the caller's, so later changes
     * to the argument do not reach the adapter; a null argument leaves an empty list. It does not
     * call notifyDataSetChanged, so the list view redraws only when the caller asks.
     */
    public void setData(List<DeviceItem> deviceList) {
        if(null != this.deviceList)
        {
            this.deviceList.clear();
        }
        else
        {
            this.deviceList = new ArrayList<DeviceItem>();
        }
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).device_type == 30 || deviceList.get(i).is_owner == 5) {
                    continue;
                }
                this.deviceList.add(deviceList.get(i));
            }
        }
        // The flag is computed from the filtered list, so unread counts on skipped entries never
        // set it.
        updateAlarmFlag(this.deviceList);
    }

	@Override
    public void onClick(View view) {
        if (!clickEnabled) {
            return;
        }
        if (view.getId() == R.id.ll_play_live) {
            onPlayLiveClick(view);
        } else if (view.getId() == R.id.ll_play_back) {
            onPlayBackClick(view);
        } else if (view.getId() == R.id.ll_light) {
            onLightClick(view);
        } else if (view.getId() == R.id.ll_irrigation) {
            onIrrigationClick(view);
        } else if (view.getId() == R.id.ll) {
            onItemClick(view);
        }
    }

    private void onItemClick(View view)
    {
        // The position tag was written by bindView for this exact view, so it matches the current
        // binding of the row.
        int index = (Integer) view.getTag(R.id.view_tag_index);
        final DeviceItem device = deviceList.get(index);
        // Branches on type(); any type not listed here, including groups (65535), falls through to
        // the event list.
        if(device.type() == 15 || device.type() == 16)
        {
            openDeviceSettings(device);
        } else if (device.type() == 30) {
            openRoomLive(device);
        } else if (device.type() == 25) {
            openIrrigation(view);
        } else if (device.type() == 28) {
            openCurtainSetting(device);
        } else if (device.type() == 33) {
            openCurtainThirdSetting(device);
        } else if(device.type() == 29) {
            openSmartLock(device);
        }else if (device.type() == 32){
            openCeilingLamp(device);
        } else if (device.type() == 19) {
            openThermostat(device);
        } else {
            openEventList(device, index);
        }
    }

	/**
	 * With a hub_id, a type 0 device that its hub lists among its passive devices (see
	 * findHubDevice) is opened as a hub under its own physical_id; any other device with a hub_id
	 * passes the hub_id as the hub and physical_id as the sub-device. Without a hub_id, the
	 * device's own physical_id is sent as the hub id.
	 */
	private void openEventList(DeviceItem device, int index) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", HomeEventsFragment.class);
        if (!TextUtils.isEmpty(device.hub_id)) {
            if (device.type() == 0
                    && findHubDevice(device) != null) {
                intent.putExtra("extra_hub_physical_id", device.physical_id);
            } else {
                intent.putExtra("extra_hub_physical_id", device.hub_id);
                intent.putExtra("extra_physical_id", device.physical_id);
            }
        } else {
            intent.putExtra("extra_hub_physical_id", device.physical_id);
        }

        // Group entries carry an extra flag so the events screen can treat the id as a group.
        if (device.type() == 65535) {
            intent.putExtra("extra_is_group", true);
        }

        // Right after launching, the unread count is zeroed locally, the list redraws to "no new
        // alerts", and the stored flag is recomputed, without waiting for the events screen.
        context.startActivity(intent);
        deviceList.get(index).no_read_num = 0;
        notifyDataSetChanged();
        updateAlarmFlag(deviceList);
    }

    private void onPlayLiveClick(View view)
    {
        // Live view always uses stream type 0; the play-back paths use 1, 2, 3 or 4.
        openMediaPlayer(view, 0);
    }

    /**
     * Decision tree for play back. Devices that are not owned always go to openMediaPlayer with
     * stream 2. Owned devices with support_cvr 0 use stream 2 for groups and the player activity
     * with stream 1 otherwise. With CVR support, a nonzero if_cvr gives stream 2; otherwise the
     * cloud record for physical_id decides. Example: an owned type 14 device with if_cvr 0 and
     * cloud status 6 starts stream 4.
     */
    private void onPlayBackClick(View view) {
        int index = (Integer) view.getTag(R.id.view_tag_index);
        final DeviceItem device = deviceList.get(index);
        if (device.type() == 14) {
            // Sets the field on the shared DeviceItem in deviceList, so the value stays set for
            // later taps and other readers of this object.
            device.support_cvr = 1;
        }
        if (device.isOwned()) {
            if (device.support_cvr == 0) {
                if (device.type() == 65535)
                {
                    Log.e("aaa", "A00A");
                    openMediaPlayer(view, 2);
                }
                else {
                    Log.e("aaa", "A00B");
                    CameraPlayLauncher.startPlayActivity(context, device, 0, 1, 0, false);
                }
            } else {
                if (device.if_cvr != 0) {
                    Log.e("aaa", "A00C");
                    openMediaPlayer(view, 2);
                } else {
                    CloudDeviceItem cloudDeviceItem = CloudDeviceManager.getInstance().getCloudDevice(device.physical_id);
                    if (null != cloudDeviceItem) {
                        Log.e("aaa", "A001");
                        // Statuses 2 and 6 start stream 4; statuses 0, 1, 3, 4 and 5 start stream
                        // 3; any other status falls back to openMediaPlayer with stream 2, as does
                        // a missing cloud record.
                        switch (cloudDeviceItem.status) {
                            case 0:
                                Log.e("aaa", "A002");
                                CameraPlayLauncher.startPlay(context, device, 0, 3, 0);
                                break;
                            case 1:
                                Log.e("aaa", "A003");
                                CameraPlayLauncher.startPlay(context, device, 0, 3, 0);
                                break;
                            case 2:
                                Log.e("aaa", "A004");
                                CameraPlayLauncher.startPlay(context, device, 0, 4, 0);
                                break;
                            case 3:
                                Log.e("aaa", "A005");
                                CameraPlayLauncher.startPlay(context, device, 0, 3, 0);
                                break;
                            case 4:
                                Log.e("aaa", "A006");
                                CameraPlayLauncher.startPlay(context, device, 0, 3, 0);
                                break;
                            case 5:
                                Log.e("aaa", "A007");
                                CameraPlayLauncher.startPlay(context, device, 0, 3, 0);
                                break;
                            case 6:
                                Log.e("aaa", "A008");
                                CameraPlayLauncher.startPlay(context, device, 0, 4, 0);
                                break;
                            default:
                                Log.e("aaa", "A009");
                                openMediaPlayer(view, 2);
                                break;
                        }
                    } else {
                        Log.e("aaa", "A010");
                        openMediaPlayer(view, 2);
                    }
                }
            }
        } else {
            openMediaPlayer(view, 2);
        }
    }
	
	private void onLightClick(View view)
	{
		openLightControl(view);
	}

    private void onIrrigationClick(View view)
    {
        openIrrigation(view);
    }

    /**
     * All three branches set GONE, so the light button is hidden for every device type.
     */
    private void updateLightVisibility(ViewHolder holder, DeviceItem device)
    {
        if(device.type() == 6)
        {
            holder.lightLayout.setVisibility(View.GONE);
        }
        else if(device.type() == 14)
        {
            holder.lightLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.lightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only type 25 shows the irrigation button; the explicit GONE matters because recycled rows
     * keep whatever visibility their last binding left.
     */
    private void updateIrrigationVisibility(ViewHolder holder, DeviceItem device)
    {
        if(device.type() == 25)
        {
            holder.irrigationLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.irrigationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Access types from AccessUtil and types 15, 16, 19 and 25 hide both play buttons, type 31
     * shows only live, and every other type shows both. Each branch sets both views, so a recycled
     * row never keeps a stale state.
     */
    private void updateButtonVisibility(ViewHolder holder, DeviceItem device)
    {
        if ((AccessUtil.isAccessType(device.type())) || (device.type() == 15) || (device.type() == 16)
                || (device.type() == 19)) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.GONE);
        } else if (device.type() == 31) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.VISIBLE);
        } else if (device.type() == 25) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.GONE);
        } else {
            holder.playBackLayout.setVisibility(View.VISIBLE);
            holder.playLiveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the status line by type(): online or offline for 15 and 16, temperature and humidity
     * for 19, the next watering time for 25, and the lock state for 29. Every other type shows an
     * alert summary.
     */
    private void bindStatus(ViewHolder holder, DeviceItem device) {
        if (device.type() == 15 || device.type() == 16) {
            holder.statusText.setText((device.isOnline()) ? R.string.online : R.string.offline);
        } else if (device.type() == 19) {
            if (device.isOnline()) {
                // temp_show_type 0 shows current_temp as stored; any other value converts it with
                // fahrenheitToCelsius first. The int cast truncates, so 72 becomes about 22.2 and
                // shows 22.
                int curTemp = (int)((device.temp_show_type == 0) ? device.current_temp : (AppUtils.fahrenheitToCelsius(device.current_temp)));
                int curHum = (int)device.current_hum;
                holder.statusText.setText(String.format(AppUtil.getStringRes(R.string.txt_thermostat_temp_humi), curTemp, curHum));
            } else {
                holder.statusText.setText(R.string.offline);
            }
        } else if (device.type() == 25) {
            if (device.isOnline()) {
                if (device.next_water_time != 0) {
                    // The L suffix makes the product long, so a seconds value above 2147483 cannot
                    // overflow int arithmetic when turned into milliseconds for the formatter.
                    holder.statusText.setText(context.getResources().getString(R.string.txt_schedule_next) + DateUtil.formatTimeMillis("dd/MM hh:mm a", device.next_water_time * 1000L));
                } else {
                    holder.statusText.setText(context.getResources().getString(R.string.txt_schedule_no_plan));
                }
            } else {
                holder.statusText.setText(R.string.offline);
            }
        } else if (device.type() == 29) {
            if (device.isOnline()) {
                if (device.locked == 0) {
                    holder.statusText.setText(R.string.txt_smartlock_device_list_status_unlocked);
                } else {
                    holder.statusText.setText(R.string.txt_smartlock_device_list_status_locked);
                }
            } else {
                holder.statusText.setText(R.string.offline);
            }
        } else {
            // 0 shows "no new alerts", and -1 shows that text only for access types and an empty
            // string for others. Any other value, positive counts and other negatives alike, shows
            // the new-alert text; Java matches case labels in any order, so default sitting before
            // case -1 does not capture -1.
            switch (device.no_read_num) {
                case 0:
                    holder.statusText.setText(R.string.no_new_alerts);
                    break;
                default:
                    holder.statusText.setText(R.string.has_new_alert);
                    break;
                case -1: {
                    if (AccessUtil.isAccessType(device.type())) {
                        holder.statusText.setText(R.string.no_new_alerts);
                        break;
                    }
                    holder.statusText.setText("");
                    break;
                }
            }
        }

    }

    /**
     * Groups and types 32, 33, 29 and 25 get fixed local drawables. An access type with an empty
     * device_model gets its icon from AccessItem. Everything else first gets a local camera
     * drawable, then a request to replace it with the model's remote icon at 100 by 100.
     */
    private void bindIcon(ViewHolder holder, DeviceItem device) {
        if (device.type() == 65535) {
            holder.deviceIcon.setImageResource(R.drawable.dev_icon_group);
        } else if (device.type() == 32){
            holder.deviceIcon.setImageResource(R.drawable.dev_icon_ceiling_lamp);
        } else if (device.type() == 33){
            holder.deviceIcon.setImageResource(R.drawable.dev_icon_curtain_third);
        } else if (device.type() == 29) {
            holder.deviceIcon.setImageResource(R.drawable.product_icon_lock);
        } else if (device.type() == 25) {
            holder.deviceIcon.setImageResource(R.drawable.product_icon_irrigator);
        } else {
            if ((TextUtils.isEmpty(device.device_model)) && AccessUtil.isAccessType(device.type())) {
                holder.deviceIcon.setImageResource(AccessItem.getAccIcon(device.type()));
            } else {
                holder.deviceIcon.setImageResource(R.drawable.dev_icon_ipc);
                String iconUrl = UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(device.device_model));
                ImageLoader.setViewImage(iconUrl, holder.deviceIcon, 100, 100);
            }
        }
    }

    /**
     * Binds one row: content first, then visibility, then tags and listeners.
     */
    private void bindView(int pos, View view, ViewHolder holder)
    {
        DeviceItem device = deviceList.get(pos);

        bindIcon(holder, device);
        holder.deviceName.setText(device.getDeviceName());
        bindStatus(holder, device);

        updateButtonVisibility(holder, device);
        updateLightVisibility(holder, device);
        updateIrrigationVisibility(holder, device);

        // Every clickable part gets the same position tag and this adapter as listener, so each
        // handler can call deviceList.get on the tag. The tags are rewritten on every bind, so
        // recycled views always point at their current position.
        view.setTag(R.id.view_tag_index, pos);
        holder.container.setTag(R.id.view_tag_index, pos);
        holder.container.setOnClickListener(this);
        holder.playLiveLayout.setTag(R.id.view_tag_index, pos);
        holder.playLiveLayout.setOnClickListener(this);
        holder.playBackLayout.setTag(R.id.view_tag_index, pos);
        holder.playBackLayout.setOnClickListener(this);
        holder.lightLayout.setTag(R.id.view_tag_index, pos);
        holder.lightLayout.setOnClickListener(this);
        holder.irrigationLayout.setTag(R.id.view_tag_index, pos);
        holder.irrigationLayout.setOnClickListener(this);
    }

    /**
     * Stores "Alert" when any device has no_read_num above zero, otherwise an empty string; 0 and
     * -1 both count as no alert. It is called from setData and after opening an event list.
     */
    private void updateAlarmFlag(List<DeviceItem> list)
    {
        boolean bAlarmNew = false;
        // check the alarm info
        for(DeviceItem device : list)
        {
            if(device.no_read_num > 0)
            {
                bAlarmNew = true;
            }
        }

        // update the new alert flag value
        if(bAlarmNew)
        {
            PreferenceHelper2.putString("key_alarm_info_new", "Alert");
        }
        else
        {
            PreferenceHelper2.putString("key_alarm_info_new", "");
        }
    }

    /**
     * Per-row cache of child views, filled once when a row is inflated and reused whenever that
     * row is recycled.
     */
    private class ViewHolder
    {
        View container;
        SimpleDraweeView deviceIcon;
        TextView deviceName;
        TextView statusText;
        View playLiveLayout;
        View playBackLayout;
        View lightLayout;
        View irrigationLayout;
        ImageView playLiveIcon;
        ImageView playBackIcon;
    }

	/**
	 * Starts playback for the tapped device with the given stream type. Groups (65535) first query
	 * their members asynchronously, fill them into the group object, and start playback from the
	 * callback. Types 36 and 38 always use startPlay; other types not handled separately use
	 * startPlayActivity for stream 2 and startPlay otherwise.
	 */
	private void openMediaPlayer(View view, final int streamType)
	{
		int index = (Integer) view.getTag(R.id.view_tag_index);
		final DeviceItem device = deviceList.get(index);
		if(device.type() == 65535)
		{
			deviceManager.queryDevices(device.members, new DeviceManager.DeviceListCallback2(){
				@Override
				public void onResult(List<DeviceItem> deviceList) {
					device.fillDevices(deviceList);
					CameraPlayLauncher.startPlay(context, device, 0, streamType, 0);
				}
			});
		}
		else if(device.type() == 8)
        {
            // Type 8 fires a getDevice for its first passive device with a null callback and,
            // without waiting for it, starts playback by the same stream rule as the final branch.
            ArrayList<AccessItem> items = device.passive_device;
			if(null != items && items.size() > 0)
			{
				deviceManager.getDevice(device.passive_device.get(0).physical_id, null);
			}
            if (streamType == 2) {
                CameraPlayLauncher.startPlayActivity(context, device, 0, streamType, 0, false);
            } else {
                CameraPlayLauncher.startPlay(context, device, 0, streamType, 0);
            }
		}
		else if(device.type() == 31)
		{
            // Type 31 plays through its hub: the hub is loaded by hub_id, and if the lookup
            // returns null nothing is started.
            final String physicalId = device.hub_id;
			deviceManager.getDevice(physicalId, new DeviceManager.DeviceCallback() {
				@Override
				public void onDeviceLoaded(DeviceItem hubItem) {
					if (hubItem != null) {
                        // Plays a copy() of the hub, with this device's channel, names, hub
                        // fields, battery and capacity values written onto the copy instead of
                        // onto hubItem.
                        DeviceItem device1 = (DeviceItem)hubItem.copy();
                        // The chained assignment sets the copy's channel_id and keeps the same
                        // value in accessChl, which becomes the channel argument of startPlay.
                        int accessChl = device1.channel_id = device.channel_id;
						device1.device_name = device1.real_name = device.device_name;
						device1.hub_id = device.hub_id;
						device1.hub_type = device.hub_type;
						device1.battery_level = device.battery_level;
						device1.device_extend_capacity = device.device_extend_capacity;
						device1.device_supply_capacity = device.device_supply_capacity;
						CameraPlayLauncher.startPlay(context, device1, accessChl, streamType, 0);
					}
				}
			});
		}
        else if(device.type() == 36
                || device.type() == 38)
        {
            CameraPlayLauncher.startPlay(context, device, 0, streamType, 0);
        }
        else
        {
            if (streamType == 2) {
                CameraPlayLauncher.startPlayActivity(context, device, 0, streamType, 0, false);
            } else {
                CameraPlayLauncher.startPlay(context, device, 0, streamType, 0);
            }
        }
    }

	/**
	 * Owned devices open the settings fragment keyed only by physical_id; devices that are not
	 * owned pass the whole DeviceItem to the shared-device fragment.
	 */
	private void openDeviceSettings(DeviceItem device)
	{
		Intent intent = new Intent(context, StandardActivity2.class);
        if (device.isOwned()) {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", device.physical_id);
        } else {
            intent.putExtra("extra_fragment", SharedDeviceFragment.class);
            intent.putExtra("device_item", device);
        }
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private void openLightControl(View view)
	{
		int index = (Integer) view.getTag(R.id.view_tag_index);
		final DeviceItem device = deviceList.get(index);
		Intent intent = new Intent(context, LightControlActivity.class);
		intent.putExtra("extra_device_id", device.physical_id);
		context.startActivity(intent);
	}

    /**
     * Needs a hub_id: the hub is loaded asynchronously and the device is found among its access
     * items by physical_id. An empty hub_id, a null hub or no matching access item means the tap
     * does nothing.
     */
    private void openIrrigation(View view) {
        int index = (Integer) view.getTag(R.id.view_tag_index);
        final DeviceItem device = deviceList.get(index);
        final String upID = device.hub_id;
        final String subId = device.physical_id;

        if (!TextUtils.isEmpty(upID)) {
            deviceManager.getDevice(upID, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        AccessItem access = item.getAccessItem(subId);
                        if (access != null) {
                            Intent intent = new Intent(context, IrrigationActivity.class);
                            intent.putExtra("device_item", item);
                            intent.putExtra("extra_access_item", access);
                            intent.putExtra("extra_type", 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Offline devices only get a toast; online ones open the curtain screen with their id and
     * type.
     */
    public void openCurtainSetting(DeviceItem dev) {
        if (!dev.isOnline()) {
            AppUtil.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent intent = new Intent(this.context, CurtainSettingActivity.class);
        intent.putExtra("extra_device_id", dev.physical_id);
        intent.putExtra("extra_device_type", dev.type());
        this.context.startActivity(intent);
    }

    /**
     * Same offline check as openCurtainSetting, but the screen also receives the hub id and hub
     * type.
     */
    public void openCurtainThirdSetting(DeviceItem dev) {
        if (!dev.isOnline()) {
            AppUtil.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent it = new Intent(this.context, CurtainThirdSettingActivity.class);
        it.putExtra("extra_device_id", dev.physical_id);
        it.putExtra("extra_device_type", dev.type());
        it.putExtra("extra_device_hub_id", dev.hub_id);
        it.putExtra("extra_device_hub_type", dev.hub_type);
        this.context.startActivity(it);
    }

    /**
     * Offline locks only get a toast; online ones pass the whole DeviceItem to the lock entry
     * screen.
     */
    public void openSmartLock(DeviceItem dev) {
        if (!dev.isOnline()) {
            AppUtil.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent it = new Intent(this.context, SmartLockEntryActivity.class);
        it.putExtra("device_item", dev);
        this.context.startActivity(it);
    }

    /**
     * Follows the same hub lookup as openIrrigation: an empty hub_id, a null hub or no matching
     * access item opens nothing.
     */
    private void openCeilingLamp(DeviceItem device) {
        final String upID = device.hub_id;
        final String subID = device.physical_id;
        if (!TextUtils.isEmpty(upID)) {
            deviceManager.getDevice(upID, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        AccessItem access = item.getAccessItem(subID);
                        if (access != null) {
                            Intent intent = new Intent(context, CeilingLampActivity.class);
                            intent.putExtra("device_item", item);
                            intent.putExtra("extra_access_item", access);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Collects the physical_id of every passive device in order and opens the room live fragment
     * with those ids, the item itself as the hub, and its settings shown.
     */
    private void openRoomLive(DeviceItem item) {
        ArrayList<String> accIds = new ArrayList<>();
        for (int i = 0; i < item.passive_device.size(); ++i) {
            accIds.add(item.passive_device.get(i).physical_id);
        }
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", RoomLiveFragment.class);
        intent.putExtra("all_device", false);
        intent.putStringArrayListExtra("extra_id_list", accIds);
        intent.putExtra("extra_title", item.getDeviceName());
        intent.putExtra("extra_hub_device", item);
        intent.putExtra("extra_show_setting", true);
        context.startActivity(intent);
    }

    /**
     * An empty location_zipcode sends the user to the thermostat setup fragment first; otherwise
     * the thermostat home screen opens directly.
     */
    private void openThermostat(DeviceItem device) {
        if (TextUtils.isEmpty(device.location_zipcode)) {
            Intent intent = new Intent(context, StandardActivity.class);
            intent.putExtra("extra_fragment", ThermostatInitFirstFragment.class);
            intent.putExtra("device_item", device);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ThermostatHomeActivity.class);
            intent.putExtra("device_item", device);
            context.startActivity(intent);
        }
    }

    /**
     * Looks up the hub synchronously by hub_id and returns it only if one of its passive devices
     * has the same physical_id, compared case-insensitively. Example: item "ABC" with a passive
     * entry "abc" on channel 2 returns the hub. channelId only records the match, so a match whose
     * channel_id is -1 counts as no match.
     */
    public DeviceItem findHubDevice(DeviceItem item) {

        if (!TextUtils.isEmpty(item.hub_id)) {
            DeviceItem hubDevice = DeviceManager.getInstance().getDevice(item.hub_id);
            if (hubDevice != null && hubDevice.passive_device != null) {
                int channelId = -1;
                for (int i = 0; i < hubDevice.passive_device.size(); i++) {
                    if (item.physical_id.equalsIgnoreCase(hubDevice.passive_device.get(i).physical_id)) {
                        channelId = hubDevice.passive_device.get(i).channel_id;
                    }
                }
                if (channelId != -1) {
                    return hubDevice;
                }
            }
        }
        return null;
    }
}
