/*
 * Guides the user to switch on Bluetooth on a device. A looping hand animation acts out a double
 * tap on a tip image. Tapping the setting text, or double-tapping the tip, runs a LAN check, then
 * a Bluetooth start request, then opens the system Bluetooth settings. A one-thread scheduled
 * executor runs animationTask, which only posts message 1 to the handler; the handler plays the
 * four hand animators in sequence, and their end callbacks swap the tip image. initViews builds
 * the animators before starting the loop, and the executor is shut down after a successful start
 * and in onDestroyView.
 */
package com.cydedex.ui.devset.bluetooth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScreenUtil;

import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BluetoothPivotFragment extends BaseFragment implements Animator.AnimatorListener
{
    /**
     * The first sequence is posted 1000 ms after the loop starts, and scheduleWithFixedDelay waits
     * 2000 ms after each run before the next. The 900 ms sequence (400 + 50 + 50 + 400) fits
     * inside that gap.
     */
    private final long delayMs = 1000;
    private final long periodMs = 2000;

    /**
     * Time of the previous ACTION_DOWN on the tip, refreshed on every press whether or not it
     * starts a scan. Starting at 0 means the first press can never count as the second tap.
     */
    private long lastTouchTime = 0;
    private TimerTask animationTask;
    /**
     * Used as translationY values: the hand slides from 70 to 100, bounces up to 90 and back, then
     * returns to 70.
     */
    private int handStartY = 70;
    private int handEndY = 100;
    private ImageView tipImage;
    private ImageView handImage;
    private TextView settingText;
    private DeviceItem deviceItem = null;
    private BluetoothHelper bluetoothHelper = null;
    private Dialog dialog;
    /**
     * Set while the LAN check is pending so repeated taps don't start another one. It is cleared
     * when that result arrives, before the Bluetooth start request is made.
     */
    private boolean scanning = false;

    private ObjectAnimator slideDownAnim;
    private ObjectAnimator slideUpAnim;
    private ObjectAnimator bounceUpAnim;
    private ObjectAnimator bounceDownAnim;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // Overriding dispatchMessage handles every message here. Each message with what 1 builds a
        // new AnimatorSet that plays slide down, bounce up, bounce down and slide up one after
        // another.
        public void dispatchMessage(android.os.Message msg) {
            if (msg.what == 1) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(slideDownAnim, bounceUpAnim, bounceDownAnim, slideUpAnim);
                animatorSet.start();
            }
        }
    };

    /**
     * The key must match the one onCreate reads back with serializeFromArguments.
     */
    public static BluetoothPivotFragment newInstance(DeviceItem device) {
        BluetoothPivotFragment fragment = new BluetoothPivotFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_bluetooth_pivot, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem)serializeFromArguments("device_item");
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    protected void initViews() {
        final int screenWidth = ScreenUtil.getScreenWidth(activity);

        settingText = (TextView)findView(R.id.tv_bluetooth_setting);
        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        tipImage = (ImageView)findView(R.id.iv_bluetooth_tip);
        tipImage.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int[] location = new int[2];

                // getLocationInWindow shifts the view-relative x into window coordinates so it can
                // be compared with the screen centre. y stays relative to the view, so the 0–250
                // band is measured from the tip's top.
                v.getLocationInWindow(location);

                int touchId = event.getAction();
                float touchXOnScreen = location[0] + event.getX();
                float touchYOnScreen = event.getY();
                if (touchId == MotionEvent.ACTION_DOWN) {
                    // a double tap near the horizontal centre of the tip starts the scan
                    long currentTime = System.currentTimeMillis();
                    // Example: with screenWidth 1080 the centre is 540. A second press within 1000
                    // ms at window x 700 (540 − 700 = −160) and view y 120 passes; one at x 800
                    // (−260) does not.
                    if ((currentTime - lastTouchTime < 1000) && (screenWidth / 2 - touchXOnScreen > -250) && (screenWidth / 2 - touchXOnScreen < 250) && (touchYOnScreen > 0) && (touchYOnScreen < 250))
                    {
                        startScan();
                    }

                    lastTouchTime = currentTime;
                }

                // Returning false leaves the event unconsumed, so this listener only watches
                // presses.
                return false;
            }

        });

        handImage = (ImageView)findView(R.id.iv_bluetooth_hand);
        // Integer division puts the hand's left edge at the screen centre, e.g. 540 for width
        // 1080.
        handImage.setX(screenWidth / 2);
        handImage.setY(handStartY);

        // The animators must exist before the loop starts, because the handler passes them
        // straight to playSequentially.
        setupAnimators();

        startAnimationLoop();
    }

    /**
     * All four animators drive handImage's translationY; handEndY - 10 produces the 10-pixel
     * bounce. Registering this fragment on each of them lets onAnimationEnd react to every step.
     */
    private void setupAnimators() {
        slideDownAnim = ObjectAnimator.
                ofFloat(handImage, "translationY", handStartY, handEndY).
                setDuration(400);
        bounceUpAnim = ObjectAnimator.
                ofFloat(handImage, "translationY", handEndY, handEndY - 10)
                .setDuration(50);
        bounceDownAnim = ObjectAnimator.
                ofFloat(handImage, "translationY", handEndY - 10, handEndY).
                setDuration(50);
        slideUpAnim = ObjectAnimator.
                ofFloat(handImage, "translationY", handEndY, handStartY).
                setDuration(400);

        slideDownAnim.addListener(this);
        bounceUpAnim.addListener(this);
        bounceDownAnim.addListener(this);
        slideUpAnim.addListener(this);
    }

    private void startAnimationLoop() {
        // stopAnimationLoop shuts the executor down but leaves it assigned. A start after a stop
        // creates a fresh executor in its place.
        if (scheduler == null || scheduler.isShutdown())
            scheduler = new ScheduledThreadPoolExecutor(1);
        if (scheduler != null) {
            // Every scheduling call reuses the same animationTask, which the initializer block
            // below creates once per instance.
            scheduler.scheduleWithFixedDelay(animationTask, delayMs, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    private void stopAnimationLoop() {
        if (scheduler != null) {
            // shutdownNow cancels future runs, but a message already posted to the handler still
            // plays one more sequence.
            scheduler.shutdownNow();
        }
    }

    /**
     * A successful result with the device online hands on to connectDevice and keeps the loading
     * dialog open; any other result closes the dialog and shows the not-in-LAN message. A callback
     * arriving after the fragment is inactive returns early and leaves scanning set.
     */
    protected void startScan() {
        if (scanning == false) {
            scanning = true;
            dialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_bluetooth_finding_device);
            bluetoothHelper = new BluetoothHelper();
            bluetoothHelper.checkLanOnline(deviceItem.physical_id, new BluetoothHelper.DeviceStateListener() {
                @Override
                public void onDeviceState(int result, boolean isLanOnline) {
                    if (!isActive()) return;
                    scanning = false;

                    if (ResultUtils.isSuccess(result) && isLanOnline) {
                        connectDevice();
                    } else {
                        if (dialog != null)
                            dialog.cancel();

                        DialogUtils.showResMessage(getContext(), R.string.txt_not_in_lan, R.string.ok);
                    }
                }
            });
        }
    }

    /**
     * Reuses the open loading dialog by changing its message text. On success the loop stops and
     * the hand is hidden before the settings open; on failure the dialog closes and a toast names
     * the device.
     */
    private void connectDevice() {
        if (dialog != null) {
            TextView tvMessage = (TextView)dialog.findViewById(R.id.tv_message);
            tvMessage.setText(R.string.txt_bluetooth_starting_device);
        }

        bluetoothHelper = new BluetoothHelper();
        bluetoothHelper.startBluetooth(deviceItem.physical_id, new BluetoothHelper.ConnectCallback() {
            @Override
            public void onConnectResult(int result, JSONObject data) {
                if (!isActive()) return;

                if (ResultUtils.isSuccess(result)) {
                    stopAnimationLoop();
                    handImage.setVisibility(View.GONE);
                    openBluetoothSettings();
                } else {
                    if (dialog != null)
                        dialog.cancel();

                    AppUtil.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name));
                }
            }
        });
    }

    /**
     * The loading dialog is closed before leaving for the system Bluetooth settings screen.
     */
    private void openBluetoothSettings() {
        if (dialog != null)
            dialog.cancel();
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

        activity.startActivity(intent);
    }

    @Override
    public void onAnimationStart(Animator arg0) {
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        // Ends of slide down and bounce down show the pressed tip, and ends of bounce up and slide
        // up restore the normal tip, so each cycle shows two presses.
        if (arg0.equals(slideDownAnim) || arg0.equals(bounceDownAnim)) {
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_clicked);
        } else if (arg0.equals(bounceUpAnim) || arg0.equals(slideUpAnim)) {
            tipImage.setImageResource(R.drawable.devset_bluetooth_tip_normal);
        }
    }

    @Override
    public void onAnimationCancel(Animator arg0) {
    }

    @Override
    public void onAnimationRepeat(Animator arg0) {
    }

    private ScheduledThreadPoolExecutor scheduler;
    {
        animationTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Shuts the executor down along with the view, so it stops posting animation messages.
        stopAnimationLoop();
    }
}
