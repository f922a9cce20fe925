/*
 * Shows the home screen: a greeting built from the logged-in user's name, six tip blocks that open
 * a TipDialog, an alarm line with a red badge, and up to four device model icons.
 * initViewsAndEvents binds the views, fills the tip arrays and wires the click handlers, then
 * starts the alarm and device loads whose callbacks write into those bound views, so binding has
 * to come first. The badge compares the newest alarm id with the one last saved under key_alarm_id
 * in PreferenceHelper2 and then saves the new one; onResume repeats that check. hasDevices, set by
 * the device list callback, decides whether the add controls open MainActivity or
 * AddDeviceActivity.
 */
package com.cydedex.ui.smartz.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.UserInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.PhotoView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.smartz.SmartzState;
import com.cydedex.ui.smartz.dialog.TipDialog;

import java.util.List;

/**
 * The fragment is its own click listener only for the six tip blocks; every other control gets its
 * own anonymous listener in initViewsAndEvents.
 */
public class HomeFragment extends BaseFragment
        implements View.OnClickListener {
    /**
     * emptyView (view_A) is shown when no device is known and deviceView (view_B) when at least
     * one is; the device callbacks toggle them as a pair.
     */
    private View emptyView;
    private View deviceView;
    private TextView addText;
    private TextView alertText;
    private TextView welcomeText;
    private ImageView redDot;
    /**
     * There are four fixed thumbnail slots, so devices after the fourth in the list get no icon.
     */
    private PhotoView devicePhoto0;
    private PhotoView devicePhoto1;
    private PhotoView devicePhoto2;
    private PhotoView devicePhoto3;
    /**
     * Written only by the getDeviceList onResult callback and false until that callback reports a
     * non-empty list, so taps on the add controls before then go to AddDeviceActivity.
     */
    boolean hasDevices = false;
    /**
     * Parallel to contents and indexed by tip block number 0 to 5; both stay null until
     * initViewsAndEvents fills them, and onClick reads them by that index.
     */
    String[] titles = null;
    String[] contents = null;

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Opens the add-device screen for a result with request code 5, the same call the add controls
     * make when hasDevices is false.
     */
    public void startAddDevice() {
        AddDeviceActivity.startForResult(this, mContext, 5);
    }

    @Override
    protected void initViewsAndEvents() {
        Log.e("aaa", "============================================  initViewsAndEvents");
        emptyView = findView(R.id.view_A);
        deviceView = findView(R.id.view_B);

        addText = (TextView) findView(R.id.mTv_add);
        alertText = (TextView) findView(R.id.mTv_alert);
        welcomeText = (TextView) findView(R.id.mTv_name);
        redDot = (ImageView) findView(R.id.mIvRed);
        devicePhoto0 = (PhotoView) findView(R.id.mPv0);
        devicePhoto1 = (PhotoView) findView(R.id.mPv1);
        devicePhoto2 = (PhotoView) findView(R.id.mPv2);
        devicePhoto3 = (PhotoView) findView(R.id.mPv3);


        // Entry i of titles pairs with entry i of contents and with block_i below, so reordering
        // either array changes which tip a block opens.
        titles = new String[]{ getResources().getString(R.string.txt_fragmenta_title0),
                getResources().getString(R.string.txt_fragmenta_title1),
                getResources().getString(R.string.txt_fragmenta_title2),
                getResources().getString(R.string.txt_fragmenta_title3),
                getResources().getString(R.string.txt_fragmenta_title4),
                getResources().getString(R.string.txt_fragmenta_title5)};
        contents = new String[]{ getResources().getString(R.string.txt_fragmenta_content0),
                getResources().getString(R.string.txt_fragmenta_content1),
                getResources().getString(R.string.txt_fragmenta_content2),
                getResources().getString(R.string.txt_fragmenta_content3),
                getResources().getString(R.string.txt_fragmenta_content4),
                getResources().getString(R.string.txt_fragmenta_content5)};

        // Starts from a resource fallback and swaps in the logged-in user's name when it is
        // non-empty. Example: a user named u1 gives the welcome text, a comma and a space, then
        // u1; with no usable name at all only the plain welcome text is shown.
        String username=getResources().getString(R.string.txt_activity_welcome_user);
        UserInfo user = LoginManager2.getOrLoadLoginInfo().user;
        if(user != null && !TextUtils.isEmpty(user.username)){
            username = user.username;
        }
        if(TextUtils.isEmpty(username)){
            welcomeText.setText(getResources().getString(R.string.txt_activity_welcome));
        }else{
            String welcome = getResources().getString(R.string.txt_activity_welcome)+", "+username;
            welcomeText.setText(welcome);
        }

        // All six blocks share this fragment's onClick, which picks the tip by view id.
        findView(R.id.block_0).setOnClickListener(this);
        findView(R.id.block_1).setOnClickListener(this);
        findView(R.id.block_2).setOnClickListener(this);
        findView(R.id.block_3).setOnClickListener(this);
        findView(R.id.block_4).setOnClickListener(this);
        findView(R.id.block_5).setOnClickListener(this);

        // The text and icon add controls behave alike: with devices known they open MainActivity,
        // otherwise they launch AddDeviceActivity for a result with request code 5.
        findView(R.id.mTv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("aaa", "add================  ");
                if(hasDevices){
                    startActivity(new Intent(getContext(), MainActivity.class));
                }else {
                    AddDeviceActivity.startForResult(HomeFragment.this, mContext, 5);
                }
            }
        });
        findView(R.id.mIv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasDevices){
                    startActivity(new Intent(getContext(), MainActivity.class));
                }else {
                    AddDeviceActivity.startForResult(HomeFragment.this, mContext, 5);
                }
            }
        });
        // Tapping the device area opens MainActivity whatever hasDevices holds.
        findView(R.id.view_B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MainActivity.class));
            }
        });

        // Sets the shared SmartzState.state before opening MainActivity with fragment_index 1, and
        // switches the alert line to the no-new-alert text at once rather than waiting for the
        // next alarm load.
        findView(R.id.mTv_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("aaa", "alert================  ");
                SmartzState.state = 999;
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("fragment_index",1);
                startActivity(intent);
                alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
            }
        });

        // Sets key_alarm_frist to true each time the views are set up, before the alarm load
        // starts.
        PreferenceHelper2.getInstance().putBoolean("key_alarm_frist", true);
        AlarmListManager.getInstance().loadAlarms(new AlarmListManager.AlarmListCallback() {
            @Override
            public void onResult(int requestId, List<AlarmItem> alarms, int type) {
                // A null list and an empty list are handled alike: no-new-alert text, no badge,
                // and key_alarm_id keeps its old value.
                if(alarms == null){
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    redDot.setVisibility(View.GONE);
                }else if(alarms.isEmpty()){
                    redDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                }else{
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));
                    // compare the newest alarm with the one remembered last time
                    String aid = PreferenceHelper2.getInstance().getString("key_alarm_id", "");
                    String id = alarms.get(0).id;
                    // Index 0 is taken as the newest alarm, and the badge shows when nothing was
                    // saved yet or the saved id differs. Example: saved a7 and newest b2 show the
                    // badge; a later load whose newest is still b2 finds them equal and hides it.
                    if(TextUtils.isEmpty(aid)){
                        redDot.setVisibility(View.VISIBLE);
                    }else if(!aid.contentEquals(id)){
                        redDot.setVisibility(View.VISIBLE);
                    }else {
                        redDot.setVisibility(View.GONE);
                    }

                    // Saving after the comparison means a new newest alarm keeps the badge only
                    // until the next load finishes.
                    PreferenceHelper2.getInstance().putString("key_alarm_id", alarms.get(0).id);
                }
            }
        });


        // onResult keeps hasDevices and the empty/device views in step with the list; the null and
        // empty cases both fall back to the add-devices prompt.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int requestId, List<DeviceItem> devices) {
                Log.e("aaa", "================  refreshDevices  START");
                if(devices == null){
                    Log.e("aaa", "================  refreshDevices  A");
                    emptyView.setVisibility(View.VISIBLE);
                    deviceView.setVisibility(View.GONE);
                    addText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    hasDevices = false;
                    return;
                }

                if(devices.isEmpty()){
                    Log.e("aaa", "================  refreshDevices  B");
                    emptyView.setVisibility(View.VISIBLE);
                    deviceView.setVisibility(View.GONE);
                    addText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                    hasDevices = false;
                }else{
                    hasDevices = true;
                    addText.setText(getResources().getString(R.string.txt_fragmenta_device_list));
                    emptyView.setVisibility(View.GONE);
                    deviceView.setVisibility(View.VISIBLE);

                    // Each size branch sets all four slot visibilities, not just the shown ones,
                    // because the same views are reused and a list shrinking from 3 to 1 would
                    // otherwise leave stale icons. Example: 6 devices take the >= 4 branch and
                    // show devices 0 to 3.
                    if(devices.size() == 1){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.GONE);
                        devicePhoto2.setVisibility(View.GONE);
                        devicePhoto3.setVisibility(View.GONE);
                        // The icon URL comes from the device's device_model through
                        // ApiEndpoints.iconUrl and UrlUtil.buildImageUrl, and ImageLoader then
                        // loads it into the slot.
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                    }else if(devices.size() == 2){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.GONE);
                        devicePhoto3.setVisibility(View.GONE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                    }else if(devices.size() == 3){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.VISIBLE);
                        devicePhoto3.setVisibility(View.GONE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(2).device_model)), devicePhoto2);
                    }else if(devices.size() >= 4){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.VISIBLE);
                        devicePhoto3.setVisibility(View.VISIBLE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(2).device_model)), devicePhoto2);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(3).device_model)), devicePhoto3);
                    }
                }
            }

            // Updates the prompt text and thumbnails from a list but, unlike onResult, leaves
            // hasDevices unchanged, and with a non-empty list it does not touch emptyView or
            // deviceView.
            public void onDevicesUpdated(boolean fromCache, List<DeviceItem> devices) {
                if(devices == null){
                    emptyView.setVisibility(View.VISIBLE);
                    deviceView.setVisibility(View.GONE);
                    addText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                }else if(devices.isEmpty()){
                    emptyView.setVisibility(View.VISIBLE);
                    deviceView.setVisibility(View.GONE);
                    addText.setText(getResources().getString(R.string.txt_fragmenta_add_new_devices));
                }else{
                    addText.setText(getResources().getString(R.string.txt_fragmenta_device_list));
                    // Same four-slot rule as onResult: at most devices 0 to 3 get icons, and
                    // unused slots are hidden.
                    if(devices.size() == 1){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.GONE);
                        devicePhoto2.setVisibility(View.GONE);
                        devicePhoto3.setVisibility(View.GONE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                    }else if(devices.size() == 2){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.GONE);
                        devicePhoto3.setVisibility(View.GONE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                    }else if(devices.size() == 3){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.VISIBLE);
                        devicePhoto3.setVisibility(View.GONE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(2).device_model)), devicePhoto2);
                    }else if(devices.size() >= 4){
                        devicePhoto0.setVisibility(View.VISIBLE);
                        devicePhoto1.setVisibility(View.VISIBLE);
                        devicePhoto2.setVisibility(View.VISIBLE);
                        devicePhoto3.setVisibility(View.VISIBLE);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(0).device_model)), devicePhoto0);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(1).device_model)), devicePhoto1);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(2).device_model)), devicePhoto2);
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(devices.get(3).device_model)), devicePhoto3);
                    }
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        // dialog is assigned only for block_0 to block_5, the ids registered in
        // initViewsAndEvents; each one shows the title and content at the matching index.
        Dialog dialog = null;
        switch (v.getId()){
            case R.id.block_0:
                dialog = new TipDialog(getContext(), titles[0], contents[0]);
                break;
            case R.id.block_1:
                dialog = new TipDialog(getContext(), titles[1], contents[1]);
                break;
            case R.id.block_2:
                dialog = new TipDialog(getContext(), titles[2], contents[2]);
                break;
            case R.id.block_3:
                dialog = new TipDialog(getContext(), titles[3], contents[3]);
                break;
            case R.id.block_4:
                dialog = new TipDialog(getContext(), titles[4], contents[4]);
                break;
            case R.id.block_5:
                dialog = new TipDialog(getContext(), titles[5], contents[5]);
                break;
        }
        // Being cancelable lets the back key dismiss the tip.
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-runs the badge check from initViewsAndEvents whenever the fragment resumes, so the
        // alarm line follows alarms that arrived while another screen was shown; the two callbacks
        // carry the same logic, so a change to one belongs in both.
        AlarmListManager.getInstance().loadAlarms(new AlarmListManager.AlarmListCallback() {
            @Override
            public void onResult(int requestId, List<AlarmItem> alarms, int type) {
                if(alarms == null){
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                    redDot.setVisibility(View.GONE);
                }else if(alarms.isEmpty()){
                    redDot.setVisibility(View.GONE);
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_no_new_alert));
                }else{
                    alertText.setText(getResources().getString(R.string.txt_fragmenta_alert));
                    String aid =  PreferenceHelper2.getInstance().getString("key_alarm_id", "");
                    String id = alarms.get(0).id;
                    if(TextUtils.isEmpty(aid)){
                        redDot.setVisibility(View.VISIBLE);
                    }else if(!aid.contentEquals(id)){
                        redDot.setVisibility(View.VISIBLE);
                    }else{
                        redDot.setVisibility(View.GONE);
                    }

                    // Stores the newest id here as well, so a resume with no newer alarm finds the
                    // ids equal and hides the badge.
                    PreferenceHelper2.getInstance().putString("key_alarm_id", alarms.get(0).id);
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflates fragment_a without a parent, so the root's layout attributes are not resolved
        // against a container.
        return inflater.inflate(R.layout.fragment_a, null);
    }

    /**
     * Reads no arguments or saved state; all setup happens in initViewsAndEvents and onResume.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }
}
