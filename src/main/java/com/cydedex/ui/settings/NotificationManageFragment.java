/*
 * Builds the notification settings screen: a master toggle, sound, vibrate and light toggles
 * stored locally, and four AI motion toggles synced with the server. initViews looks up the rows
 * and their switches, disables the AI rows and starts checkSubscription. initData then reads the
 * preferences into the switches, so it needs initViews to have run first. The local toggles write
 * the boolean "dose_show_notification" and bits of the int "notification_alert_action". The AI
 * rows are enabled only when some device reports if_cvr 1 or 2, after which loadAiConfig fills the
 * four cached motion states and switches; each AI toggle then sends all four states through
 * saveAiConfig.
 */
package com.cydedex.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSwitchListener through onSwitchClick, while initViews wires the switches themselves
 * to checkedListener.
 */
public class NotificationManageFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener
{
    /**
     * Setting rows from the layout; each row supplies the LoadingSwitch held in the matching field
     * below.
     */
    private TextTextItemView    notificationItem;
    private TextTextItemView    soundItem;
    private TextTextItemView    vibrateItem;
    private TextTextItemView    lightItem;
    private TextTextItemView    peopleItem;
    private TextTextItemView    animalItem;
    private TextTextItemView    vehicleItem;
    private TextTextItemView    otherItem;
    /**
     * Shown while the AI rows are disabled, but only outside the Smartz brand.
     */
    private TextView            hintText;
    /**
     * Underlined link text inside leadLayout; its wording follows the fetched cloud status.
     */
    private TextView            tipText;
    /**
     * Subscription entry row, made visible only under the Smartz brand and only for cloud status
     * 0, -1, -2 or -3.
     */
    private LinearLayout        leadLayout;

    private LoadingSwitch        notificationSwitch;
    private LoadingSwitch        soundSwitch;
    private LoadingSwitch        vibrateSwitch;
    private LoadingSwitch       lightSwitch;
    private LoadingSwitch       peopleSwitch;
    private LoadingSwitch        vehicleSwitch;
    private LoadingSwitch        animalSwitch;
    private LoadingSwitch       otherSwitch;


    /**
     * Cached AI motion states, 1 for on and 0 for off, sent as the four ai_notification fields.
     * They start at 1 until loadAiConfig reads the server values, and the listener keeps at least
     * one of them at 1.
     */
    private int peopleMotionState=1;
    private int animalMotionState=1;
    private int vehicleMotionState=1;
    private int otherMotionState=1;

    /**
     * Holds the per-alert rows; it is hidden whenever the master notification switch is off.
     */
    private LinearLayout        subContainer;

    /**
     * Reads stored preferences into the switches; the switch fields come from initViews, so this
     * must run after it or they are still null.
     */
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitle(R.string.setting_notification_manager);

        // An unset preference counts as shown.
        boolean show = PreferenceHelper2.getBoolean("dose_show_notification", true);
        notificationSwitch.setState(show? 1 : 0);
        subContainer.setVisibility(show? View.VISIBLE: View.GONE);

