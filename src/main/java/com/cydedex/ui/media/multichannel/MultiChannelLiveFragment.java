/*
 * Shows live video for a block of up to four consecutive device channels, starting at channel
 * cameraPosition * 4, with one child fragment per channel. One of these channels, held in
 * currentIndex, is bound to the shared portrait, landscape and action-bar views, which a
 * CameraViewController drives as a group. Channel events arrive through channelPlayCallback and
 * are passed on only when they come from the current slot. View events arrive through
 * playerEventListener, which forwards them to the controller and to the current child fragment.
 * initData adds the views to the controller, so initView must have filled those fields first;
 * onStart and onDestroy use the controller that initData creates.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.callback.PlayerCallback;
import com.cydedex.ui.media.callback.SimpleListener;
import com.cydedex.ui.media.play.CameraPlayLauncher;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraViewController;
import com.cydedex.ui.media.view.MultiCameraActionBarView;

@SuppressLint("ValidFragment")
public class MultiChannelLiveFragment extends BaseFragment {

    /**
     * Indexed by slot 0..3, where slot i plays channel cameraPosition * 4 + i. Slot 0 is always
     * filled by initData; a higher slot stays null when its channel number is not below
     * device.channelCount().
     */
    private SimpleCameraPlayLiveFragment[] channelFragments = new SimpleCameraPlayLiveFragment[4];
    private CameraViewController presenter;
    private SimpleListener changeListener;
    private YuvImgView yuvPlaceholder1, yuvPlaceholder2, yuvPlaceholder3, yuvPlaceholder4;
    private View tipsView, tipsScrollView;

    private CameraLiveMediaView portraitView;
    private CameraLiveMediaView landscapeView;
    private MultiCameraActionBarView actionBarView;

    private DeviceItem device;
    /**
     * Slot (0..3) whose player is bound to the shared views; onCreate replaces the default with
     * the "extra_current_index" argument.
     */
    private int currentIndex = 0; //默认播放0通道
    /**
     * Index of the four-channel block, so the absolute channel of a slot is cameraPosition * 4 +
     * slot.
     */
    private int cameraPosition; //摄像机位置(从第0台按序号开始)

    /**
     * The three values go into the arguments Bundle, where onCreate reads them back; the two ints
     * are stored with putSerializable and read back with intFromArguments.
     */
    public static MultiChannelLiveFragment newInstance(DeviceItem device, int cameraPosition, int index) {
        MultiChannelLiveFragment fragment = new MultiChannelLiveFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putSerializable("extra_multi_camera_position", cameraPosition);
        args.putSerializable("extra_current_index", index);
        fragment.setArguments(args);
        return fragment;
    }

    private ActionListener playerEventListener = new ActionListener() {

        @Override
        public void onMessage(int messageId, Message message) {
            // The controller sees each message first and then the current child fragment; other
            // slots receive nothing.
            presenter.onMessage(messageId, message);
            channelFragments[currentIndex].onMessage(messageId, message);
            switch (messageId) {
                case 8:
                    // Message 8 applies the landscape ratio whatever the current orientation is.
                    updateViewRatio(true);
                    break;
                case 33554432:
                    // Opens the single-camera screen for the absolute channel, e.g. cameraPosition
                    // 2 and currentIndex 3 give channel 11.
                    CameraPlayLauncher.startSingleCameraPlayForResult(getActivity(), device, cameraPosition * 4 + currentIndex, 0, 0L, 2);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemClick(int position) {
            // A clicked position is handled as a message id with a null message, so it goes
            // through the same switch.
            onMessage(position, null);
        }
    };

    private PlayerCallback channelPlayCallback = new PlayerCallback() {

        @Override
        public void onStatusChanged(int index, CameraViewCallback.PlayStatus playStatus) {
            // Status from slots that are not current is dropped, so the shared views only reflect
            // the bound channel.
            if (index == currentIndex) {
                presenter.onStatusChanged(playStatus);
            }
        }

        @Override
        public void onResult(int reqType, int reqId, boolean result, String msg) {
            // Request results are forwarded whatever slot produced them, since no index is passed
            // in.
            presenter.onPlayEvent(reqId, result, msg);
        }

        @Override
        public void onProgress(int index, int total, int downloaded) {
            if (currentIndex == index) {
                presenter.onProgress(total, downloaded);
            }
        }

        @Override
        public void onStopped(int index) {
            // When the current slot stops, selectChannel binds that same slot again so the views
            // pick up its player.
            if (index == currentIndex) {
                selectChannel(index);
            }
        }

        @Override
        public void onReady(int index) {
            CameraPlayLauncher.startSingleCameraPlayForResult(
                    getActivity(), device, cameraPosition * 4 + currentIndex, 0, 0L, 2);
        }

        @Override
        public void onError(final int index) {

            Logger.logLocation();

            Message message = new Message();

            // The landscape view receives message 4096 in every case; its what field is 8 for the
            // current slot and 0 for any other.
            message.what = (index == currentIndex) ? 8 : 0;
            landscapeView.onMessage(4096, message);

            if (index == currentIndex) {
                return;
            }

            // 切换到其他通道前结束当前通道的录像、声音和对讲
            DevicePlayer player = channelFragments[currentIndex].getDevicePlayer();
            // Recording, sound and talk are each ended only when their state equals 3.
            if (player.getRecordState() == 3) {
                player.stopRecord();
            }
            if (player.getAudioState() == 3) {
                player.closeSound();
            }
            if (player.getTalkState() == 3) {
                player.stopTalk();
            }

            try {
                rebindChannel(index);
            } catch (Exception e) {
            }
        }

        @Override
        public void onPlayerChanged(int index, DevicePlayer player) {
            if (currentIndex == index) {
                presenter.setPlayer(player);
            }
        }
    };

    /**
     * Moves the selection to the given slot and binds that slot's fragment and player to all three
     * views. Compared with selectChannel, it also refreshes the record state of both media views
     * and sends STATUS_UPDATE_DEV_INFO after updatePlayStatus.
     */
    private void rebindChannel(int index) {
        for (int i = 0; i < channelFragments.length; i++) {
            if (channelFragments[i] != null) {
                channelFragments[i].setSelected(false);
            }
        }
        // Takes a slot with a non-null fragment; a null slot throws here before currentIndex is
        // changed.
        channelFragments[index].setSelected(true);
        currentIndex = index;

        // The old content is removed before bind so that only the new channel is shown.
        portraitView.removeAllViews();
        portraitView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);

        portraitView.updateRecordSelected();

        landscapeView.removeAllViews();
        landscapeView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);
        landscapeView.updateRecordSelected();

        actionBarView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);

        updatePlayStatus();

        presenter.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_UPDATE_DEV_INFO);
        // The listener is told the new slot only after the views and status are updated.
        if (changeListener != null) {
            changeListener.onEvent(currentIndex);
        }
        
    }

    @Override
    protected boolean isFeatureEnabled() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_live_multi, container, false);
    }

    public void setChangeListener(SimpleListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void initView() {
        portraitView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);//竖屏

        landscapeView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);//横屏

        actionBarView = (MultiCameraActionBarView) findView(R.id.camera_action_view);
        tipsView = findView(R.id.view_multi_screen_play_tips);
        tipsScrollView = findView(R.id.view_multi_screen_play_tips_scroll);
        yuvPlaceholder1 = (YuvImgView) findView(R.id.yuv_placeholder_1);
        yuvPlaceholder2 = (YuvImgView) findView(R.id.yuv_placeholder_2);
        yuvPlaceholder3 = (YuvImgView) findView(R.id.yuv_placeholder_3);
        yuvPlaceholder4 = (YuvImgView) findView(R.id.yuv_placeholder_4);

        updateTipsVisibility();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // All child fragments are added in one transaction, committed once at the end.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        channelFragments[0] = SimpleCameraPlayLiveFragment.newInstance(
                device, 0 + cameraPosition * 4, 0);
        channelFragments[0].setPlayCallback(0, channelPlayCallback);
        transaction.replace(R.id.fl_play_1, channelFragments[0]);

        // Example: cameraPosition 1 on a 6-channel device puts channels 4 and 5 in slots 0 and 1;
        // 6 and 7 fail the check, so slots 2 and 3 stay null.
        if (0 + cameraPosition * 4 + 1 < device.channelCount()) {
            channelFragments[1] = SimpleCameraPlayLiveFragment.newInstance(device, 1 + cameraPosition * 4, 1);
            channelFragments[1].setPlayCallback(1, channelPlayCallback);
            transaction.replace(R.id.fl_play_2, channelFragments[1]);
        }

        if (0 + cameraPosition * 4 + 2 < device.channelCount()) {
            channelFragments[2] = SimpleCameraPlayLiveFragment.newInstance(device, 2 + cameraPosition * 4, 2);
            channelFragments[2].setPlayCallback(2, channelPlayCallback);
            transaction.replace(R.id.fl_play_3, channelFragments[2]);
        }

        if (0 + cameraPosition * 4 + 3 < device.channelCount()) {
            channelFragments[3] = SimpleCameraPlayLiveFragment.newInstance(device, 3 + cameraPosition * 4, 3);
            channelFragments[3].setPlayCallback(3, channelPlayCallback);
            transaction.replace(R.id.fl_play_4, channelFragments[3]);
        }

        transaction.commit();

        // A new controller is created on each initData call and receives the portrait, landscape
        // and action-bar views.
        presenter = new CameraViewController();
        //绑定视图(区分横竖屏)
        presenter.addView(portraitView);

        presenter.addView(landscapeView);

        presenter.addView(actionBarView);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Releases the controller after the base class has finished its own teardown.
        presenter.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        presenter.onDisplayConfigChanged(newConfig);
        // Any orientation other than portrait, including undefined, is treated as landscape.
        boolean isLand = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT;
        updateViewRatio(isLand);

    }

    /**
     * 选择设备
     */
    public void selectChannel(int index) {
        currentIndex = index;

        portraitView.removeAllViews();
        portraitView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);

        landscapeView.removeAllViews();
        landscapeView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);

        actionBarView.bind(channelFragments[currentIndex],channelFragments[currentIndex].getDevicePlayer(),
                playerEventListener);

        if (changeListener != null) {
            changeListener.onEvent(index);
        }

        // Every existing fragment is cleared first, so at most one stays selected.
        for (int i = 0; i < channelFragments.length; i++) {
            if (channelFragments[i] != null) {
                channelFragments[i].setSelected(false);
            }
        }
        if (channelFragments[index] != null) {
            channelFragments[index].setSelected(true);
        }

        // Besides bind, both media views are also handed the player directly.
        portraitView.setPlayer(channelFragments[index].getDevicePlayer());
        landscapeView.setPlayer(channelFragments[index].getDevicePlayer());

        updatePlayStatus();

    }

    /**
     * Returns the sub-device for the current absolute channel, and only for a group device.
     * Example: cameraPosition 1 and currentIndex 2 read devices.get(6), which needs a list of 7 or
     * more entries; any other case returns null.
     */
    public DeviceItem getCurrentDevice() {
        DeviceItem result = null;
        if (device.isGroup()) {
            if (device.devices != null && device.devices.size() > currentIndex + cameraPosition * 4) {
                result = device.devices.get(currentIndex + cameraPosition * 4);
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orientation may have changed while the fragment was not started, so the controller and
        // ratios are brought in line with the current configuration.
        presenter.onDisplayConfigChanged(getResources().getConfiguration());
        boolean isLand = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        updateViewRatio(isLand);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //添加Option菜单
        setHasOptionsMenu(true);

        // Arguments are read here, before initData builds the child fragments from device and
        // cameraPosition.
        device = (DeviceItem) serializeFromArguments("device_item");
        cameraPosition = intFromArguments("extra_multi_camera_position", 0);
        currentIndex = intFromArguments("extra_current_index", 0);
        Logger.info("mInex = " + currentIndex);
    }

    /**
     * In landscape, both tips are hidden and each placeholder takes the screen aspect ratio, e.g.
     * 1920 / 1080 gives about 1.78. In portrait, the tips are worked out again and every
     * placeholder is fixed at 16/9.
     */
    private void updateViewRatio(boolean isLand) {

        if (isLand) {
            //隐藏使用提示
            if (tipsView.getVisibility() == View.VISIBLE) {
                tipsView.setVisibility(View.GONE);
            }
            if (tipsScrollView.getVisibility() == View.VISIBLE) {
                tipsScrollView.setVisibility(View.GONE);
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float vr = metrics.widthPixels * 1f / metrics.heightPixels;
            yuvPlaceholder1.setViewRatio(vr);
            yuvPlaceholder2.setViewRatio(vr);
            yuvPlaceholder3.setViewRatio(vr);
            yuvPlaceholder4.setViewRatio(vr);
        } else {
            //显示使用提示
            updateTipsVisibility();
            yuvPlaceholder1.setViewRatio(16f / 9);
            yuvPlaceholder2.setViewRatio(16f / 9);
            yuvPlaceholder3.setViewRatio(16f / 9);
            yuvPlaceholder4.setViewRatio(16f / 9);
        }
    }

    private void updatePlayStatus() {
        // The play state of the current player is read on both paths below.
        VideoPlayer player = channelFragments[currentIndex].getDevicePlayer();
        // NVR devices map play state 3 to playing and any other value to stopped, without checking
        // whether the channel is online.
        if(device.isNvr()){
            CameraViewCallback.PlayStatus playStatus = player.getPlayState() == 3
                    ? CameraViewCallback.PlayStatus.STATUS_DO_PLAYING : CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING;
            presenter.onStatusChanged(playStatus);
        }else{
            // Non-NVR devices look up the per-channel entry from getCurrentDevice to check whether
            // it is online. Without an entry (e.g. a room hub) the play state decides.
            DeviceItem currentDevice = getCurrentDevice();
            if (currentDevice != null && !currentDevice.isOnline()) {
                presenter.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
            } else {
                CameraViewCallback.PlayStatus playStatus = player.getPlayState() == 3
                        ? CameraViewCallback.PlayStatus.STATUS_DO_PLAYING : CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING;
                presenter.onStatusChanged(playStatus);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        boolean isShoeing = false;
        // Only the multi-camera activity can hold back the base behaviour; any other host always
        // falls through to super.
        if (activity instanceof MultiCameraPlayActivity) {
            isShoeing = ((MultiCameraPlayActivity) activity).isGridVisible();
        }
        boolean result;
        // Returning true while the grid is visible consumes Back without calling the base handler.
        if (isShoeing){
            result = true;
        }else{
            result = super.onBackPressed();
        }
        return result;
    }

    /**
     * Shows the two tips one after the other. The first tip shows until it is tapped; after that
     * the second shows until it is tapped; then neither shows. Each tap clears its preference flag
     * and runs this method again, which moves to the next step.
     */
    private void updateTipsVisibility() {
        if (PreferenceHelper2.getBoolean("key_is_shown_multi_screen_play_tips_1", true)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceHelper2.putBoolean("key_is_shown_multi_screen_play_tips_1", false);
                    updateTipsVisibility();
                }
            });
        } else {
            tipsView.setVisibility(View.GONE);
            // The click listener is removed together with the hidden view, so a hidden tip cannot
            // change a flag.
            tipsView.setOnClickListener(null);
        }

        // The second tip depends on the first flag as well, so it never shows at the same time as
        // the first.
        if (!PreferenceHelper2.getBoolean("key_is_shown_multi_screen_play_tips_1", true) &&
                PreferenceHelper2.getBoolean("key_is_shown_multi_screen_play_tips_2", true)) {
            tipsScrollView.setVisibility(View.VISIBLE);
            tipsScrollView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceHelper2.putBoolean("key_is_shown_multi_screen_play_tips_2", false);
                    updateTipsVisibility();
                }
            });
        } else {
            tipsScrollView.setVisibility(View.GONE);
            tipsScrollView.setOnClickListener(null);
        }
    }
}
