/*
 * Shows one device, looked up by physical id, as a header (name, id, icon) above two grids: one of
 * on/off switches and one of setting items. Arguments stored by newInstance are read in onCreate,
 * initViews binds the views, and initData then calls loadDeviceInfo, whose DeviceManager callback
 * sets deviceItem, builds both adapters and sizes the grids. Item clicks and switch changes go to
 * DeviceActionHelper together with deviceItem. Menu item 5 opens DeviceSettingsFragment, and event
 * 8 refreshes the header. The views must be bound before the load callback runs, and the click,
 * menu, event and switch handlers all read deviceItem as the callback set it.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devicesetting.DeviceSettingAdapter;
import com.cydedex.ui.devicesetting.SwitchSettingAdapter;

/**
 * Shows a device's setting items and switches.
 */
@SuppressLint("ValidFragment") public class DeviceSettingFragment extends com.cydedex.library.base.BaseFragment implements AdapterView.OnItemClickListener, SwitchSettingAdapter.OnSwitchChangedListener
{

    private final String TAG = "DeviceSettingFragment";

    /**
     * Fetched on the first loadDeviceInfo call and kept for later calls.
     */
    private com.cydedex.helper.DeviceManager deviceManager;

    /**
     * Key passed to DeviceManager.getDevice and compared in no other place; handleEvent matches on
     * deviceItem's own physical_id instead.
     */
    private String physicalId;


    /**
     * Set by the load callback and replaced by handleEvent when a newer copy of the same device
     * arrives.
     */
    protected DeviceItem deviceItem;

    protected GridView switchContainer;
    protected GridView itemsContainer;

    protected SwitchSettingAdapter switchAdapter;
    protected DeviceSettingAdapter itemAdapter;

    private View dividerLine;

    private SimpleDraweeView deviceIconView;
    private TextView deviceNameView;
    private TextView deviceIdView;


    private boolean showTitle = true;
    /**
     * Goes to the item adapter's flag and makes onItemClick ignore real position 0.
     */
    private boolean isNvrSubDev = false;
    private boolean needSwipeBack = true;

    /**
     * -1 means no override; only a value above zero replaces the loaded device's
     * capacity_setting_item.
     */
    long hubSetting = -1;

    /**
     * Stores no hub value, so onCreate falls back to -1 and the device's own setting items are
     * used.
     */
    public static DeviceSettingFragment newInstance( String physicalId , boolean isTitle , boolean isNvrSubDev , boolean hasSwipeBack ){
        DeviceSettingFragment f = new DeviceSettingFragment();
        Bundle args = new Bundle();
        args.putString("extra_physical_id", physicalId);
        args.putBoolean("is_show_title", isTitle);
        args.putBoolean("extra_is_nvr_sub_dev", isNvrSubDev);
        args.putBoolean("extra_need_swipe_back", hasSwipeBack);
        f.setArguments(args);

        return f;
    }

    public static DeviceSettingFragment newInstance( String physicalId , boolean isTitle , boolean isNvrSubDev , boolean hasSwipeBack , long hub )
    {
        DeviceSettingFragment f = new DeviceSettingFragment();
        Bundle args = new Bundle();
        args.putString("extra_physical_id", physicalId);
        args.putBoolean("is_show_title", isTitle);
        args.putBoolean("extra_is_nvr_sub_dev", isNvrSubDev);
        args.putBoolean("extra_need_swipe_back", hasSwipeBack);
        args.putBoolean("extra_need_swipe_back", hasSwipeBack);
        // Read back in onCreate as hubSetting; zero or negative values have no effect.
        args.putLong("extra_hub_setting", hub);
        f.setArguments(args);

        return f;
    }