        // Bit mask: 0x01 is sound, 0x02 vibrate and 0x04 light. The default -1 has every bit set,
        // so all three start on. For example, a stored 6 (0x02|0x04) leaves sound off and vibrate
        // and light on.
        int notification_config = PreferenceHelper2.getInt("notification_alert_action", -1);
        show = ((notification_config&0x01)!=0);
        soundSwitch.setState(show? 1 : 0);
        show = ((notification_config&0x02)!=0);
        vibrateSwitch.setState(show? 1 : 0);
        show = ((notification_config&0x04)!=0);
        lightSwitch.setState(show?1:0);

    }

    /**
     * Looks up the rows, takes their switches and registers checkedListener on all eight, then
     * starts the subscription and device checks.
     */
    @Override
    protected void initViews()
    {
        notificationItem = (TextTextItemView) findViewById(R.id.item_notification);
        soundItem = (TextTextItemView) findViewById(R.id.item_notification_mgr_sound);
        vibrateItem = (TextTextItemView) findViewById(R.id.item_notification_mgr_vibrate);
        lightItem = (TextTextItemView) findViewById(R.id.item_notification_mgr_light);
        peopleItem = (TextTextItemView) findViewById(R.id.item_ai_people);
        animalItem = (TextTextItemView) findViewById(R.id.item_ai_animal);
        vehicleItem = (TextTextItemView) findViewById(R.id.item_ai_vehicles);
        otherItem = (TextTextItemView) findViewById(R.id.item_ai_other);

        hintText = (TextView) findViewById(R.id.tv_hint);
        tipText = (TextView) findViewById(R.id.mTvTip);
        leadLayout = (LinearLayout) findViewById(R.id.mLL_lead);
        // Only the people row's value text is set to gray here.
        peopleItem.getValueView().setTextColor(Color.GRAY);

        notificationSwitch = notificationItem.getLoadingSwitchView();
        soundSwitch = soundItem.getLoadingSwitchView();
        vibrateSwitch = vibrateItem.getLoadingSwitchView();
        lightSwitch = lightItem.getLoadingSwitchView();
        peopleSwitch = peopleItem.getLoadingSwitchView();
        vehicleSwitch = vehicleItem.getLoadingSwitchView();
        animalSwitch = animalItem.getLoadingSwitchView();
        otherSwitch = otherItem.getLoadingSwitchView();

        // The AI rows start disabled; the device-list callback in checkSubscription enables them
        // when a device reports if_cvr 1 or 2.
        setAiItemsEnabled(false);

        subContainer = (LinearLayout) findViewById(R.id.item_notification_sub_container);

        // One listener serves every switch and tells them apart by comparing the reporting view
        // with each field.
        notificationSwitch.setOnCheckedChangedListener(checkedListener);
        soundSwitch.setOnCheckedChangedListener(checkedListener);
        vibrateSwitch.setOnCheckedChangedListener(checkedListener);
        lightSwitch.setOnCheckedChangedListener(checkedListener);
        peopleSwitch.setOnCheckedChangedListener(checkedListener);
        vehicleSwitch.setOnCheckedChangedListener(checkedListener);
        animalSwitch.setOnCheckedChangedListener(checkedListener);
        otherSwitch.setOnCheckedChangedListener(checkedListener);


        // Runs last because it uses hintText, tipText, leadLayout and the AI switches looked up
        // above.
        checkSubscription();
    }

    /**
     * Handles every state change the switches report, with currentState 1 meaning on. Local
     * toggles are written straight to preferences, while AI toggles update the cached states and
     * push all four to the server.
     */
    LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(View view, int currentState) {
            boolean open = currentState == 1;
            // Set on any change, AI toggles included, before the switch is identified.
            PushNotifier.notificationChanged = true;
            if(view == notificationSwitch)
            {
                subContainer.setVisibility(open? View.VISIBLE: View.GONE);
                PreferenceHelper2.putBoolean("dose_show_notification", open);
            }
            else if (view == soundSwitch) {
                // Read-modify-write of the mask that changes only bit 0x01. With the default -1,
                // turning sound off gives -1 & ~1 = -2, which keeps the vibrate and light bits
                // set.
                int config = PreferenceHelper2.getInt("notification_alert_action", -1);
                if(open){
                    config |= 0x01;
                }else{
                    config &= ~0x01;
                }
                PreferenceHelper2.putInt("notification_alert_action", config);
            }
            else if (view == vibrateSwitch) {
                // Same pattern for the vibrate bit 0x02; the other bits stay as stored.
                int config = PreferenceHelper2.getInt("notification_alert_action", -1);
                if(open) {
                    config |= 0x02;
                }else{
                    config &= ~0x02;
                }
                PreferenceHelper2.putInt("notification_alert_action", config);
            }
            else if (view == lightSwitch) {
                // Same pattern for the light bit 0x04.
                int config = PreferenceHelper2.getInt("notification_alert_action", -1);
                if(open) {
                    config |= 0x04;
                }else{
                    config &= ~0x04;
                }
                PreferenceHelper2.putInt("notification_alert_action", config);
            }else if (view == peopleSwitch) // people
            {
                // A state equal to the cached one is ignored, so a repeated report of the same
                // state sends nothing.
                if(currentState == peopleMotionState){
                    return;
                }else{
                    peopleMotionState = currentState;
                }

                Logger.debugTagged("jb:", "currentState=" + currentState + " people_motion_state:" + peopleMotionState + " animal_motion_state:" + animalMotionState  + " vehicle_motion_state:" + vehicleMotionState + " other_motion_state:" + otherMotionState);

                // Refuses to turn off the last enabled category. With animal, vehicle and other
                // all at 0, turning people off shows a toast, sets the switch back to 1 and
                // restores the cache to 1 without sending a request.
                if(currentState == 0 && animalMotionState == 0 && vehicleMotionState == 0 && otherMotionState==0)
                {
                    AppUtil.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    peopleSwitch.setState(1);
                    peopleMotionState = 1;
                }
                else{
                    // Sends all four categories together: the new people state plus the cached
                    // others. The cache was already updated above, so a failed save depends on
                    // saveAiConfig reloading the server values.
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("people_motion",currentState);
                        jsonObject.put("animal_motion",animalMotionState);
                        jsonObject.put("vehicle_motion",vehicleMotionState);
                        jsonObject.put("other_motion",otherMotionState);
                        Logger.info("jb:"+jsonObject.toString());
                        saveAiConfig(jsonObject.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }
            } else if(view == animalSwitch)//animal
            {
                // Same flow as the people branch, for the animal category.
                if(currentState == animalMotionState){
                    return;
                }else{
                    animalMotionState = currentState;
                }

                Logger.debugTagged("jb:", "currentState=" + currentState + " people_motion_state:" + peopleMotionState + " animal_motion_state:" + animalMotionState  + " vehicle_motion_state:" + vehicleMotionState + " other_motion_state:" + otherMotionState);

                // Keeps at least one category on; here the animal switch is the one reverted.
                if(currentState == 0 && peopleMotionState == 0 && vehicleMotionState == 0 && otherMotionState==0)
                {
                    AppUtil.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    animalSwitch.setState(1);
                    animalMotionState = 1;
                }
                else{
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("people_motion",peopleMotionState);
                        jsonObject.put("animal_motion",currentState);
                        jsonObject.put("vehicle_motion",vehicleMotionState);
                        jsonObject.put("other_motion",otherMotionState);
                        animalMotionState = currentState;
                        Logger.info("jb:"+jsonObject.toString());
                        saveAiConfig(jsonObject.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }else if(view == vehicleSwitch) // vehicle
            {
                // Same flow for the vehicle category.
                if(currentState == vehicleMotionState){
                    return;
                }else{
                    vehicleMotionState = currentState;
                }

                Logger.debugTagged("jb:", "currentState=" + currentState + " people_motion_state:" + peopleMotionState + " animal_motion_state:" + animalMotionState  + " vehicle_motion_state:" + vehicleMotionState + " other_motion_state:" + otherMotionState);

                if(currentState == 0 && peopleMotionState == 0 && animalMotionState == 0 && otherMotionState==0)
                {
                    AppUtil.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    vehicleSwitch.setState(1);
                    vehicleMotionState = 1;
                }
                else{
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("people_motion",peopleMotionState);
                        jsonObject.put("animal_motion",animalMotionState);
                        jsonObject.put("vehicle_motion",currentState);
                        jsonObject.put("other_motion",otherMotionState);
                        vehicleMotionState = currentState;
                        Logger.info("jb:"+jsonObject.toString());
                        saveAiConfig(jsonObject.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            } else if(view == otherSwitch) // other
            {
                // Same flow for the other category.
                if(currentState == otherMotionState){
                    return;
                }else{
                    otherMotionState = currentState;
                }

                Logger.debugTagged("jb:", "currentState=" + currentState + " people_motion_state:" + peopleMotionState + " animal_motion_state:" + animalMotionState  + " vehicle_motion_state:" + vehicleMotionState + " other_motion_state:" + otherMotionState);

                if(currentState == 0 && peopleMotionState == 0 && animalMotionState == 0 && vehicleMotionState==0)
                {
                    AppUtil.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    otherSwitch.setState(1);
                    otherMotionState = 1;
                }
                else{
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("people_motion",peopleMotionState);
                        jsonObject.put("animal_motion",animalMotionState);
                        jsonObject.put("vehicle_motion",vehicleMotionState);
                        jsonObject.put("other_motion",currentState);
                        otherMotionState = currentState;
                        Logger.info("jb:"+jsonObject.toString());
                        saveAiConfig(jsonObject.toString());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    /**
     * currentState is taken as the state before the click, so open is its inverse: a click on a
     * switch at 1 turns it to 0. The switch is set here by hand, followed by the same preference
     * writes as in checkedListener. The AI switches are not handled here; they only log the call
     * location.
     */
    @Override
    public void onSwitchClick( View v, int currentState) {
        boolean open = currentState != 1;
        if(v == notificationSwitch)
        {
            notificationSwitch.setState(open? 1 : 0);
            subContainer.setVisibility(open? View.VISIBLE: View.GONE);
            PreferenceHelper2.putBoolean("dose_show_notification", open);
        }
        else if (v == soundSwitch) {
            soundSwitch.setState(open? 1:0);
            // Same bit mask update as in the listener, here for sound.
            int config = PreferenceHelper2.getInt("notification_alert_action", -1);
            if(open){
                config |= 0x01;
            }else{
                config &= ~0x01;
            }
            PreferenceHelper2.putInt("notification_alert_action", config);
        }
        else if (v == vibrateSwitch) {
            vibrateSwitch.setState(open? 1:0);
            int config = PreferenceHelper2.getInt("notification_alert_action", -1);
            if(open) {
                config |= 0x02;
            }else{
                config &= ~0x02;
            }
            PreferenceHelper2.putInt("notification_alert_action", config);
        }
        else if (v == lightSwitch) {
            lightSwitch.setState(open? 1:0);
            int config = PreferenceHelper2.getInt("notification_alert_action", -1);
            if(open) {
                config |= 0x04;
            }else{
                config &= ~0x04;
            }
            PreferenceHelper2.putInt("notification_alert_action", config);
        }
        else{
            Logger.logLocation();
        }
    }

    /**
     * Inflates the screen layout without attaching it to a parent.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.setting_fragment_notification_manage, null);
    }

    /**
     * 订阅检测与订阅入口显示
     */
    private void checkSubscription() {
        // Only the Smartz brand gets the subscription row; the device check at the end runs for
        // every brand.
        if (AppConfig.isSmartzBrand()) {
            hintText.setVisibility(View.GONE);
            // Underlines the link text and draws it anti-aliased.
            tipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tipText.getPaint().setAntiAlias(true);
            // The status arrives asynchronously. Status 0 offers a free trial, -1, -2 and -3 offer
            // a subscription, and any other value hides the row.
            LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
                @Override
                public void onRecv(int cloudStatus) {
                    if (cloudStatus == 0) {
                        tipText.setText("Start Free trial");
                        leadLayout.setVisibility(View.VISIBLE);
                    } else if (cloudStatus == -1 || cloudStatus == -2 || cloudStatus == -3) {
                        tipText.setText("Subscribe now");
                        leadLayout.setVisibility(View.VISIBLE);
                    } else {
                        tipText.setText("Subscribe now");
                        leadLayout.setVisibility(View.GONE);
                    }
                }
            });
            // Reads the cached cloud status at click time rather than the fetched value, so the
            // action can differ from the label. For status 0 or -1 to -3 it loads the device list
            // and opens SubscribeLeadActivity; any other status does nothing.
            leadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int status = LoginManager2.getCloudStatus();
                    if (status == 0)
                    {
                        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
                            @Override
                            public void onResult(List<DeviceItem> itemList) {
                                // cloud_device_key is 0 if any listed device is not low-power, and
                                // 1 otherwise, including for an empty list. For example, one
                                // low-power device plus one other device gives 0.
                                boolean userOldDevice = false;

                                for (DeviceItem item : itemList) {
                                    if (!item.isLowpowerDevice()) {
                                        userOldDevice = true;
                                    }
                                }

                                // The fragment may be detached by the time the list arrives; in
                                // that case no activity is started.
                                if (getContext() == null) {
                                    return;
                                }
                                Intent intent = new Intent(getContext(), SubscribeLeadActivity.class);
                                if (userOldDevice) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                // The trial flag is re-read at callback time and is 1 only if the
                                // status is still 0.
                                intent.putExtra("cloud_trial_key", (LoginManager2.getCloudStatus() == 0) ? 1 : 0);
                                getContext().startActivity(intent);
                            }
                        });
                    } else if (status == -1 || status == -2 || status == -3) {
                        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
                            @Override
                            public void onResult(List<DeviceItem> itemList) {
                                // Same device check as the trial branch, but the trial flag here
                                // is always 0 and the intent starts from the fragment's activity
                                // field.
                                boolean userOldDevice = false;

                                for (DeviceItem item : itemList) {
                                    if (!item.isLowpowerDevice()) {
                                        userOldDevice = true;
                                    }
                                }

                                Intent intent = new Intent(activity, SubscribeLeadActivity.class);
                                if (userOldDevice) {
                                    intent.putExtra("cloud_device_key", 0);
                                } else {
                                    intent.putExtra("cloud_device_key", 1);
                                }
                                intent.putExtra("cloud_trial_key", 0);
                                activity.startActivity(intent);
                            }
                        });
                    }
                }
            });
        }
        // Decides whether the AI rows can be used. The first device with if_cvr 1 or 2 enables
        // them and triggers loadAiConfig. An empty list, or one with no match, leaves them
        // disabled and shows the hint outside the Smartz brand.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> itemList) {
                boolean anyDeviceCvrAvailable = false;
                for (DeviceItem item : itemList) {
                    if (item.if_cvr == 1 || item.if_cvr == 2) {
                        anyDeviceCvrAvailable = true;
                        break;
                    }
                }
                setAiItemsEnabled(anyDeviceCvrAvailable);
                if (anyDeviceCvrAvailable) {
                    loadAiConfig();
                }
            }
        });
    }

    /**
     * Reads the ai_notification object from the user info response into the four cached states,
     * then sets the AI switches from the cache whether or not the request or parsing succeeded.
     */
    private void loadAiConfig() {
        LoginManager2.fetchUserInfo(new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ResultUtils.isSuccess(result)) {
                    Logger.info("---getConfigMode:" + response.toString());
                    try {
                        // Fields are read in order. If one is missing, the JSONException leaves
                        // the fields read before it updated and the rest at their previous values.
                        JSONObject ai_notification = (JSONObject) response.get("ai_notification");
                        peopleMotionState  = (int) ai_notification.get("people_motion");
                        animalMotionState  = (int) ai_notification.get("animal_motion");
                        vehicleMotionState = (int) ai_notification.get("vehicle_motion");
                        otherMotionState   = (int) ai_notification.get("other_motion");
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    Logger.info("---get mode fail ---");
                }
                // Runs on failure too, so the switches show the last cached values, which are 1 if
                // nothing has been loaded yet.
                peopleSwitch.setState(peopleMotionState);
                animalSwitch.setState((animalMotionState));
                vehicleSwitch.setState(vehicleMotionState);
                otherSwitch.setState(otherMotionState);
            }
        });
    }

    /**
     * Sends the JSON string as is. A failed save is logged and the stored config is read back
     * from the server into the cached states and switches.
     */
    private void saveAiConfig(String notificationMode){
        // On success only a log line is written, because the cache and switches already hold the
        // new state.
        LoginManager2.setAiNotification(notificationMode, new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ResultUtils.isSuccess(result)){
                    Logger.info("---set mode ok ---");
                }
                else{
                    Logger.info("---set mode fail ---");
                    loadAiConfig();
                }
            }
        });
    }


    /**
     * Switches the four AI rows together: switch enabling, row click-to-toggle and key text
     * colour, gray when disabled and black when enabled. Enabling hides the hint; disabling shows
     * it only outside the Smartz brand.
     */
    private void setAiItemsEnabled(boolean enabled) {
        peopleSwitch.setEnabled(enabled);
        vehicleSwitch.setEnabled(enabled);
        animalSwitch.setEnabled(enabled);
        otherSwitch.setEnabled(enabled);
        peopleItem.setClickForToggle(enabled);
        animalItem.setClickForToggle(enabled);
        vehicleItem.setClickForToggle(enabled);
        otherItem.setClickForToggle(enabled);
        if (!enabled) {
            peopleItem.setKeyTextColor(Color.GRAY);
            animalItem.setKeyTextColor(Color.GRAY);
            vehicleItem.setKeyTextColor(Color.GRAY);
            otherItem.setKeyTextColor(Color.GRAY);
            // Under Smartz, checkSubscription has already hidden the hint, and this keeps it
            // hidden.
            if (!AppConfig.isSmartzBrand()) {
                hintText.setVisibility(View.VISIBLE);
            }
        } else {
            peopleItem.setKeyTextColor(Color.BLACK);
            animalItem.setKeyTextColor(Color.BLACK);
            vehicleItem.setKeyTextColor(Color.BLACK);
            otherItem.setKeyTextColor(Color.BLACK);
            hintText.setVisibility(View.GONE);
        }
    }
}
