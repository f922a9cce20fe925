/*
 * Shows one sharing member's profile and a grid of permission switches for a shared device, and
 * sends each switch change to the server. initViewsAndEvents reads the device and the SharingInfo
 * from the intent. initView then builds bit masks and an item count from the device type and hands
 * them to SharingAuthorityAdapter, while loadContactInfo fills the header. Bit 1<<n stands for
 * adapter slot n, from 0 ("al") to 6 ("lighting"). onSwitchChanged changes the shared SharingInfo
 * only after the server accepts the change, and returns it as the activity result. onItemClick
 * opens ScheduleActivity for slots 1 and 5.
 */
package com.cydedex.ui.devset.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.ContactManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.devset.schedule.ScheduleActivity;

/**
 * 设备共享成员开关权限设置界面
 */
public class AuthorMgrActivity extends BaseActivity2 implements AdapterView.OnItemClickListener, SharingAuthorityAdapter.OnSwitchChangeListener
{
    protected DeviceItem 			deviceItem;

    protected SharingInfo			sharingInfo;
    private ContactManager			contactManager;
    protected SimpleDraweeView        photoView;
    protected ImageView genderIcon;
    protected TextView nameText;
    protected TextView aboutText;
    protected GridView itemGrid;
    protected SharingAuthorityAdapter    authorityAdapter;
    /**
     * These are masks indexed by adapter slot. visibleFlags marks the slots that appear, permFlags
     * the slots currently granted, and extraFlags goes to the adapter as shareType. itemCount
     * counts the visible slots and is passed as the adapter's col argument.
     */
    private int                     visibleFlags = 0;
    private int                     itemCount = 0;
    private int                     extraFlags = 0;
    private int                     permFlags = 0;

