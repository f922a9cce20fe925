/*
 * Acts as the settings hub for an irrigation accessory. It shows the accessory's name, physical id
 * and model icon, followed by either a grid of setting tiles or, for a shared device, a line
 * saying who shared it. The zone, lock mode and maximum run time tiles each open their own
 * fragment with the same hub and accessory, and a toolbar menu entry opens the general accessory
 * details. For a shared device the sharer's email is shown at once and replaced by the contact's
 * display name when ContactManager answers, provided the fragment is still active. Event 8
 * refreshes the shown name from accessItem.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.ContactManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.adapter.devicesetting.DeviceSettingAdapter;
import com.cydedex.ui.devset.DeviceSettingItemView;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;

public class IrrigationSettingsFragment extends BaseFragment {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private TextView deviceNameView;
    private TextView deviceIdView;
    private TextView shareInfoView;
    private SimpleDraweeView deviceIcon;
    private SettingAdapter settingAdapter;
    private GridView itemsGrid;
    /**
     * Created lazily by getContactProvider, so read it through that method rather than directly.
     */
    private ContactManager contactProvider;

    private ContactManager getContactProvider() {
        if (contactProvider == null) {
            contactProvider = ContactManager.getInstance();
        }
        return contactProvider;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_all_setting, null);
    }

    @Override
    protected void initViews() {
        findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        itemsGrid = (GridView) findView(R.id.items_conatiner);
        deviceIcon = (SimpleDraweeView) findView(R.id.iv_device_icon);
        shareInfoView = (TextView) findView(R.id.tv_share_info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");

        // Needed so that onCreateOptionsMenu is called and the general-settings entry appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item;
        // Item id 5 is the only custom entry, and onOptionsItemSelected matches on the same
        // number, so the two must change together.
        item = menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general));
        item.setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            startFragment(AccessoryDetailFragment.newInstance(deviceItem, accessItem));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the share line from a format string and colours the last occurrence of the name blue.
     * If the name is not found, no span is set and the text stays plain.
     */
    private void showShareFrom(String emailOrName) {
        String shareFrom = String.format(context.getString(R.string.txt_home_dev_item_share_from), emailOrName);
        Logger.info("format font = " + shareFrom);
        SpannableString span = new SpannableString(shareFrom);
        int index = shareFrom.lastIndexOf(emailOrName);
        if (index != -1) {
            span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_blue)), index, index + emailOrName.length(), 0);
        }
        shareInfoView.setText(span);
    }

    @Override
    protected void initData(Bundle paramBundle)
    {
        this.setTitle(R.string.title_irrigation_water);
        this.deviceNameView.setText(this.accessItem.device_name);
        this.deviceIdView.setText(this.accessItem.physical_id);
        // The icon URL is derived from the accessory's model, not the hub's.
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(this.accessItem.device_model)), this.deviceIcon);

        // Only a device that is not shared gets the settings grid; a shared device shows who
        // shared it instead.
        if(!this.deviceItem.isShared())
        {
            this.itemsGrid.setVisibility(View.VISIBLE);
            this.shareInfoView.setVisibility(View.GONE);

            // grid view
            this.settingAdapter = new SettingAdapter(context, 7, 3);
            itemsGrid.setAdapter(this.settingAdapter);
            itemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int paramInt, long paramLong) {
                    // The adapter decides each position's type; a type outside the three cases
                    // does nothing on click.
                    switch (settingAdapter.getItemType(paramInt))
                    {
                        case SettingAdapter.ITEM_TYPE_ZONE:
                        {
                            IrrigationSettingsFragment.this.startFragment(ZoneSettingFragment.newInstance(deviceItem, accessItem));
                            break;
                        }
                        case SettingAdapter.ITEM_TYPE_LOCK:
                        {
                            IrrigationSettingsFragment.this.startFragment(LockModeFragment.newInstance(deviceItem, accessItem));
                            break;
                        }
                        case SettingAdapter.ITEM_TYPE_MAX_TIME:
                        {
                            IrrigationSettingsFragment.this.startFragment(MaxTimeFragment.newInstance(deviceItem, accessItem));
                            break;
                        }
                    }
                }
            });

        } else {
            this.itemsGrid.setVisibility(View.GONE);
            this.shareInfoView.setVisibility(View.VISIBLE);
            // Shows the email right away so the line is not blank while the contact lookup runs.
            showShareFrom(deviceItem.from_email);
            if (getContactProvider() != null) {
                // Looked up by owner_id. The answer can arrive after the fragment is gone, so
                // isActive is checked before any view is touched.
                getContactProvider().getContact(this.deviceItem.owner_id, new ContactManager.ContactListener() {
                    @Override
                    public void onResult(ContactInfo contact) {
                        if (!isActive()) {
                            return;
                        }

                        // Falls back to the email when no contact is found, so a null result still
                        // leaves a readable line.
                        String emailOrName = deviceItem.from_email;
                        if (contact != null) {
                            emailOrName = contact.showName();
                        }

                        showShareFrom(emailOrName);
                    }
                });
            }
        }
    }

    @Override
    protected boolean isToolbarOverlay() {
        return true;
    }



    @Override
    protected void onEvent(EventMessage event)
    {
        super.onEvent(event);

        switch (event.what) {
            // Event 8 re-reads accessItem.device_name without reloading anything, so the label
            // changes only if that field has already been updated.
            case 8: {
                deviceNameView.setText(accessItem.device_name);
                break;
            }
        }
    }

    /**
     * Grid adapter for the three tiles. The ITEM_TYPE constants tie the type returned for a
     * position to both the tile drawn in bindItem and the fragment opened on click.
     */
    private class SettingAdapter extends DeviceSettingAdapter {

        public static final int ITEM_TYPE_ZONE     = 0;
        public static final int ITEM_TYPE_LOCK     = 1;
        public static final int ITEM_TYPE_MAX_TIME = 2;

        @Override
        public int getItemType(int position){
            return super.getItemType(position);
        }

        public SettingAdapter(Context context, int itemCount, int columnCount) {
            super(context, itemCount, columnCount);
        }

        @Override
        protected int getRowCount() {
            return 3;
        }

        @Override
        protected int getColumnCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public void bindItem(int position, DeviceSettingItemView holder) {

            switch (getItemType(position))
            {
                case ITEM_TYPE_ZONE: {
                    holder.setIconDrawable(R.drawable.devset_water_zone);
                    holder.setNameText(R.string.txt_water_setting_zone);
                    break;
                }
                case ITEM_TYPE_LOCK: {
                    holder.setIconDrawable(R.drawable.devset_water_lock_mode);
                    holder.setNameText(R.string.txt_water_setting_lock_mode);
                    break;
                }
                case ITEM_TYPE_MAX_TIME: {
                    holder.setIconDrawable(R.drawable.devset_water_max_time);
                    holder.setNameText(R.string.txt_water_setting_max_time);
                    break;
                }
            }
        }
    }
}
