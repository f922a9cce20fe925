/*
 * Drives a two-track window covering, a curtain and a sheer, over a ClientCore device handle.
 * initViewsAndEvents binds six buttons and opens the handle with channelObserver. Each tap shows a
 * loading dialog, records a target for one track and sends a control JSON. Channel events are
 * forwarded through messageHandler to handleCurtainEvent. A successful operate starts a frame
 * animation plus a status poll, and each status reply reaches parseCurtainStatus, which stops a
 * track's animation and sets its end frame once that track reports 0. Targets, statuses, animators
 * and both timers are shared fields reset along this path, and onDestroy cancels the timers and
 * releases the handle.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurtainSettingActivity extends BaseActivity2 implements View.OnClickListener
{
    private ImageView curtainImage;
    private ImageView sheerImage;
    private ImageView curtainOpenButton, curtainStopButton, curtainCloseButton;
    private ImageView sheerOpenButton, sheerStopButton, sheerCloseButton;

    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;

    private String deviceId;
    private int   deviceType;

    /**
     * Pending command per track as set in onClick: 100 after open, 101 after close, 102 after
     * stop, -1 when none is pending. It selects the animation direction and the end frame.
     */
    private int curtainTarget = -1;
    private int sheerTarget = -1;

    /**
     * Stays -1 until createDeviceHandle stores a handle; onDestroy releases it only when it is not
     * -1.
     */
    private int deviceHandle = -1;

    private Dialog   loadingDialog = null;

    /**
     * Last values parsed from a status reply, -1 before any arrives. Both parseCurtainStatus and
     * timeoutTask treat 0 as stopped.
     */
    private int screenStatus = -1;
    private int curtainStatus = -1;

    /**
     * pollTimer repeats the status query while a move runs; timeoutTimer fires once to end the
     * animations if the tracks have not both reported 0.
     */
    private CountdownTimer   pollTimer = null;
    private CountdownTimer   timeoutTimer = null;

    private void dismissLoadingDialog()
    {
        // Also reached for events that arrive with no dialog open, so both the null case and the
        // not-showing case are skipped.
        if (null != loadingDialog && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Example: sheer open gives {"op_type":1,"is_curtain":2}. onClick uses op_type 1 for open, 2
     * for close and 0 for stop, and is_curtain 1 for the curtain buttons and 2 for the sheer
     * buttons.
     */
    private String buildControlJson(int opType, int isCurtain) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", opType);
            jsonObject.put("is_curtain", isCurtain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_curtain_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        setTitle(R.string.title_device_list_functon_curtain);

        bindViews();
        setClickListeners();
        Intent intent = getIntent();

        // Must be read before initDevice, which passes deviceId to CreateDeviceHandle.
        deviceId = intent.getStringExtra("extra_device_id");
        deviceType = intent.getIntExtra("extra_device_type", -1);
        initDevice();
    }

    private void bindViews() {
        //ImageView 的绑定
        curtainImage = findViewById(R.id.iv_curtain_curtain);
        sheerImage = findViewById(R.id.iv_curtain_sheer);

        //窗帘按键绑定
        curtainOpenButton = findViewById(R.id.iv_curtain_open);
        curtainStopButton = findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = findViewById(R.id.iv_curtain_close);

        //窗纱按键绑定
        sheerOpenButton = findViewById(R.id.iv_sheer_open);
        sheerStopButton = findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = findViewById(R.id.iv_sheer_close);

        // Initial frames shown until a move or status reply changes them.
        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    private void setClickListeners() {

        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // A new loading dialog opens on every tap; handleCurtainEvent dismisses it on the next
        // channel event of any kind.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(CurtainSettingActivity.this);
        loadingDialog.setCanceledOnTouchOutside(false);
        switch (v.getId()) {
            case R.id.iv_curtain_open:
                curtainTarget = 100;

                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(1, 1));

                break;
            case R.id.iv_curtain_stop:
                // Stop cancels the animation at once rather than waiting for the operate reply;
                // case 102 in startStatusPolling cancels it again.
                cancelAnimation("Curtain");

                curtainTarget 	= 102;

                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(0, 1));

                break;
            case R.id.iv_curtain_close:
                curtainTarget = 101;
                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(2, 1));
                break;
            case R.id.iv_sheer_open:
                sheerTarget = 100;
                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(1, 2));
                break;
            case R.id.iv_sheer_stop:
                cancelAnimation("Sheer");
                sheerTarget = 102;
                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(0, 2));
                break;
            case R.id.iv_sheer_close:
                sheerTarget = 101;
                ClientCore.RemoteOperation(11, deviceHandle, buildControlJson(2, 2));
                break;
        }
    }

    /**
     * Only OnChannelEvent does any work; the media and raw-data callbacks are empty.
     */
    ChannelObserver channelObserver = new ChannelObserver()
    {
        @Override
        public void OnVideoData(byte[] byteBuffer, byte[] byteBuffer0, byte[] byteBuffer1, int nLenght, int streamType, int frameType) {}

        @Override
        public void OnRGBData(int [] byteBuffer, int width, int height, int frameType) {}

        @Override
        public void OnAudioData(byte[] byteBuffer, int nLenght) {}

        @Override
        public void OnAbsoluteTime(int nCacheTime) {}

        @Override
        public void OnChannelEvent(int nErrorCode, String content, int mChannel)
        {
            Logger.info("mSimpleChannelObserver OnChannelEvent===code=" + nErrorCode + ",content=" + content);

            // Hands the code and text to messageHandler under what 101, so handleCurtainEvent and
            // its view updates run on the thread of the handler's looper.
            Message msg = messageHandler.obtainMessage();
            msg.obj	= content;
            msg.what = 101;
            msg.arg1 = nErrorCode;

            messageHandler.sendMessage(msg);
        }

        @Override
        public void OnRawData(byte[] buffer, int length, int channel) {}

    };

    //Handler,自定义的消息处理器
    final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 101)
            {
                // The event code is used as an ordinal of ZEventCode, so code n selects the n-th
                // enum constant.
                handleCurtainEvent(ZEventCode.values()[msg.arg1], (String)msg.obj);
            }
        }
    };

    private void handleCurtainEvent(ZEventCode eventCode, String content) {
        Logger.info("onEventCallback:nCode-" + eventCode + "====content:" + content);
        // Dismissed first, so the dialog closes for every event, including codes that match none
        // of the four cases.
        dismissLoadingDialog();
        switch (eventCode) {

            case Z_GET_CURTAIN_OK:
                if (null != content) {
                    parseCurtainStatus(content);
                }
                break;
            case Z_GET_CURTAIN_FAILED:
                AppUtil.showShortToastRes(R.string.errcode_100100107);
                break;

            case Z_OPERATE_CURTAIN_OK:
                AppUtil.showShortToastRes(R.string.errcode_100100074);
                // Once a command is accepted, completion is detected only through later
                // Z_GET_CURTAIN_OK replies to pollTask.
                startStatusPolling(content);
                break;
            case Z_OPERATE_CURTAIN_FAILED:
                AppUtil.showShortToastRes(R.string.errcode_100100107);
                break;

        }

    }

    public void initDevice(){
        createDeviceHandle();
    }

    private void createDeviceHandle() {
        deviceHandle = -1;
        Logger.info("mDeviceId=" + deviceId);
        // Replies to both operations and status queries come back to this activity through this
        // observer.
        deviceHandle = ClientCore.CreateDeviceHandle(0, deviceId, 0, channelObserver, 3, 0);
    }

    private void showFrame(ImageView instance, Integer frame, String param)
    {
        // Maps animator values 1 to 7 onto the drawable of the named track. Any other value, such
        // as the 0 and 8 endpoints from startAnimation, matches no case and leaves the image
        // unchanged.
        switch(frame)
        {
            case 1:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_1);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_1);
            }break;

            case 2:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_2);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_2);
            }break;

            case 3:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_3);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_3);
            }break;

            case 4:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_4);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_4);
            }break;

            case 5:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_5);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_5);
            }break;

            case 6:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_6);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_6);
            }break;

            case 7:
            {
                if(param.equals("Curtain"))
                    instance.setImageResource(R.drawable.anim_curtain_curtain_7);
                else if(param.equals("Sheer"))
                    instance.setImageResource(R.drawable.anim_curtain_sheer_7);

            }break;
        }
    }

    private void parseCurtainStatus(String content) {
        String[] keys = new String[]{"curtain_status", "screen_status"};

        // Both keys must be present with numeric text, because each value is parsed as an int.
        HashMap<String, String> map = JsonUtil.parseToMap(content, keys);

        String curtainStatus = map.get("curtain_status");
        String screenStatus = map.get("screen_status");

        this.curtainStatus = Integer.parseInt(curtainStatus);
        this.screenStatus = Integer.parseInt(screenStatus);

        Logger.info("mCurtainStatus=" + this.curtainStatus + ",mScreenStatus=" + this.screenStatus);

        // A curtain status of 0 means stopped. The end frame follows the pending target: frame 1
        // after open, frame 7 after close, and the current frame after stop. The target is then
        // cleared so later replies do not apply it again.
        if(this.curtainStatus == 0) {
            cancelAnimation("Curtain");
            if(curtainTarget == 100)
                curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
            else if(curtainTarget == 101)
                curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
            curtainTarget = -1;
        }

        if(this.screenStatus == 0) {
            cancelAnimation("Sheer");
            if(sheerTarget == 100)
                sheerImage.setImageResource(R.drawable.anim_curtain_sheer_1);
            else if(sheerTarget == 101)
                sheerImage.setImageResource(R.drawable.anim_curtain_sheer_7);
            sheerTarget = -1;
            sheerTarget = -1;
        }

        // Timers stop only when both tracks report 0. If one track finishes alone, polling keeps
        // running.
        if(this.screenStatus==0 && this.curtainStatus==0){
            if(timeoutTimer != null){
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            if(pollTimer != null){
                pollTimer.cancel();
                pollTimer = null;
            }

            cancelAnimation("Curtain");
            cancelAnimation("Sheer");
        }
    }

    private void startStatusPolling(String content) {

        // Direction follows the target: open plays frames 7 down to 1 and close plays 1 up to 7. A
        // track with no pending target is left alone.
        if(curtainTarget != -1)
        {
            switch (curtainTarget) {
                //窗帘打开
                case 100:
                    startAnimation("Curtain", 0);
                    break;
                //窗帘关闭
                case 101:
                    startAnimation("Curtain", 1);
                    break;
                //窗帘停止
                case 102:
                    cancelAnimation("Curtain");
                    break;
            }
        }

        if(sheerTarget != -1)
        {
            switch (sheerTarget) {
                //网纱打开
                case 100:
                    startAnimation("Sheer", 0);
                    break;
                //网纱关闭
                case 101:
                    startAnimation("Sheer", 1);
                    break;
                //网纱停止
                case 102:
                    cancelAnimation("Sheer");
                    break;
            }
        }

        //创建轮询的定时器
        if (null == pollTimer) {
            pollTimer = new CountdownTimer();
        }else {
            pollTimer.cancel();
        }

        pollTimer.start(pollTask, 1000, 2000);

        if (null == timeoutTimer) {
            timeoutTimer = new CountdownTimer();
        }else {
            timeoutTimer.cancel();
        }

        timeoutTimer.startOnce(timeoutTask, 1000 * 20);
    }

    CountdownTimer.TimerCallback pollTask = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerType) {
            //发送轮询任务给设备获取窗帘的状态
            ClientCore.RemoteOperation(10, deviceHandle, null);
        }
    };

    CountdownTimer.TimerCallback timeoutTask = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerType) {
            // On timeout, both animations stop and polling ends. End frames are set only for
            // tracks whose last parsed status is 0, using the same target mapping as
            // parseCurtainStatus.
            cancelAnimation("Curtain");
            cancelAnimation("Sheer");

            if(pollTimer != null) {
                pollTimer.cancel();
            }
            if(curtainStatus == 0) {

                if(curtainTarget == 100)
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                else if(curtainTarget == 101)
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
            }

            if(screenStatus == 0) {

                if(sheerTarget == 100)
                    sheerImage.setImageResource(R.drawable.anim_curtain_sheer_1);
                else if(sheerTarget == 101)
                    sheerImage.setImageResource(R.drawable.anim_curtain_sheer_7);
                sheerTarget = -1;
            }
        }
    };

    public void startAnimation(String instance, int type) {
        // Cancels any running animator of the same track first, so a new command replaces the
        // animation instead of stacking a second one.
        cancelAnimation(instance);
        // Close (type 1) animates 1 to 8 and open (type 0) animates 7 to 0. Because showFrame
        // ignores 0 and 8, each 2500 ms cycle shows frames 1 to 7 in order and repeats until
        // cancelAnimation.
        int[] value = {1,8};
        if(type == 0) {
            value[0] = 7;
            value[1] = 0;
        }

        if(instance.equals("Curtain"))
        {
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView , Integer>(Integer.class, "Curtain") {
                @Override
                public void set(ImageView object, Integer value) {
                    showFrame(object, value,"Curtain");
                }

                @Override
                public Integer get(ImageView object) {
                    return null;
                }
            }, value);

            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(ValueAnimator.INFINITE);
            curtainAnimator.start();
        }
        else if(instance.equals("Sheer"))
        {
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView , Integer>(Integer.class, "Sheer") {
                @Override
                public void set(ImageView object, Integer value) {
                    showFrame(object, value,"Sheer");
                }

                @Override
                public Integer get(ImageView object) {
                    return null;
                }
            }, value);

            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sheerAnimator.start();
        }
    }

    /**
     * Acts only on "Curtain" or "Sheer", and any other string does nothing. Nulling the field
     * makes a second call a no-op.
     */
    public void cancelAnimation(String instance) {

        if(instance.equals("Curtain"))
        {
            if(curtainAnimator != null)
            {
                curtainAnimator.cancel();
                curtainAnimator = null;
            }
        }
        if(instance.equals("Sheer"))
        {
            if(sheerAnimator != null)
            {
                sheerAnimator.cancel();
                sheerAnimator = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both timers are cancelled so neither pollTask nor timeoutTask runs after the activity is
        // gone.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (deviceHandle != -1) {
            ClientCore.DestroyHandle(deviceHandle);
        }

        if (null != messageHandler) {
            // Drops queued channel events so handleCurtainEvent cannot touch views after
            // destruction.
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

}
