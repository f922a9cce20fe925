package com.cydedex.ui.media;

import android.os.Bundle;

import com.cydedex.ui.media.doorbell.CallingController;

/**
 * The live view of a doorbell opened by its call push ("call_state" 1): it rings until the call is
 * answered or refused in the calling view, and ends the call when the screen closes. The live
 * view's parts hear each call state while the screen is in front.
 */
public class DoorbellCameraPlayActivity extends CameraPlayActivity implements CallingController.CallingListener {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        if (mDeviceItem != null && getIntent().getIntExtra("call_state", 0) == 1) {
            CallingController.getInstance().ring(this, mDeviceItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallingController.getInstance().addListener(this);
        onCallStateChanged(CallingController.getInstance().getState());
    }

    @Override
    protected void onPause() {
        CallingController.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onCallStateChanged(int state) {
        if (getFragment() instanceof LivePlayFragment && ((LivePlayFragment) getFragment()).playViewController != null) {
            ((LivePlayFragment) getFragment()).playViewController.onCallStateChanged(state);
        }
    }

    @Override
    protected void onDestroy() {
        CallingController.getInstance().switchCamera();
        super.onDestroy();
    }
}
