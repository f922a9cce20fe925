/*
 * Controls a curtain device that hangs off a hub. It reads the device and hub identifiers from the
 * launching intent and fetches the device's access entry to choose the curtain's starting picture.
 * It then sends open, close and stop commands to the hub. An open or close tap starts a looping
 * frame animation on the curtain image; when the hub replies, the animation stops, a fixed end
 * frame is shown and a toast reports the result. One animator per panel ("Curtain" or "Sheer") is
 * kept in a field, so starting or stopping a panel first cancels the animator already running
 * there.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurtainThirdSettingActivity extends BaseActivity2 implements View.OnClickListener{
    /**
     * Read from the intent in initViewsAndEvents; it is sent in every command as physical_id and
     * is also passed to the access-list query.
     */
    private String deviceId;
    private int deviceType;
    private String hubId;
    private int hubType;

    private ImageView curtainOpenButton;
    private ImageView curtainStopButton;
    private ImageView curtainCloseButton;

    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;

    private ImageView curtainImage;
    private ImageView sheerImage;

    /**
     * Null whenever no animation runs on that panel; stopAnimation resets them to null after
     * cancelling.
     */
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;

    private AccessItem accessItem;

    /**
     * Wraps one object holding the device's physical_id and the requested curtain_mode in a JSON
     * array and returns its text, e.g. mode 1 gives [{"physical_id":<deviceId>,"curtain_mode":1}];
     * onClick sends 1 for open, 2 for close and 0 for stop. If building the object throws, the
     * exception is only printed and the array is returned without it.
     */
    private String buildCommandJson(int mode) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", deviceId);
            obj.put("curtain_mode", mode);
            jsonArray.put(obj);
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Must run after findViews, since the button fields are null until then.
     */
    private void bindClickListeners(){
        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    /**
     * Frame 4 of the curtain and frame 6 of the sheer stay on screen until refreshCurtainImage or
     * an animation replaces them.
     */
    private void findViews() {
        curtainImage = findViewById(R.id.iv_curtain_curtain);
        sheerImage = findViewById(R.id.iv_curtain_sheer);

        curtainOpenButton = findViewById(R.id.iv_curtain_open);
        curtainStopButton = findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = findViewById(R.id.iv_curtain_close);

        sheerOpenButton = findViewById(R.id.iv_sheer_open);
        sheerStopButton = findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = findViewById(R.id.iv_sheer_close);

        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    /**
     * Maps a progress value from 1 to 7 to the matching frame of the named panel; any other value,
     * such as the end values 0 and 8 the animators reach, leaves the current picture as it is, and
     * a state other than "Curtain" or "Sheer" changes nothing.
     */
    private void updateFrameImage(ImageView curtain_state_image, Integer progress, String state) {
        switch (progress) {
            case 1:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_1);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_1);
                break;
            case 2:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_2);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_2);
                break;
            case 3:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_3);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_3);
                break;
            case 4:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_4);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_4);
                break;
            case 5:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_5);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_5);
                break;
            case 6:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_6);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_6);
                break;
            case 7:
                if (state.equals("Curtain")) curtain_state_image.setImageResource(R.drawable.anim_curtain_curtain_7);
                else if (state.equals("Sheer")) curtain_state_image.setImageResource(R.drawable.anim_curtain_sheer_7);
                break;
        }
    }

    /**
     * Mode 1 shows frame 1, the same frame an open reply leaves, and mode 2 shows frame 7, as a
     * close reply does; mode 0 and any other value keep the picture set in findViews. The sheer
     * image is not changed here.
     */
    private void refreshCurtainImage(){
        if (accessItem != null) {
            switch (accessItem.curtain_mode) {
                case 0:
                    break;
                case 1:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                    break;
                case 2:
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                    break;
            }
        }
    }

    /**
     * Only the first entry of the returned list is used; a null or empty list closes the screen,
     * while a failed request shows a toast and keeps the default pictures.
     */
    public void loadDeviceInfo() {
        DeviceRequests.getPassiveAccessList(hubId, hubType, deviceId, deviceType, new ApiCallbacks.ListListener<AccessItem>() {
            @Override
            public void onResult(int result, List<AccessItem> items) {
                if (ResultUtils.isSuccess(result)) {
                    Logger.info("mDeviceId=" + deviceId);
                    if (items != null &&items.size() > 0) {
                        accessItem = items.get(0);
                        refreshCurtainImage();
                    } else {
                        finish();
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before findViews looks up views, and the extras must be read
        // before loadDeviceInfo, which sends them; a missing int extra reads as -1.
        setContentView(R.layout.activity_curtain_third_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();

        setTitle(R.string.title_device_list_functon_curtain);

        findViews();
        bindClickListeners();

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        deviceType = intent.getIntExtra("extra_device_type", -1);
        hubId = intent.getStringExtra("extra_device_hub_id");
        hubType = intent.getIntExtra("extra_device_hub_type", -1);

        loadDeviceInfo();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_curtain_open:
                // Action 0 makes the animator count down from 7, so the frames run from 7 toward 1
                // while the open command (mode 1) is in flight.
                startAnimation("Curtain", 0);
                DeviceRequests.setHubRelations(hubId, hubType, buildCommandJson(1), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // The reply stops the animation and shows frame 1 whatever the result;
                        // only the toast differs between success and failure.
                        stopAnimation("Curtain");
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                        if (ResultUtils.isSuccess(result))
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                        else
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                });
                break;
            case R.id.iv_curtain_close:
                // Action 1 counts from 1 up to 8, showing frames 1 through 7, while the close
                // command (mode 2) is in flight; the reply then shows frame 7.
                startAnimation("Curtain", 1);
                DeviceRequests.setHubRelations(hubId, hubType, buildCommandJson(2), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        stopAnimation("Curtain");
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                        if (ResultUtils.isSuccess(result))
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                        else
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                });
                break;
            case R.id.iv_curtain_stop:
                // Stops locally before the command is sent, so the picture freezes on the last
                // frame the animator set, and the reply only shows a toast.
                stopAnimation("Curtain");
                DeviceRequests.setHubRelations(hubId, hubType, buildCommandJson(0), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (ResultUtils.isSuccess(result))
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                        else
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels this panel's previous animator first, so repeated taps never leave two animators on
     * one image. Action 0 animates from 7 to 0 and any other action from 1 to 8, each cycle taking
     * 2500 ms and repeating until stopAnimation cancels it.
     */
    public void startAnimation(String state, int action) {
        stopAnimation(state);
        int startProgress = 0;
        int finishProgress = 0;
        if (action == 0) { // Open
            startProgress = 7;
            finishProgress = 0;
        } else { // Close
            startProgress = 1;
            finishProgress = 8;
        }

        if (state.equals("Curtain")) {
            // The custom Property turns each animated int into a frame change through
            // updateFrameImage; its name is the panel string.
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class, state) {
                @Override
                public Integer get(ImageView object) {
                    return null;
                }

                @Override
                public void set(ImageView object, Integer value) {
                    updateFrameImage(object, value, state);
                }
            }, startProgress, finishProgress).setDuration(2500);
            // INFINITE repeat means cancel in stopAnimation is the only thing that ends the loop.
            curtainAnimator.setRepeatCount(ValueAnimator.INFINITE);
            curtainAnimator.start();
        } else if (state.equals("Sheer")) {
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class, state) {
                @Override
                public Integer get(ImageView object) {
                    return null;
                }

                @Override
                public void set(ImageView object, Integer value) {
                    updateFrameImage(object, value, state);
                }
            }, startProgress, finishProgress).setDuration(2500);
            sheerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sheerAnimator.start();
        }
    }

    /**
     * Cancelling and clearing the field makes a second stop a no-op and lets the next start build
     * a fresh animator; an unknown state string does nothing.
     */
    public void stopAnimation(String state) {
        if (state.equals("Curtain") && (curtainAnimator != null)) {
            curtainAnimator.cancel();
            curtainAnimator = null;
        }
        if (state.equals("Sheer") && (sheerAnimator != null)) {
            sheerAnimator.cancel();
            sheerAnimator = null;
        }
    }
}
