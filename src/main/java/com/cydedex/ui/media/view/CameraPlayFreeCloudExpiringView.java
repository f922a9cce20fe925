/*
 * Shows a one-line notice of how many free cloud days are left, or hides itself. Visibility is
 * worked out again by refresh from two stored settings and the current device each time the view
 * is bound, the device changes or the display configuration changes. Those three callbacks only
 * supply the device and the orientation to refresh, and the other player callbacks do nothing
 * here.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

/**
 * A bar over the video telling the owner that the free cloud service is running out. The service
 * state and the days left come from the start-up info (key_cvr_service_status 1 = free trial,
 * key_cloud_free_time = days). It is shown in portrait only.
 */
public class CameraPlayFreeCloudExpiringView extends LinearLayout implements CameraViewCallback {
    private final TextView textView;
    /**
     * Set by bind and onDeviceUpdated; while it is null, refresh always hides the bar.
     */
    private DeviceItem device;

    public CameraPlayFreeCloudExpiringView(Context context) {
        this(context, null);
    }

    public CameraPlayFreeCloudExpiringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        addView(textView);
        // Starts hidden so nothing shows before bind has run the checks once.
        setVisibility(GONE);
    }

    /**
     * Every condition must hold for the bar to show. For example, portrait, an owned device with
     * support_cvr 1, status 1 and days 3 gives "expires in 3 days". A missing days setting reads
     * as 0 and hides the bar. The text is only set when the bar shows, so a hidden bar keeps its
     * last text.
     */
    private void refresh(boolean portrait) {
        int status = AppSettings.getInt("key_cvr_service_status", 0);
        int days = AppSettings.getInt("key_cloud_free_time", 0);
        boolean show = portrait && device != null && device.isOwned() && device.support_cvr > 0
                && status == 1 && days > 0;
        if (show) {
            // Singular wording only for exactly one day; for example, 2 gives "expires in 2 days".
            textView.setText(days == 1 ? "Free cloud service expires in 1 day."
                    : "Free cloud service expires in " + days + " days.");
        }
        setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void bind(BasePlayFragment controller, DevicePlayer player, ActionListener listener) {
        device = controller.getDeviceItem();
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        refresh(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onDeviceUpdated(DeviceItem item) {
        device = item;
        refresh(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onDisplayConfigChanged(Configuration config) {
        // Reads the orientation from the configuration passed in, not from the view's resources.
        refresh(config.orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void setPlayer(DevicePlayer player) {
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
    }

    @Override
    public void onSwitchCamera() {
    }

    @Override
    public void onPreviewChanged(int flag) {
    }

    @Override
    public void onMessage(int msg, Message arg) {
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
    }

    @Override
    public void onPlayResult(int what, boolean success, String msg) {
    }

    @Override
    public void onPlayError(int what, String msg) {
    }

    @Override
    public void onFrameSizeChanged(int what, int value) {
    }
}
