/*
 * Shows the doorbell call panel with voice-message, refuse and accept actions, each forwarded to
 * the CallingController singleton that bind stores. bind must run before any click or camera
 * switch, because it also sets the play controller whose activity the voice message needs. Most
 * callback methods, and the mask-based item methods shaped like the action bar's, do nothing here,
 * so the panel reacts only to clicks, camera switches and visibility modes.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.play.BasePlayFragment;

/**
 * Bell Calling View
 */
public class CameraCallingView extends LinearLayout implements CameraViewCallback, View.OnClickListener {

    /**
     * Set in bind and read when a voice message is sent.
     */
    private BasePlayFragment playController;
    /**
     * Set in bind from the singleton; every click and camera switch goes through it.
     */
    private CallingController callingController;

    private TextView voiceMsgView;
    private TextView refuseView;
    private TextView acceptView;

    public CameraCallingView(Context context) {
        this(context, null);
    }

    public CameraCallingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraCallingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View.inflate(context, R.layout.media_view_doorbell_calling, this);

        voiceMsgView = findViewById(R.id.calling_tv_voice_msg);
        refuseView = findViewById(R.id.calling_tv_refuse);
        acceptView = findViewById(R.id.calling_tv_accept);

        voiceMsgView.setOnClickListener(this);
        acceptView.setOnClickListener(this);
        refuseView.setOnClickListener(this);
    }

    /**
     * Accepts the action bar's mask arguments but changes nothing.
     */
    public void setItemsEnable(int items, boolean handleClick) {

    }

    public void setItemsImageRes(int items, int resId) {

    }

    public void setItemsSelected(int items, boolean selected) {

    }

    public void setItemsVisibility(int items, int visibility) {

    }

    @Override
    public void onMessage(int what, Message message) {

    }

    @Override
    public void onSwitchCamera() {
        callingController.switchCamera();
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
        // The panel shows in modes 1, 3 and 5, where the action bar hides, and hides in modes 0, 2
        // and 4. In mode 4 both are hidden, and other modes leave it unchanged.
        switch (mode) {
            case 1:
            case 3:
            case 5:
                setVisibility(VISIBLE);
                break;
            case 0:
            case 2:
            case 4:
                setVisibility(GONE);
                break;
        }
    }

    @Override
    public void bind(BasePlayFragment playController, DevicePlayer player, ActionListener listener) {
        this.playController = playController;
        this.callingController = CallingController.getInstance();
        // The voice-message action is offered only when the device item is owned.
        voiceMsgView.setVisibility(playController.getDeviceItem().isOwned() ? VISIBLE : GONE);
    }

    @Override
    public void onFrameSizeChanged(int w, int h) {

    }

    @Override
    public void onPlayError(int what, String info) {

    }

    @Override
    public void onPlayResult(int msgId, boolean rep, String msg) {

    }

    @Override
    public void onDeviceUpdated(final DeviceItem item) {

    }

    @Override
    public void onPreviewChanged(int flag) {

    }

    @Override
    public void setPlayer(DevicePlayer player) {

    }

    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {

    }

    @Override
    public void onClick(View v) {
        // Unknown ids fall through to the default and do nothing.
        switch (v.getId()) {
            case R.id.calling_tv_accept:
                callingController.accept();
                break;
            case R.id.calling_tv_refuse:
                callingController.refuse();
                break;
            case R.id.calling_tv_voice_msg:
                // Sending a voice message needs the hosting activity and its support fragment
                // manager, both taken from the play controller.
                callingController.sendVoiceMessage(playController.getActivity(), playController.getActivity().getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusChanged(PlayStatus status) {

    }
}