    private void initView() {
        photoView = (SimpleDraweeView) findViewById(R.id.iv_user_photo);
        genderIcon = (ImageView) findViewById(R.id.iv_user_gender);
        nameText = (TextView) findViewById(R.id.tv_user_name);
        aboutText = (TextView) findViewById(R.id.tv_what_up);
        itemGrid = (GridView) findViewById(R.id.items_conatiner);

        // Device type 19 gets no permission items, so itemCount stays 0 and the grid is hidden
        // below.
        if(deviceItem.device_type != 19) {
            initPermissionFlags();
        }

        if(itemCount == 0) {
            Logger.info("capacityItemCount="+itemCount);
            itemGrid.setVisibility(View.GONE);
        } else {
            // The argument order maps visibleFlags to feature, itemCount to col, and permFlags to
            // the adapter's deviceType field, which getSwitchState reads. extraFlags maps to
            // shareType and the device type to deviceCategory.
            authorityAdapter = new SharingAuthorityAdapter(this, visibleFlags, itemCount, permFlags, extraFlags, deviceItem.type(), this);
            itemGrid.setAdapter(authorityAdapter);
            itemGrid.setOnItemClickListener(this);
            itemGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据设备能力进行设备控制权限项
     */
    private void initPermissionFlags() {
        // Slot 0 (alarm push) is added for every type that reaches here; types 15 and 16 stop
        // after it with itemCount 1.
        visibleFlags |= 1;
        extraFlags |= 1;
        if(sharingInfo.isPermOpen("al")) {
            permFlags |= 1;
        }
        ++itemCount;

        if(deviceItem.type() != 15
                && deviceItem.type() != 16) {
            visibleFlags |= 0x2;
            if(sharingInfo.isPermOpen("rb")) {
                permFlags |= 0x2;
            }
            ++itemCount;
            // Rotation (bit 0x4) is offered only for types 7 and 14, or when isExtendValid(9,
            // false) holds.
            if(deviceItem.type() == 7
                    || deviceItem.type() == 14
                    || deviceItem.isExtendValid(9, false)) {
                visibleFlags |= 0x4;
                if(sharingInfo.isPermOpen("rotation")) {
                    permFlags |= 0x4;
                }
                ++itemCount;
            }

            // Every type except 30 gets playback (bit 0x8).
            if(deviceItem.type() != 30) {
                visibleFlags |= 0x8;
                if(sharingInfo.isPermOpen("pb")) {
                    permFlags |= 0x8;
                }
                ++itemCount;
            }
            visibleFlags |= 0x10;
            if(sharingInfo.isPermOpen("vdownload")) {
                permFlags |= 0x10;
            }
            ++itemCount;

            // Types 3 and 8 get answering, and bit 0x20 is also set in extraFlags for them.
            if(deviceItem.type() == 3 || deviceItem.type() == 8) {
                visibleFlags |= 0x20;
                if(sharingInfo.isPermOpen("answering")) {
                    permFlags |= 0x20;
                }
                extraFlags |= 0x20;
                ++itemCount;
            }

            // For type 8, lighting depends on the bound device being type 6; otherwise the device
            // itself must be type 6 or 14. Example: type 7 ends with visibleFlags
            // 0x1|0x2|0x4|0x8|0x10 = 0x1F and itemCount 5, with no answering or lighting.
            boolean haveLigting= deviceItem.type() == 8 ?
                    deviceItem.getBindDevice() != null && deviceItem.getBindDevice().type() == 6 :
                    (deviceItem.type() == 6 || deviceItem.type() == 14);

            if(haveLigting) {
                visibleFlags |= 0x40;
                ++itemCount;
                if(sharingInfo.isPermOpen("lighting")) {
                    permFlags |= 0x40;
                }
            }
        }
    }

    /**
     * The singleton is fetched lazily on first use and cached in contactManager.
     */
    private ContactManager getContactManager() {
        if(null == contactManager) {
            contactManager = ContactManager.getInstance();
        }

        return contactManager;
    }

    private void loadContactInfo() {
        // The fallback name is shown at once so the header is not blank while the lookup runs; the
        // callback may then replace it with the contact's name.
        showFriendName();
        if(getContactManager() != null) {
            getContactManager().getContact(sharingInfo.user_id, new ContactManager.ContactListener() {
                @Override
                public void onResult(ContactInfo contactInfo) {
                    if(contactInfo != null) {
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(contactInfo.photoid), photoView);
                        // Gender 1 shows the male icon and 2 the female icon; any other value
                        // hides the icon.
                        switch (contactInfo.gender) {
                            case 1:
                                genderIcon.setImageResource(R.drawable.gender_male_icon);
                                genderIcon.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                genderIcon.setImageResource(R.drawable.gender_female_icon);
                                genderIcon.setVisibility(View.VISIBLE);
                                break;

                            default:
                                genderIcon.setVisibility(View.GONE);
                                break;
                        }
                        nameText.setText(contactInfo.showName());
                        aboutText.setText(contactInfo.about);
                    } else {
                        // With no contact found the gender icon is hidden and the fallback name
                        // stays.
                        genderIcon.setVisibility(View.GONE);
                        showFriendName();
                    }
                }
            });
        }
    }

    private void showFriendName() {
        // Fallback order is friend_name, then to_email, then to_phone; the phone is set even when
        // it is empty.
        if(!TextUtils.isEmpty(sharingInfo.friend_name)) {
            nameText.setText(sharingInfo.friend_name);
        } else if(!TextUtils.isEmpty(sharingInfo.to_email)) {
            nameText.setText(sharingInfo.to_email);
        } else {
            nameText.setText(sharingInfo.to_phone);
        }
    }

    @Override
    public void onSwitchChanged(final View view, final int state, int index) {
        final LoadingSwitch switchView = (LoadingSwitch) view;
        // index is the grid position, and getPermissionKey turns it into a slot key. Example:
        // turning on the item in slot 3 sends {"pb":1}.
        final String permissionKey = authorityAdapter.getPermissionKey(index);
        String permission = null;
        if(state == 1) {
            permission = "{\"" + permissionKey + "\":1}";
        } else {
            permission = "{\"" + permissionKey + "\":0}";
        }
        // The switch stays in its loading state until the server callback arrives.
        switchView.setLoading(true);
        DeviceRequests.setDevicePermission(sharingInfo.id, permission, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                switchView.setLoading(false);
                if(ResultUtils.isSuccess(result)) {
                    // SharingInfo is changed only on success, so on failure it still holds the
                    // value the server has.
                    if(state == 1) {
                        sharingInfo.setPermission(permissionKey, 1);
                    } else {
                        sharingInfo.setPermission(permissionKey, 0);
                    }
                    // The result intent is replaced after every successful change, so the caller
                    // receives the SharingInfo with all changes made so far.
                    Intent intent = new Intent();
                    intent.putExtra("result", sharingInfo);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    switchView.cancel();
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        // The layout must be set before initView looks up its views. Both extras must be read
        // before initView and loadContactInfo, since those dereference deviceItem and sharingInfo.
        setContentView(R.layout.fragment_set_auth_mgr);
        setTitle(R.string.title_people_friend_profile);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        initView();
        loadContactInfo();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Switching on the slot rather than the grid position keeps the cases stable whichever
        // slots are hidden.
        int item_id = authorityAdapter.getRealPosition(position);
        switch(item_id)
        {
            case 1:
                // Device type 1 does nothing for slot 1, matching the adapter, which disables that
                // icon when deviceCategory is 1.
                if(deviceItem.type() == 1) {
                    break;
                }
                Intent intent = new Intent(this, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                intent.putExtra("share_info", sharingInfo);
                intent.putExtra("schedule_type", 4);
                startActivity(intent);
                break;
            // Slot 5 is visible only for device types 3 and 8, so no type check is made here.
            case 5: // answer
                Intent intent_ds = new Intent(this, ScheduleActivity.class);
                intent_ds.putExtra("extra_device_id", deviceItem.physical_id);
                intent_ds.putExtra("share_info", sharingInfo);
                intent_ds.putExtra("schedule_type", 8);
                startActivity(intent_ds);
                break;
            default:
                break;
        }
    }
}