    /**
     * Loads asynchronously, so the grids stay empty until the callback runs; a null device closes
     * the fragment.
     */
    private void loadDeviceInfo(){
        if (deviceManager==null) {
            deviceManager = com.cydedex.helper.DeviceManager.getInstance();
        }


        if (null != deviceManager ) {
            deviceManager.getDevice(physicalId, new com.cydedex.helper.DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded( DeviceItem item ) {
                    if ( item == null ) {
                        goBack();
                        return;
                    }

                    deviceItem = item;

                    // Applied before the adapters are built, so the item grid is made from the hub
                    // value rather than the device's own one.
                    if ( hubSetting > 0 ) item.capacity_setting_item = hubSetting;

                    int count = item.getCapacitySettingCount();
                    int switchCount = item.getCapacitySettingSwitchCount();

                    Logger.debugTagged(TAG , "capacity_setting_item_count:"+count);
                    Logger.debugTagged(TAG , "capacity_setting_switch_count:"+switchCount);
                    Logger.debugTagged(TAG , "capacity_setting_switch:"+item.capacity_setting_switch);
                    Logger.debugTagged(TAG, "capacity_setting_switch_status:" + item.capacity_setting_switch_status);

                    // With no switches, both the switch grid and its divider are hidden.
                    if ( switchCount == 0 ) {
                        switchContainer.setVisibility(View.GONE);
                        dividerLine.setVisibility(View.GONE);
                    } else {
                        switchAdapter = new SwitchSettingAdapter(getContext(),item.capacity_setting_switch,switchCount,item.capacity_setting_switch_status);
                        // Routes each toggle to onSwitchChanged.
                        switchAdapter.setOnSwitchListener(DeviceSettingFragment.this);
                        switchContainer.setAdapter(switchAdapter);
                        switchContainer.setVisibility(View.VISIBLE);
                        if(needAdjustHeight())
                        {
                            try {
                                ViewGroup.LayoutParams params = switchContainer.getLayoutParams();
                                // Half a row of extra space: with 3 switches and a 48dp row of
                                // 144px, the height is 3.5 × 144 = 504px.
                                params.height = (int)((switchCount + 0.5f) * ScreenUtil.dp2px(getContext(),48));
                                switchContainer.setLayoutParams(params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    if ( count == 0 ) {
                        itemsContainer.setVisibility(View.GONE);
                    }else {
                        // flag and extraIndex are set right after construction, before the grid
                        // draws the adapter.
                        itemAdapter = new DeviceSettingAdapter(getContext(),item.capacity_setting_item,count);
                        itemAdapter.flag = isNvrSubDev;
                        itemAdapter.extraIndex = item.type();
                        itemsContainer.setAdapter(itemAdapter);
                        itemsContainer.setOnItemClickListener(DeviceSettingFragment.this);
                        itemsContainer.setVisibility(View.VISIBLE);

                        if(needAdjustHeight())
                        {
                            try {
                                ViewGroup.LayoutParams params = itemsContainer.getLayoutParams();
                                // No extra half row here: 4 items at 144px each give 576px.
                                params.height = count * ScreenUtil.dp2px(getContext(),48);
                                itemsContainer.setLayoutParams(params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // The header is filled after both grids have been set up.
                    showDeviceInfo(item);

                }

            });

        }
    }

    private void showDeviceInfo( DeviceItem item ) {
        String deviceName = item.device_name;
        // Names over 25 characters become their first 22 plus "...", so at most 25 characters
        // show; a 30-character name becomes 25.
        if ( deviceName.length() > 25 ) {
            deviceName = deviceName.substring(0, 22) + "...";
        }
        deviceNameView.setText(deviceName);

        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id),item.physical_id));

        // The icon URL is built from the device model, not from the device's id.
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.device_model)), deviceIconView);
    }

    /**
     * Flips the switch at the given displayed position; does nothing when the device has no switch
     * grid.
     */
    protected void updateSwitchState(int position)
    {
        if(switchAdapter != null)
        {
            switchAdapter.toggleState(position);
        }
    }


    /**
     * Returns true even when showTitle is false.
     */
    @Override protected boolean isShowTitle() {
        return true;
    }

    @Override protected void initViews() {

        // With a title, the toolbar is made transparent and left without text; the header views
        // carry the device name instead.
        if(showTitle)
        {
            findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
            setTitle("");
        }

        switchContainer = (GridView) findView(R.id.switch_conatiner);
        itemsContainer = (GridView) findView(R.id.items_conatiner);

        dividerLine = findView(R.id.divider_line);
        // Hidden at start; loadDeviceInfo only ever sets it to GONE.
        dividerLine.setVisibility(View.GONE);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findView(R.id.iv_device_icon);

    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        physicalId = stringFromArguments("extra_physical_id");
        showTitle = booleanFromArguments("is_show_title",true);
        isNvrSubDev = booleanFromArguments("extra_is_nvr_sub_dev",false);
        // Defaults to the field's initial true when the argument is absent.
        needSwipeBack = booleanFromArguments("extra_need_swipe_back",needSwipeBack);
        hubSetting = longFromArguments("extra_hub_setting",-1L);

        setSwipeBackEnable(needSwipeBack);

        // Without a title, no options menu is requested, so menu item 5 never appears.
        if(showTitle)setHasOptionsMenu(true);
    }


    // Menu item 5 opens the general device settings; action 2 shows it always.
    @Override public void onCreateOptionsMenu( Menu menu , MenuInflater inflater ) {
        if(showTitle) menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general)).setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(2);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Runs after initViews, so the callback can use the bound views.
        loadDeviceInfo();
    }

    @Override public void onItemClick( AdapterView< ? > parent , View view , int position , long id ) {
        Logger.debugTagged(TAG, "---pos:" + position + " --id:" + id);


        // Clicks on the switch grid are ignored here; switches report through onSwitchChanged.
        if ( parent.getId() != switchContainer.getId() ) {

            if ( parent.getId() == itemsContainer.getId() ) {

                // The adapter maps the shown position to the real setting index; for an NVR
                // sub-device, index 0 is skipped.
                int realposition = itemAdapter.getRealPosition(position);
                if(realposition == 0 && isNvrSubDev){
                    return;
                }

                DeviceActionHelper.openDeviceFeature(this, context, itemAdapter.getRealPosition(position), deviceItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // hub_type 1 is passed both as a flag and as the raw type.
        if ( item.getItemId() == 5 )  {
			int hubtype = deviceItem.hub_type;
            startFragment(DeviceSettingsFragment.newInstance(deviceItem,hubtype==1,hubtype));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu(menu);
        // Forces item 5 visible every time the menu is prepared.
        menu.findItem(5).setVisible(true);
    }


    @Override
    protected View createView( LayoutInflater inflater , ViewGroup container ) {
        // Picks the layout with or without a toolbar, to match the title choice.
        if(showTitle) {
            return inflater.inflate(R.layout.fragment_set_device_set, null);
        }else{
            return inflater.inflate(R.layout.fragment_set_device_set_no_title, null);
        }
    }

    @Override
    protected void handleEvent(EventMessage msg) {
        // Only event 8 for the same physical_id replaces deviceItem; the header is redrawn but the
        // grids are not rebuilt.
        if(msg.what == 8){
            if(msg.obj != null && deviceItem.physical_id.equals(((DeviceItem)msg.obj).physical_id)){
                deviceItem = (DeviceItem) msg.obj;
                showDeviceInfo(deviceItem);
            }
        }
    }

    @Override public void onSwitchChanged( int position, int status ) {

        Logger.debugTagged(TAG, "---onSwitchStateChange--pos:" + position + " state:" + status + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());

        // Settings are applied only while the fragment is visible to the user; both the shown and
        // the real switch position are passed on.
        if ( getUserVisibleHint() ) {
            DeviceActionHelper.applyDeviceSetting( this , context , position , switchAdapter.getRealPosition(position) , deviceItem , status );
        }
    }




}
