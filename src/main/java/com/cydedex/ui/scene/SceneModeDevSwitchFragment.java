/*
 * Lets the user set, for one device within one scene mode, whether each of six device settings is
 * turned on, turned off or left unchanged. The fragment receives a ModeInfo and a PushAlarmItem as
 * arguments. It hides sections that do not apply, based on the item's device_type, ownership and
 * passive flags, and shows each current value as on, off or no change. Clicking an on or off row
 * calls the matching setter, which updates both the selector rows and the matching field of the
 * shared PushAlarmItem. When the fragment stops, that same edited item is posted on the EventBus.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SceneModeDevSwitchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the arguments in initData and only used for the title and the description text.
     */
    private ModeInfo modeInfo;
    /**
     * Mutable state of the screen: every setter writes its chosen value back into this object, and
     * onStop posts it as the result.
     */
    private PushAlarmItem pushAlarmItem;

    private TextView modeNameText;

    /**
     * Each setting uses four views: a container that initData shows or hides, a summary row whose
     * value text shows the current state, and an on row and an off row that act as a two-way
     * selector.
     */
    private View cameraView;
    private TextTextItemView cameraItem;
    private TextTextItemView cameraTurnOnItem;
    private TextTextItemView cameraTurnOffItem;

    private View lightView;
    private TextTextItemView lightItem;
    private TextTextItemView lightTurnOnItem;
    private TextTextItemView lightTurnOffItem;

    private View accessView;
    private TextTextItemView accessItem;
    private TextTextItemView accessTurnOnItem;
    private TextTextItemView accessTurnOffItem;

    private View motionDetectionView;
    private TextTextItemView motionDetectionItem;
    private TextTextItemView motionDetectionTurnOnItem;
    private TextTextItemView motionDetectionTurnOffItem;

    private View notificationView;
    private TextTextItemView notificationItem;
    private TextTextItemView notificationOnItem;
    private TextTextItemView notificationOffItem;

    private View shareView;
    private TextTextItemView shareItem;
    private TextTextItemView shareOnItem;
    private TextTextItemView shareOffItem;


    /**
     * The Bundle keys written here must match the ones initData reads back with
     * parcelableFromArguments.
     */
    public static SceneModeDevSwitchFragment newInstance(ModeInfo mode_info, PushAlarmItem pushAlarmItem) {
        SceneModeDevSwitchFragment f = new SceneModeDevSwitchFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_mode_info", mode_info);
        args.putParcelable("extra_push_alarm_item", pushAlarmItem);
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_dev_switch, null);
    }

    @Override
    protected void initViews() {
        // initData reads every view assigned here, so these lookups must already have run when
        // initData is called.
        modeNameText = (TextView) findView(R.id.tv_mode_name);

        cameraView = findView(R.id.item_camera_view);
        cameraItem = (TextTextItemView) findView(R.id.item_camera);
        cameraTurnOnItem = (TextTextItemView) findView(R.id.item_camera_turn_on);
        cameraTurnOffItem = (TextTextItemView) findView(R.id.item_camera_turn_off);

        // Only the on and off rows get the click listener; the summary rows display state and are
        // not clickable from this code.
        cameraTurnOnItem.setOnClickListener(this);
        cameraTurnOffItem.setOnClickListener(this);

        lightView = findView(R.id.item_light_view);
        lightItem = (TextTextItemView) findView(R.id.item_light);
        lightTurnOnItem = (TextTextItemView) findView(R.id.item_light_turn_on);
        lightTurnOffItem = (TextTextItemView) findView(R.id.item_light_turn_off);

        lightTurnOnItem.setOnClickListener(this);
        lightTurnOffItem.setOnClickListener(this);

        accessView = findView(R.id.item_access_view);
        accessItem = (TextTextItemView) findView(R.id.item_access);
        accessTurnOnItem = (TextTextItemView) findView(R.id.item_access_turn_on);
        accessTurnOffItem = (TextTextItemView) findView(R.id.item_access_turn_off);

        accessTurnOnItem.setOnClickListener(this);
        accessTurnOffItem.setOnClickListener(this);

        motionDetectionView = findView(R.id.item_motion_detection_view);
        motionDetectionItem = (TextTextItemView) findView(R.id.item_motion_detection);
        motionDetectionTurnOnItem = (TextTextItemView) findView(R.id.item_motion_detection_turn_on);
        motionDetectionTurnOffItem = (TextTextItemView) findView(R.id.item_motion_detection_turn_off);

        motionDetectionTurnOnItem.setOnClickListener(this);
        motionDetectionTurnOffItem.setOnClickListener(this);

        notificationView = findView(R.id.item_notification_view);
        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        notificationOnItem = (TextTextItemView) findView(R.id.item_notification_turn_on);
        notificationOffItem = (TextTextItemView) findView(R.id.item_notification_turn_off);

        notificationOnItem.setOnClickListener(this);
        notificationOffItem.setOnClickListener(this);

        shareView = findView(R.id.item_share_view);
        shareItem = (TextTextItemView) findView(R.id.item_share);
        shareOnItem = (TextTextItemView) findView(R.id.item_share_turn_on);
        shareOffItem = (TextTextItemView) findView(R.id.item_share_turn_off);

        shareOnItem.setOnClickListener(this);
        shareOffItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both values are dereferenced below without null checks, so newInstance must be given
        // non-null objects.
        modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");
        pushAlarmItem = (PushAlarmItem) parcelableFromArguments("extra_push_alarm_item");

        setTitleText(modeInfo.mode_name);

        // With device_name "Door" and mode_name "Home", this variant shows "Door in Home mode" and
        // every other build shows "Door in Home".
        if(AppConfig.isProductVariantSix()) {
            modeNameText.setText(pushAlarmItem.device_name + " in " + modeInfo.mode_name + " mode");
        } else {
            modeNameText.setText(pushAlarmItem.device_name + " in " + modeInfo.mode_name);
        }

        // The light section appears only for device_type 6, and the motion detection section below
        // only for device_type 31.
        if(pushAlarmItem.device_type == 6) {
            lightView.setVisibility(View.VISIBLE);
        } else {
            lightView.setVisibility(View.GONE);
        }

        if(pushAlarmItem.device_type == 31) {
            motionDetectionView.setVisibility(View.VISIBLE);
        } else {
            motionDetectionView.setVisibility(View.GONE);
        }

        // The camera section needs all of these: device_type other than 36, is_owner 1, and
        // device_on not -1. The inner check then also requires a type outside the listed set and
        // is_passive 0. For example, device_type 5 with owner 1, device_on 0 and passive 0 is
        // shown, while device_type 3 is hidden.
        if(pushAlarmItem.device_type != 36 &&
            pushAlarmItem.is_owner == 1 && pushAlarmItem.device_on != -1) {
            if(pushAlarmItem.device_type != 6 &&
                    pushAlarmItem.device_type != 3 &&
                    pushAlarmItem.device_type != 8 &&
                    pushAlarmItem.device_type != 1 &&
                    pushAlarmItem.device_type != 30 &&
                    pushAlarmItem.device_type != 15 &&
                    pushAlarmItem.device_type != 16 &&
                    pushAlarmItem.device_type != 2 &&
                    pushAlarmItem.device_type != 19 &&
                    pushAlarmItem.is_passive == 0) {
                cameraView.setVisibility(View.VISIBLE);
            } else {
                cameraView.setVisibility(View.GONE);
            }
        } else {
            cameraView.setVisibility(View.GONE);
        }

        // The access section needs is_owner 1 and use_on not -1, and the device_type must be
        // outside the seven listed values.
        if(pushAlarmItem.is_owner == 1 && pushAlarmItem.use_on != -1) {
            if( pushAlarmItem.device_type != 20 &&
                pushAlarmItem.device_type != 19 &&
                pushAlarmItem.device_type != 28 &&
                pushAlarmItem.device_type != 31 &&
                pushAlarmItem.device_type != 33 &&
                pushAlarmItem.device_type != 32 &&
                pushAlarmItem.device_type != 25) {
                accessView.setVisibility(View.VISIBLE);
            } else {
                accessView.setVisibility(View.GONE);
            }
        } else {
            accessView.setVisibility(View.GONE);
        }

        // No branch sets this section to VISIBLE, so when neither condition matches it keeps the
        // visibility given in the layout.
        if ( pushAlarmItem.device_type == 30 ||
                pushAlarmItem.device_type == 15 ||
                pushAlarmItem.device_type == 16 ||
                pushAlarmItem.device_type == 19 ||
                pushAlarmItem.device_type == 2) {
            notificationView.setVisibility(View.GONE);
        }
        // For alarm_push 2 or 3 the section is hidden. setNotificationState then takes its
        // no-change branch and writes the same value back, so the value passes through unchanged.
        if(pushAlarmItem.alarm_push == 2 || pushAlarmItem.alarm_push == 3) {
            notificationView.setVisibility(View.GONE);
        }

        // Sharing is offered only to an owner of a non-passive device, and never for device_type
        // 31.
        if(pushAlarmItem.is_owner == 1 && pushAlarmItem.is_passive == 0 && pushAlarmItem.device_type != 31) {
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // Seeds every section from the item's current values, including hidden ones; passing a
        // field's own value back means the write-back leaves it unchanged.
        setCameraState(pushAlarmItem.device_on);
        setLightState(pushAlarmItem.light_switch);
        setAccessState(pushAlarmItem.use_on);
        setMotionDetectionState(pushAlarmItem.motion_detection);
        setNotificationState(pushAlarmItem.alarm_push);
        setShareState(pushAlarmItem.share_on);

    }

    /**
     * Maps 1 to on, 0 to off and any other value to no change. It updates the two selector rows
     * and the summary text together so they cannot disagree.
     */
    private void setCameraState(int on) {
        if(on == 1) {
            cameraTurnOnItem.setSelect(true);
            cameraTurnOffItem.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            cameraTurnOnItem.setSelect(false);
            cameraTurnOffItem.setSelect(true);
            cameraItem.setValueText(getString(R.string.status_turn_off));
        } else {
            cameraTurnOnItem.setSelect(false);
            cameraTurnOffItem.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_no_change));
        }
        // This write-back is what lets a click reach the object posted in sendUpdateMessage;
        // without it the edit would be shown but never sent.
        pushAlarmItem.device_on = on;
    }

    /**
     * Same three-way mapping as setCameraState, applied to the light rows and stored in
     * light_switch.
     */
    private void setLightState(int on) {
        if(on == 1) {
            lightTurnOnItem.setSelect(true);
            lightTurnOffItem.setSelect(false);
            lightItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            lightTurnOnItem.setSelect(false);
            lightTurnOffItem.setSelect(true);
            lightItem.setValueText(getString(R.string.status_turn_off));
        } else {
            lightTurnOnItem.setSelect(false);
            lightTurnOffItem.setSelect(false);
            lightItem.setValueText(getString(R.string.status_no_change));
        }
        pushAlarmItem.light_switch = on;
    }

    /**
     * Same mapping for the access rows, stored in use_on.
     */
    private void setAccessState(int on) {
        if(on == 1) {
            accessTurnOnItem.setSelect(true);
            accessTurnOffItem.setSelect(false);
            accessItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            accessTurnOnItem.setSelect(false);
            accessTurnOffItem.setSelect(true);
            accessItem.setValueText(getString(R.string.status_turn_off));
        } else {
            accessTurnOnItem.setSelect(false);
            accessTurnOffItem.setSelect(false);
            accessItem.setValueText(getString(R.string.status_no_change));
        }
        pushAlarmItem.use_on = on;
    }

    /**
     * Same mapping for the motion detection rows, stored in motion_detection.
     */
    private void setMotionDetectionState(int on) {
        if(on == 1) {
            motionDetectionTurnOnItem.setSelect(true);
            motionDetectionTurnOffItem.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            motionDetectionTurnOnItem.setSelect(false);
            motionDetectionTurnOffItem.setSelect(true);
            motionDetectionItem.setValueText(getString(R.string.status_turn_off));
        } else {
            motionDetectionTurnOnItem.setSelect(false);
            motionDetectionTurnOffItem.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_no_change));
        }
        pushAlarmItem.motion_detection = on;
    }

    /**
     * Same mapping for the notification rows, stored in alarm_push.
     */
    private void setNotificationState(int on) {
        if(on == 1) {
            notificationOnItem.setSelect(true);
            notificationOffItem.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            notificationOnItem.setSelect(false);
            notificationOffItem.setSelect(true);
            notificationItem.setValueText(getString(R.string.status_turn_off));
        } else {
            notificationOnItem.setSelect(false);
            notificationOffItem.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_no_change));
        }
        pushAlarmItem.alarm_push = on;
    }

    /**
     * Same mapping for the share rows, stored in share_on.
     */
    private void setShareState(int on) {
        if(on == 1) {
            shareOnItem.setSelect(true);
            shareOffItem.setSelect(false);
            shareItem.setValueText(getString(R.string.status_turn_on));
        } else if(on == 0) {
            shareOnItem.setSelect(false);
            shareOffItem.setSelect(true);
            shareItem.setValueText(getString(R.string.status_turn_off));
        } else {
            shareOnItem.setSelect(false);
            shareOffItem.setSelect(false);
            shareItem.setValueText(getString(R.string.status_no_change));
        }
        pushAlarmItem.share_on = on;
    }

    /**
     * Clicks only ever pass 1 or 0. Once a row is chosen, a section can switch between on and off
     * but cannot return to no change.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_camera_turn_on:
                setCameraState(1);
                break;
            case R.id.item_camera_turn_off:
                setCameraState(0);
                break;
            case R.id.item_light_turn_on:
                setLightState(1);
                break;
            case R.id.item_light_turn_off:
                setLightState(0);
                break;
            case R.id.item_access_turn_on:
                setAccessState(1);
                break;
            case R.id.item_access_turn_off:
                setAccessState(0);
                break;
            case R.id.item_motion_detection_turn_on:
                setMotionDetectionState(1);
                break;
            case R.id.item_motion_detection_turn_off:
                setMotionDetectionState(0);
                break;
            case R.id.item_notification_turn_on:
                setNotificationState(1);
                break;
            case R.id.item_notification_turn_off:
                setNotificationState(0);
                break;
            case R.id.item_share_turn_on:
                setShareState(1);
                break;
            case R.id.item_share_turn_off:
                setShareState(0);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, so an update is sent even when nothing was clicked, carrying the
        // values as they were loaded.
        sendUpdateMessage();
    }

    // Publishes the edited device states so listeners can apply them
    private void sendUpdateMessage() {
        // The what value 316 is how handlers recognise this update. obj is the same instance the
        // setters mutated, assigned by reference.
        EventMessage msg = new EventMessage();
        msg.what = 316;
        msg.obj = pushAlarmItem;
        EventBus.post(msg);
    }
}
