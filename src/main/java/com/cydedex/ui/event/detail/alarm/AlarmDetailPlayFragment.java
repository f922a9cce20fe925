/*
 * Plays one alarm's recorded clip in a detail screen and shows a timeline of the same device's
 * other alarms around it. onCreate reads the alarm, screen type and device from the arguments.
 * initViews wires the controls, builds GMT time ranges from the alarm time, and starts paging the
 * device's alarm list; each page fills alarmItems, the alert strip and the timeline slices.
 * Playback always goes through playAlarm: a cached clip is handed straight to the AlertPlayer,
 * otherwise it is downloaded first behind a pie progress view. Callbacks from the player,
 * downloader, timeline and managers send most view updates through the shared handler and read or
 * change shared fields such as currentIndex, playbackBaseMillis and nextStartTime.
 */
package com.cydedex.ui.event.detail.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.common.TimeRange;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.DeviceCache;
import com.cydedex.config.DownloadTask;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.util.VideoDownloader;
import com.cydedex.support.util.ViewAnimUtil;
import com.cydedex.support.widget.PieChartProgressView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.status.PlayStatus;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.play.AbstractPlayFragment;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraPlaybackAlertView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

public class AlarmDetailPlayFragment extends BasePlayFragment implements View.OnClickListener, ActionListener
{

    /**
     * Log tag used by the debug lines in setupTimeline, adjustPlayerHeight, the paging callback
     * and initViews.
     */
    private final String                PLAY_TAG            = "NewAlarmDetailPlayFragment";

    /**
     * The handler compares message codes only against these constants, so each one just has to be
     * distinct from the others.
     */
    private final int MSG_NEXT_ITEM         = 2;
    private final int MSG_SET_STATUS        = 3;
    private final int MSG_ABSOLUTE_TIME   = 4;
    private final int MSG_ALARM_ITEM = 19;
    private final int MSG_TIME_INDICATOR = 20;
    private final int MSG_SHOW_PROGRESS = 21;
    private final int MSG_HIDE_PROGRESS = 22;

    private View rootView;
    private LinearLayout bottomButtons;
    private View cloudDescView;
    private RelativeLayout subscribeRoot;
    private View playerView;
    private TextView absoluteTimeView;
    private SimpleDraweeView pictureView;
    private View playOverlayView;

    /**
     * The alarm from the arguments, set in onCreate. Its from_id picks the device whose alarms are
     * paged, its create_time sets the timeline's day ranges, and onPlayerReady plays it first.
     */
    private AlarmItem                   alarmItem;
    /**
     * Holders for playable alarms. onCreate seeds it with only the argument alarm. currentIndex
     * selects the entry that createPlayer and downloadAlarmVideo use.
     */
    private List<AlarmItemHolder>       alarmList = null;
    private int                         pageSize            = 200;
    private int                         screenType;

    private int                         currentIndex        = 0;
    private boolean                     autoPlay            = true;
    /**
     * The last absolute second posted by OnAbsoluteTime. Repeated values are dropped so the label
     * is not reset several times a second.
     */
    private int                         lastAbsoluteTime  = 0;
    private PlayStatus                 playStatus          = PlayStatus.INVALID;
    /**
     * Slices shown on the timeline, in seconds. setupTimeline appends to this list on each call
     * and converts the whole list.
     */
    private List<RecordSlice>           recordSlices        = new ArrayList<RecordSlice>();
    /**
     * Every alarm loaded by the paging callback, with cloud_playback == 2 items removed. Timeline
     * taps search this list, and the alert view shows it once the last page arrives.
     */
    private List<AlarmItem>               alarmItems       = new ArrayList<AlarmItem>();
    private List<AlarmItem>               originalItems   = new ArrayList<>();
    private boolean                     alertFlag           = true;
    private boolean                     audioOn             = true;
    private boolean                     playing             = false;
    /**
     * Start value in seconds for the next page request, taken from the last item of a full page. 0
     * means the next request starts from the beginning.
     */
    private long                        nextStartTime       = 0;
    /**
     * Base for the on-screen clock. The time-indicator message adds the player timestamp, in
     * seconds, to this millisecond value.
     */
    private long                        playbackBaseMillis   = 0;
    private String                      pendingUrl          = "";
    /**
     * Request code passed with the READ_MEDIA_VIDEO permission request.
     */
    final int PERMISSION_REQUEST_CODE = 246;

    /* manager */
    private AlarmListManager            alarmManager;
    private DownloadTask                videoDownloadTask;
    private TextView                    subscribeButton;
    private PieChartProgressView        progressView;
    private CameraPlaybackTimeView      playbackTimeView;
    private LinearLayout                subscribeLayout;
    private TextView                    subscribeText;
    private CameraPlaybackAlertView     alertView;
    private DownloadTask                saveDownloadTask;
    private ImageView                   snapshotIcon;
    private ImageView                   calendarIcon;


    /**
     * Set after the first full page, so the alert view and timeline are drawn once from that page
     * while the later pages are still loading.
     */
    private boolean timeRangeReady = false;
    /**
     * Toggled by the alert icon and cleared by the calendar, clip, flash-back and snapshot items.
     * In this class it only drives the icon's look.
     */
    private boolean alertFilterOn = false;

    private ImageView                   alertIcon;
    private ImageView                   clipIcon;
    private ImageView                   flashBackIcon;
    private ImageView                   playIcon;
    private ImageView                   audioIcon;
    private ImageView                   fullscreenIcon;
    private TextView                    timeIndicator;
    private TimeRange currentDate;
    private DeviceManager deviceManager;
    private TimeRange yesterdayDate;
    private TimeRange nowDate;
    private int channelIndex;

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the fragment. Download, player and timeline callbacks post view changes here instead
     * of touching views themselves.
     */
    protected Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Sent by AlertItemClickListener. It plays the tapped alarm, moves the timeline to it
            // and rebases the clock on that alarm's GMT range.
            if (msg.what == MSG_ALARM_ITEM) {
                subscribeLayout.setVisibility(View.GONE);
                AlarmItem alarmItem = (AlarmItem) msg.obj;
                playAlarm(alarmItem);
                playbackTimeView.scrollToTime(alarmItem.create_time);
                playbackBaseMillis =
                        new TimeRange(alarmItem.create_time, new SimpleTimeZone(0, "GMT")).getBeginMillis();
                subscribeRoot.setVisibility(View.GONE);

            } else if(msg.what == MSG_NEXT_ITEM)
            {
                // Steps through alarmList and wraps around. With three holders the index goes 2,
                // then 3, which is reset to 0. Nothing happens when the list is empty.
                if (!AppUtils.isListEmpty(alarmList))
                {
                    currentIndex++;
                    if (currentIndex >= alarmList.size())
                    {
                        currentIndex = 0;
                    }
                }
                subscribeRoot.setVisibility(View.GONE);
            }else if(msg.what == MSG_SET_STATUS)
            {
                // Only the status object is stored. The download percentage sent in arg1 is not
                // read here.
                playStatus = (PlayStatus) msg.obj;
            }
            else if(msg.what == MSG_ABSOLUTE_TIME)
            {
                if (absoluteTimeView.getVisibility() != View.VISIBLE)
                {
                    absoluteTimeView.setVisibility(View.VISIBLE);
                }
                // arg1 holds seconds. Multiplying by 1000L keeps the product in long; as int it
                // would overflow past about 2,147,483 seconds.
                absoluteTimeView.setText(DateUtil.formatMillisGmt("yyyy-MM-dd HH:mm:ss", msg.arg1*1000L));
            }
            else if (msg.what == MSG_TIME_INDICATOR) {
                // The timeline is scrolled four seconds ahead of the frame, while the label shows
                // the exact time. With arg1 = 10 it scrolls to base + 14,000 ms and the label
                // shows base + 10,000 ms.
                playbackTimeView.scrollToTime(playbackBaseMillis + (msg.arg1 + 4L) * 1000L);
                timeIndicator.setText(DateUtil.formatMillisGmt("M/d hh:mm:ss a",playbackBaseMillis+msg.arg1*1000L));
            }
            else if (msg.what == MSG_SHOW_PROGRESS)

            {
                // Sent by queryAlarmItems when the server returned no alarms. The matching hide
                // message is sent when it returned some.
                subscribeRoot.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_HIDE_PROGRESS) {
                subscribeRoot.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 按云服务状态打开对应的网页
     */
    private void openWebPage(final int page) {
        LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
            @Override
            public void onRecv(int signalValue) {
                int status;
                if (signalValue == 0) {
                    status = 0;
                } else if (signalValue != -1 && signalValue != -2 && signalValue != -3) {
                    status = 1;
                } else {
                    status = -1;
                }
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("extra_fragment", BrowserFragment.class);
                intent.putExtra("load_url", ApiEndpoints.introduceUrl(status, page == 0 ? 1 : 2));
                startActivity(intent);
            }
        });
    }

    /**
     * Used when the camera hangs off a hub: the download right is checked on the hub's DeviceItem,
     * not the camera's. The owner, or a holder of the "vdownload" permission, gets the download;
     * anyone else sees a toast. A null device does nothing.
     */
    private void downloadWithPermission(final boolean isDownload, final AlarmItem alarm, String hubId) {
        if (deviceManager != null) {
            deviceManager.getDevice(hubId, new DeviceManager.DeviceCallback() {

                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        // 判断是否拥有下载权限
                        if (item.isOwned() || item.hasPermission("vdownload")) {
                            downloadVideoFile(isDownload, alarm);
                        } else {
                            AppUtil.showLongToastRes(com.cydedex.R.string.tip_status_video_download_limited);
                        }
                    }
                }
            });
        }
    }

    /**
     * The activity is closed only when the result is a success and the returned id list is not
     * empty. Any other result shows the delete-failed toast.
     */
    private void deleteAlarm(AlarmItem alarm) {
        alarmManager.deleteAlarm(alarm, new AlarmListManager.AlarmResultCallback() {
            @Override
            public void onResult(int result, List<String> ids) {
                if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(ids)) {
                    getActivity().finish();
                } else {
                    AppUtil.showShortToastRes(com.cydedex.R.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * Works on the holder at currentIndex, which is the argument alarm unless the index has moved.
     * DeviceManager is fetched lazily because this can run before initViews has set it. A
     * non-empty hub_id sends the permission check to the hub device; otherwise the camera's own
     * ownership or "vdownload" permission decides.
     */
    private void downloadAlarmVideo(final boolean isDownload) {
        final AlarmItem alarm = alarmList.get(currentIndex).alarmItem;
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.getDevice(alarm.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        if(!TextUtils.isEmpty(item.hub_id)){
                            downloadWithPermission(isDownload,alarm,item.hub_id);
                        }else {
                            if (item.isOwned() || item.hasPermission("vdownload")) {
                                downloadVideoFile(isDownload, alarm);
                            } else {
                                AppUtil.showLongToastRes(com.cydedex.R.string.tip_status_video_download_limited);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Saves the clip to the gallery. With isDownload false, a clip already in the gallery only
     * shows a toast. Progress is posted as a DOWNLOADING status with a percentage, for example 512
     * of 2048 bytes gives 25. A zero or negative total gives 0 instead of dividing.
     */
    private void downloadVideoFile(boolean isDownload, AlarmItem alarm) {
        if (!isDownload && VideoDownloader.hasPhotoVideo(context, alarm.video_url)) {
            // 下载图片或视频已存在，则不再下载
            AppUtil.showShortToastRes(com.cydedex.R.string.tip_save_image_already);
            return;
        }
        saveDownloadTask = VideoDownloader.downloadPhotoVideoWithTranscoding(context, alarm.video_url, alarm.from_id, 1,
                new DeviceCache.DownloadListener() {
                    @Override
                    public void onProgress(long totalBytes, long receivedBytes) {
                        Message msg = Message.obtain();
                        msg.what = MSG_SET_STATUS;
                        msg.obj = PlayStatus.DOWNLOADING;
                        if (0 < totalBytes) {
                            msg.arg1 = (int)(receivedBytes * 100 / totalBytes);
                        } else {
                            msg.arg1 = 0;
                        }
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onComplete(int nResult, File file) {
                        // The success toast needs both a success code and a file. Failures end
                        // silently.
                        if (ResultUtils.isSuccess(nResult) && file != null) {
                            AppUtil.showShortToastRes(com.cydedex.R.string.tip_save_image_success_new);
                        }
                    }
                });
    }

    /**
     * 加载提醒视频: 需要时先下载视频文件, 否则直接播放本地文件
     */
    private void loadAlarmVideo(boolean downloadFirst, AlarmItem alarm) {
        Logger.debugTagged("NewAlarmDetailPlayFragment", "alarmItem.url:" + alarm.video_url);
        if (downloadFirst) {
            final AlarmItem finalAlarm = alarm;
            videoDownloadTask = VideoDownloader.downloadVideoDefault(alarm.video_url, alarm.from_id, new DeviceCache.ProgressListener() {
                @Override
                public void onProgress(long totalBytes, long receivedBytes) {
                    // The product is taken in long before dividing. For example, 300 of 1200 bytes
                    // gives 25.
                    progressView.setProgress((int) (receivedBytes*100/totalBytes));
                }

                @Override
                public void onComplete(int nResult, File tmpFile, String strUrl) {
                    if (ResultUtils.isSuccess(nResult) && tmpFile != null) {
                        // A finished download plays only if its URL is the one this request was
                        // started for. Otherwise the completion is ignored and videoDownloadTask
                        // is kept.
                        if (strUrl.equals(finalAlarm.video_url)) {
                            videoDownloadTask = null;
                            progressView.setVisibility(View.GONE);
                            playAlarm(finalAlarm);
                        }
                    } else {
                        // On failure the task reference is dropped, but the progress view is left
                        // as it was.
                        videoDownloadTask = null;
                    }
                }

                public void onFinished(int code, File file) {
                    Log.e("aaa", "是否成功A   "+code);
                }
            });
        } else {
            updatePlayButtons(1);
            playLocalVideo(alarm);
            switchPlayState();
        }
    }

    /**
     * Runs when CloudDeviceManager has no device list yet. An empty or null result does nothing.
     * Otherwise the list is stored, the channel index of the alarm's device is computed, and the
     * device is handed to prepareDevice. It relies on deviceManager, which initViews sets before
     * calling it.
     */
    private void loadCloudDevices() {
        CloudUrlBuilder.queryCloudDevices(null, new CloudUrlBuilder.CloudDeviceCallback() {
            @Override
            public void onResult(int result, List<CloudDeviceItem> devs, String token) {
                if (devs != null && devs.size() > 0) {
                    deviceManager.getDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                        @Override
                        public void onDeviceLoaded(DeviceItem item) {
                            if (item != null) {
                                CloudDeviceManager.getInstance().setCloudDevices(devs);
                                channelIndex = CloudDeviceManager.getInstance().channelIndexOf(item);
                                prepareDevice(channelIndex, item);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Packs the alarm, device and screen type under the keys onCreate reads back. A missing screen
     * type defaults to 1 there.
     */
    public static AlarmDetailPlayFragment newInstance(AlarmItem alarm, int screenType, DeviceItem item) {
        AlarmDetailPlayFragment fragment = new AlarmDetailPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_alarm_item", alarm);
        bundle.putSerializable("device_item", item);
        bundle.putInt("extra_screen_type", screenType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 显示图片视图
     */
    private void showPicturePreview() {
        playView.setVisibility(View.VISIBLE);
        ViewAnimUtil.fadeIn(pictureView, 200);
    }


    /**
     * Chooses how to show an alarm. An empty URL, or one equal to "http", hides the player and
     * loads nothing. A clip already downloaded plays from the cache. Anything else shows the
     * progress view at 0 and downloads first. In every case the alarm is then marked read.
     */
    private void playAlarm(AlarmItem alarm) {
        if (TextUtils.isEmpty(alarm.video_url)) {
            // This writes into the alarm object itself, so later calls and createPlayer see the
            // fallback URL too.
            alarm.video_url = alarm.video_file_url;
        }
        if (AppUtils.isEmptyString(alarm.video_url) || "http".equals(alarm.video_url)) {
            playerView.setVisibility(View.INVISIBLE);
        } else if (VideoDownloader.isVideoDownloaded(alarm.video_url)) {
            progressView.setVisibility(View.GONE);
            loadAlarmVideo(false, alarm);
        } else {
            playerView.setVisibility(View.INVISIBLE);
            // 视频未下载,先显示进度视图
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress(0);
            loadAlarmVideo(true, alarm);
        }

        markAlarmRead(alarm);

    }

    /**
     * An initial load starts from 0 and flags the callback as the first load. Loading more starts
     * from nextStartTime.
     */
    private void loadAlarmList(boolean loadMore) {
        alarmManager.loadAlarms(alarmItem.from_id, null, null, pendingUrl, loadMore ? nextStartTime: 0, new AlarmQueryCallback(!loadMore));
    }

    /**
     * Pages through the device's alarms. A page holding exactly 100 items after filtering counts
     * as full: the next start becomes the last item's create_time / 1000 (for example 5,000,123 ms
     * gives 5,000) and another page is requested. A shorter page ends the paging and redraws the
     * alert view and timeline from everything gathered.
     */
    private class AlarmQueryCallback implements AlarmListManager.AlarmListCallback
    {
        boolean                     initialLoad;

        public AlarmQueryCallback(boolean initialLoad)
        {
            this.initialLoad = initialLoad;
        }

        @Override
        public void onResult(int nResult, List<AlarmItem> list, int total)
        {
            // Results arriving after the fragment stops being active are dropped before any view
            // is touched.
            if (!isActive())
            {
                return;
            }

            // The list is used without a null check, so the manager has to deliver a list even on
            // failure.
            Logger.info("AlarmItem = " + list.size());
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                AlarmItem alarmItem = (AlarmItem) iterator.next();
                // Alarms with cloud_playback == 2 are removed before counting, so a page that
                // loses items here is treated as the last page.
                if (alarmItem.cloud_playback == 2) {
                    iterator.remove();
                }
            }

            alarmItems.addAll(list);
            if (list.size() == 100) {
                nextStartTime = list.get(list.size() - 1).create_time/ 1000;
                Logger.info("mNextStart_time =  " + nextStartTime);
                // Only the first full page draws the alert view and timeline early, so something
                // is shown while the rest loads.
                if (!timeRangeReady) {
                    alertView.setData(list);
                    Logger.debugTagged(PLAY_TAG, "-----creat time:" + alarmItem.create_time);
                    setupTimeline(list, alarmItem.create_time);
                    timeRangeReady = true;
                }
                loadAlarmList(true);
            }else {
                // Resetting to 0 makes the next loadAlarmList(true) start from the beginning.
                nextStartTime = 0;
                alertView.setData(alarmItems);
                setupTimeline(alarmItems, alarmItem.create_time);
            }
        }

    }

    /**
     * A device whose type() returns 30 is skipped. Any other device is added to
     * CloudDeviceManager, and the app's device list is refreshed.
     */
    private void prepareDevice(int position, DeviceItem item) {
        if (item.type() == 30) {
            return;
        }
        CloudDeviceManager.getInstance().addDevice(item);
        CydedexApp.refreshDeviceList();
    }


    private void logOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * 截屏
     */
    private void takeSnapshot() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                requestVideoPermission();
                return;
            }
        } else {
            if (!PermissionUtil.hasPermission(context, 2)) {
                PermissionUtil.requestPermission(context, 2, 1);
                return;
            }
        }
        DeviceItem deviceItem = getDeviceItem();
        final String path = CacheFileUtil.getSnapshotFilePath(deviceItem.physical_id, getChannel());
        final MediaItem mediaItem = new MediaItem(path, 0, //
                deviceItem.device_name, deviceItem.physical_id, getChannel(), deviceItem.channelCount(), deviceItem.version());
        saveSnapshotToGallery(mediaItem, path, new AbstractPlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                Message msg = new Message();
                msg.obj = mediaItem;
                saveSnapshotToGallery(mediaItem.mPicture);
            }
        });
    }

    /**
     * 将图片存入相册
     * @param picUrl 文件路径
     */
    private void saveSnapshotToGallery(String picUrl) {
        String fileName = FileNameUtil.toFileName(picUrl) + ".jpg";

        final String tmp = CacheFileUtil.getDirPath("/shoai/photo/") + fileName;

        File tmpFile = new File(tmp);
        // 文件不存在
        if (!tmpFile.exists()) {
            ImageLoader.loadImage(UrlUtil.toFileUrl(picUrl), tmp,  new OnSaveListener() {
                @Override
                public void onResult(boolean isSuccess) {
                    try {
                        Uri uri = Uri.parse("file://" + tmp);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * 标记提醒已读
     */
    private void markAlarmRead(AlarmItem alarm) {
        if (alarm.if_read == 0) {
            alarmManager.markRead(alarm, 1, null);
        }
    }

    /**
     * Sets the player and picture heights from the screen width and the screen type: width /
     * 1.0625 for type 2, width / 1.3333334 for type 3, and width / 1.7777778 otherwise. For a
     * width of 1080, type 2 gives 1016 and the default gives 607.
     */
    private void adjustPlayerHeight() {

        int height;

        switch (screenType) {
            case 2:
                Logger.debugTagged(PLAY_TAG, "width:" + ScreenUtil.getScreenWidth(getContext()) + " length:"+ScreenUtil.getScreenHeight(getContext()));
                height = (int) (ScreenUtil.getScreenWidth(getContext()) / 1.0625f);
                break;
            case 3:
                height = (int) (ScreenUtil.getScreenWidth(getContext()) / 1.3333334f);
                break;
            default:
			height = (int) (ScreenUtil.getScreenWidth(getContext()) / 1.7777778f);
			break;
        }

        ViewGroup.LayoutParams lp = playerView.getLayoutParams();
        lp.height = height;
        playerView.setLayoutParams(lp);
        ViewGroup.LayoutParams lps = pictureView.getLayoutParams();
        lps.height = height;
        pictureView.setLayoutParams(lps);

    }



    /**
     * 初始化时间轴
     *
     * @param alarmList 提醒列表
     * @param playTime 重放的时间
     */
    private void setupTimeline(List<AlarmItem> alarmList, long playTime)
    {
        if (AppUtils.isListEmpty(alarmList) ) {
            return;
        }

        // sort
        Collections.sort(alarmList, new Comparator<AlarmItem>() {

            @Override
            public int compare(AlarmItem lhs, AlarmItem rhs) {
                return Long.valueOf(lhs.create_time).compareTo(rhs.create_time);
            }
        });

        // time range
        for (AlarmItem alarmItem : alarmList) {
            if (alarmItem.type == 11
                    || alarmItem.type == 24
                    || alarmItem.type == 25) {
                continue;
            }
            if (alarmItem.cloud_playback == 2) {
                continue;
            }
            recordSlices.add(new RecordSlice(alarmItem.from_id, alarmItem.create_time / 1000 - 5, alarmItem.create_time/ 1000 + 15, 1));
        }

        // Both branches set the same range, from yesterdayDate to the end of nowDate; only the log
        // text differs.
        if(alarmList.get(0).create_time < currentDate.getBeginMillis()){
            Logger.debugTagged(PLAY_TAG,"---2 day---");
            playbackTimeView.setSectionByOfftime(null);
            playbackTimeView.setTimeRange(yesterdayDate,nowDate.getEndMillis(),0L);
        }else {
            Logger.debugTagged(PLAY_TAG,"---1 day---");
            playbackTimeView.setSectionByOfftime(null);
            playbackTimeView.setTimeRange(yesterdayDate,nowDate.getEndMillis(),0L);
        }

        Logger.debugTagged(PLAY_TAG, "--begin time:" + playbackTimeView.getTimeAxisView().getBeginTime());
        Logger.debugTagged(PLAY_TAG, "--end time:" + playbackTimeView.getTimeAxisView().getEndTime());
        List timeSlices = Convertor.cloudToTime(recordSlices,playbackTimeView.getTimeAxisView().getBeginTime(),playbackTimeView.getTimeAxisView().getEndTime());

        Logger.debugTagged(PLAY_TAG,"--TimeSliceItem size:"+timeSlices.size());
        playbackTimeView.setSectionByOfftime(timeSlices);
           // 滚动到最新的时间
        if (playTime == 0) {
            playbackTimeView.scrollToTime(alarmList.get(alarmList.size() - 1).create_time);
        } else {
            playbackTimeView.scrollToTime(playTime);
        }
        playbackTimeView.setDragEnabled(true);
    }


    /**
     * 播放本地文件
     *
     * @param alarmItem 提醒条目
     */
    private void playLocalVideo(AlarmItem alarmItem) {
        String fileName = FileNameUtil.toFileName(alarmItem.video_url);
        String path = CacheFileUtil.getDirPath("/shoai/video/");
        File tmp = new File(path + fileName);
        path = tmp.getAbsolutePath();
        AlertPlayer player = ((AlertPlayer) getPlayer());
        if (player != null) {
            player.setPlayFilePath(path);
        }
    }

    /**
     * Bit 1 of flag refreshes the play overlay: states 3, 1 and 6 hide it, states 5, 4, 0 and 2
     * show it, and any other state leaves it as is. Bit 2 only queries the audio state. A flag of
     * 7 covers both bits.
     */
    private void updatePlayButtons(int flag) {
        AlertPlayer player = ((AlertPlayer) getPlayer());
        if (player != null) {

            // 播放状态
            if ((flag & 1) != 0) {
                int state = player.getPlayState();
                if (state == 3 || state == 1 || state == 6) {
                    playOverlayView.setVisibility(View.INVISIBLE);
                } else if (state == 5 || state == 4 || state == 0 || state == 2) {
                    playOverlayView.setVisibility(View.VISIBLE);
                }
            }

            // 声音状态
            if ((flag & 2) != 0) {
                player.getAudioState();
            }

        }
    }


    /**
     * Posts the absolute time only when the second changes. The sequence 100, 100, 101 sends two
     * messages.
     */
    @Override
    public void OnAbsoluteTime(int absoluteTime) {
        super.OnAbsoluteTime(absoluteTime);
        if (absoluteTime != lastAbsoluteTime) {
            lastAbsoluteTime = absoluteTime;
            Message msg = handler.obtainMessage(MSG_ABSOLUTE_TIME);
            msg.arg1 = absoluteTime;
            handler.sendMessage(msg);
        }
    }


    /**
     * Stops only in states 1, 3 and 6, the same set that hides the play overlay. Calls in other
     * states are ignored.
     */
    @Override
    public void stopPlayer() {
        int state = player.getPlayState();
        if (state == 1 || state == 3 || state == 6) {
            super.stopPlayer();
        }
    }

    /**
     * Builds the AlertPlayer from the alarm saved under "field_alarm" when state is being
     * restored, otherwise from the holder at currentIndex. Either way the URL fallback is applied,
     * the cached file path is set, and the argument alarm's aes_key is copied over, so alarmItem
     * must be set before this runs. Returns null when neither source exists.
     */
    @Override
    public VideoPlayer createPlayer(Bundle savedInstanceState) {
        Logger.info("------createVideoPlayer------");
        AlertPlayer player = null;
        AlarmItem item = null;
        if(savedInstanceState != null){
            item = (AlarmItem) savedInstanceState.getSerializable("field_alarm");
            if(TextUtils.isEmpty(item.video_url)){
                item.video_url = item.video_file_url;
            }
            String fileName = FileNameUtil.toFileName(item.video_url);
            String path = CacheFileUtil.getDirPath("/shoai/video/");
            File tmp = new File(path + fileName);
            path = tmp.getAbsolutePath();
            item.locale_video_file_path = path;
            item.aes_key = alarmItem.aes_key;
            player = new AlertPlayer(item);
        } else if (!AppUtils.isListEmpty(alarmList) && currentIndex < alarmList.size()) {
            item = alarmList.get(currentIndex).alarmItem;
            if(TextUtils.isEmpty(item.video_url)){
                item.video_url = item.video_file_url;
            }
            String fileName = FileNameUtil.toFileName(item.video_url);
            String path = CacheFileUtil.getDirPath("/shoai/video/");
            File tmp = new File(path + fileName);
            path = tmp.getAbsolutePath();
            item.locale_video_file_path = path;
            item.aes_key = alarmItem.aes_key;
            player = new AlertPlayer(item);
        }
        return player;
    }

    /**
     * Asks the manager for this device's alarms, passing the alarm id. After 100 ms the subscribe
     * area is hidden if any came back and shown if none did. A failure leaves it unchanged.
     */
    public void queryAlarmItems(AlarmItem alarm, DeviceItem deviceItem) {
        AlarmListManager.getInstance().getAlarmList(deviceItem.physical_id, alarm.id, new AlarmListManager.AlarmListCallback() {
            @Override
            public void onResult(int nResult, List<AlarmItem> list, int total) {
                if (ResultUtils.isSuccess(nResult)) {
                    if (list.size()>0) {
                        handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS,100);
                    }else {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS,100);
                    }
                }
            }
        });
    }


    @Override
    public void onPlayFlagChanged(int flag, int nPkts) {
        if (!isActive()) {
            return;
        }
        // Passes the player's flag straight to the button refresh, so the bit meanings there
        // apply.
        updatePlayButtons(flag);
    }

    @Override
    public YuvPlayView createPlayView(View view) {
        return (YuvPlayView) view.findViewById(R.id.yuvplayer_view);
    }

    /**
     * Runs only while the fragment is active. Flags 3, 4 and a failed 1 refresh the overlay and
     * toast any error. Flag 16 with success shows the picture and opens sound when autoPlay is set
     * and the audio state is not 3.
     */
    @Override
    public void onPlayStateChanged(int flag, boolean success, String msg) {
        if (!isActive()) {
            return;
        }
        Logger.info("flag = " + flag + " -- ok = " + success + " -- content = " + msg);
        switch (flag) {
            case 1:
                if (!success) {
                    updatePlayButtons(1);
                    AppUtil.showShortToast(msg);
                }
                break;
            // Case 7 falls through into case 6, so autoPlay ends up true for both flags. Both then
            // refresh both button bits and reach the base handler.
            case 7:
                autoPlay = false;
            case 6:
                autoPlay = true;
                updatePlayButtons(7);
                if (!success) {
                    AppUtil.showShortToast(msg);
                }
                super.onPlayStateChanged(flag, success, msg);
                break;

            case 3:
                updatePlayButtons(1);
                if (!success) {
                    AppUtil.showShortToast(msg);
                }
                break;

            case 4:
                updatePlayButtons(1);
                if (!success) {
                    AppUtil.showShortToast(msg);
                }
                break;
            case 16:
                if (success) {
                    updatePlayButtons(1);
                    showPicturePreview();
                    if (autoPlay && player != null && player.getAudioState() != 3) {
                        player.openSound();
                    }
                }
                break;
        }
    }

    /**
     * Flag 256 carries a Long tap time on the timeline. The first alarm in alarmItems whose window
     * contains the tap is played. The window runs from 5 s before create_time to 15 s after,
     * matching the slices; with create_time 100,000 ms, taps from 95,000 to 115,000 match. With no
     * match the subscribe layout is shown instead.
     */
    @Override
    public void onMessage(int flag, Message msg) {
        switch (flag) {
            case 256:
                if (alarmItems == null) {
                    return;
                }
                boolean hasAlert = false;
                final long tapTime = (Long) msg.obj;
                playbackTimeView.scrollToTime(tapTime);
                for (AlarmItem alarmItem : alarmItems) {
                    if (alarmItem.create_time + 15 * 1000 < tapTime) {
                        continue;
                    }
                    if ((alarmItem.create_time > tapTime + 5 * 1000)) {
                            continue;
                        }
                    hasAlert = true;
                    subscribeLayout.setVisibility(View.GONE);
                    playbackBaseMillis = new TimeRange(alarmItem.create_time, new SimpleTimeZone(0,"GMT")).getBeginMillis();
                    playAlarm(alarmItem);
                    return;
                }

                if (!hasAlert) {
                    subscribeLayout.setVisibility(View.VISIBLE);
                }


                break;
        }
    }

    @Override
    public void onPlayerReleased() {

    }

    @Override
    public void onPlayerReady(Bundle savedInstanceState) {
        // Plays the argument alarm as soon as the player exists, then binds the timeline to that
        // player with this fragment as its listener.
        playAlarm(alarmItem);
        playbackTimeView.bindLowPowerPlayer(this,(AlertPlayer) getPlayer(),this);
    }

    /**
     * Uses the same signal grouping as openWebPage: 0 gives lead text 0, -1/-2/-3 give 1, and any
     * other value gives 2.
     */
    public void startSignalMonitor() {
        LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
            @Override
            public void onRecv(int signalValue) {
                Log.e("aaa", "-------------  "+signalValue);
                switch (signalValue){
                    case 0:
                        playbackTimeView.showLeadText(0);
                        break;
                    case -1:
                    case -2:
                    case -3:
                        playbackTimeView.showLeadText(1);
                        break;
                    default:
                        playbackTimeView.showLeadText(2);
                        break;
                }
            }
        });
    }

    /**
     * Any pending indicator update is removed first, so a burst of frames leaves only the newest
     * timestamp, in seconds, to be shown.
     */
    @Override
    public void onVideoData(byte[] _y,byte[] _u, byte[] _v, int timestamp){
        super.onVideoData(_y, _u, _v, timestamp);
        handler.removeMessages(MSG_TIME_INDICATOR);
        Message msg = handler.obtainMessage(MSG_TIME_INDICATOR,timestamp);
        msg.arg1 = timestamp;
        handler.sendMessage(msg);
    }

    @Override
    public void onRenderRgb(int[] rgb565,int timestamp){
        super.onRenderRgb(rgb565,timestamp);
    }

    @Override
    public void onItemClick(int click) {
        // Forwards the click code to onMessage without a message object.
        onMessage(click, null);
    }

    /**
     * Timeline alert taps switch the clip only in player states 0, 1, 3, 4 and 6; in other states
     * the tap is ignored. Playback and streaming stop first, and any pending alarm message is
     * dropped so rapid taps play only the last one.
     */
    private class AlertItemClickListener implements CameraPlaybackAlertView.OnItemClickListener {

        @Override
        public void onItemClick(AlarmItem alarm) {
            int state = getPlayer().getPlayState();
            if (state == 0
                    || state == 1
                    || state == 3
                    || state == 4
                    || state == 6) {

                getPlayer().stopPlay();

                stopStreaming();
                handler.removeMessages(MSG_ALARM_ITEM);
                Message msg = handler.obtainMessage(MSG_ALARM_ITEM, alarm);
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * The order matters here. Views are found before alertView.init uses alarmItem from onCreate.
     * The GMT ranges are built before loadAlarmList, because its callback reads currentDate,
     * yesterdayDate and nowDate in setupTimeline. deviceManager is set before loadCloudDevices
     * needs it.
     */
    @Override
    protected void initViews() {
        playOverlayView = findView(R.id.iv_video_play);
        playerView = findView(R.id.yuvplayer_view);
        cloudDescView = findView(R.id.cloud_desc);
        absoluteTimeView = (TextView) findView(R.id.tv_absolute_time);
        pictureView = (SimpleDraweeView) findView(R.id.sdv_picture);
        subscribeButton = (TextView) findView(R.id.mTvSubcribe);
        subscribeRoot = (RelativeLayout) findView(R.id.mRlSubcribe);

        progressView = (PieChartProgressView) findView(R.id.pie_chart_progress);
        subscribeLayout = (LinearLayout) findView(R.id.ll_subscribe);
        subscribeLayout.setOnClickListener(this);

        subscribeText = (TextView) findView(R.id.txt_subscribe);
        subscribeText.setOnClickListener(this);
        alertView =(CameraPlaybackAlertView) findView(R.id.play_alert_view);
        alertView.init(getDeviceItem(),alertFlag,1,alarmItem);
        alertView.setNewOnItemClickListener(new AlertItemClickListener());
        alertIcon = (ImageView) findView(R.id.item_alert);
        clipIcon = (ImageView) findView(R.id.item_clip);
        snapshotIcon = (ImageView) findView(R.id.item_snapshot);
        flashBackIcon = (ImageView) findView(R.id.item_flash_back);
        calendarIcon = (ImageView) findView(R.id.item_calendar);


        // ImageView.setAlpha(int) takes 0 to 255, so 100 dims the icon to about 40 percent.
        calendarIcon.setEnabled(false);
        calendarIcon.setAlpha(100);

        flashBackIcon.setAlpha(100);
        if (AppConfig.isFullFeatureBuild()) {
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
        }else {
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
        }
        clipIcon.setAlpha(100);

        playIcon = (ImageView) findView(R.id.iv_play);
        audioIcon = (ImageView) findView(R.id.iv_audio);
        fullscreenIcon = (ImageView) findView(R.id.iv_enter_fullscreen);
        timeIndicator = (TextView) findView(R.id.tv_time_indicator);
        bottomButtons = (LinearLayout) findView(R.id.ll_bottom_button);

        audioIcon.setSelected(audioOn);
        playIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);
        alertIcon.setOnClickListener(this);
        clipIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        flashBackIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        findView(R.id.video_btn_save).setOnClickListener(this);

        if (AppConfig.isFullFeatureBuild()) {
            clipIcon.setEnabled(true);
            flashBackIcon.setEnabled(true);
        }else {
            clipIcon.setEnabled(false);
            flashBackIcon.setEnabled(false);
        }
        playbackTimeView = (CameraPlaybackTimeView)findView(R.id.camera_playback_time_view_port_alert);
        playbackTimeView.showTimeIndicator(false);
        playbackTimeView.showNewIndicator();
        playbackTimeView.hideAllItems();
        playbackTimeView.setSectionByOfftime(null);
        playbackTimeView.setOffSetTime(getDeviceItem().offset_seconds);
        playbackTimeView.getTimeAxisView().setStretchScale(200.0f);

        playbackTimeView.setCateryVisble(false);

        Logger.debugTagged(PLAY_TAG, "--did:" + alarmItem.from_id + "  time:"
                               + alarmItem.create_time);

        long currentTime = System.currentTimeMillis();
        // nowDate comes from the device clock. The alarm's own range and yesterdayDate, built
        // 86,400,000 ms (one day) earlier, are also in GMT, so the timeline spans the day before
        // the alarm through the current time.
        nowDate = new TimeRange(currentTime, new SimpleTimeZone(0,"GMT"));
        Logger.debugTagged(PLAY_TAG,"nowDate:" + nowDate.toString());

        long time = alarmItem.create_time;
        TimeRange currPlayDateDev = new TimeRange(time, new SimpleTimeZone(0,"GMT"));

        Logger.debugTagged(PLAY_TAG,"currPlayDateDev:"+currPlayDateDev.toString());

        currentDate = currPlayDateDev;
        yesterdayDate = new TimeRange(time - 86400000L,new SimpleTimeZone(0,"GMT"));
        Logger.debugTagged(PLAY_TAG,"yestoDay:"+yesterdayDate.toString());
        Logger.debugTagged("TimeAxisView","------TodayBeginTime:"+ currPlayDateDev.getBeginMillis());

        loadAlarmList(false);

        alertView.setInitView();
        // Until an alarm is played from the timeline, the clock counts from the beginning of the
        // argument alarm's range.
        playbackBaseMillis = currentDate.getBeginMillis();
        adjustPlayerHeight();
        playOverlayView.setOnClickListener(this);
        playerView.setOnClickListener(this);
        pictureView.setOnClickListener(this);

        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
        deviceManager.getDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem item) {
                if (item != null && item.isOwned()) {
                    item.type();
                }
            }
        });
    }

        // Without a cached cloud device list, the list is fetched and the device prepared.
        // Otherwise only the channel index is looked up.
        if (CloudDeviceManager.getInstance().getCloudDevices() ==  null){
            loadCloudDevices();
        }else {
            deviceManager.getDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        channelIndex = CloudDeviceManager.getInstance().channelIndexOf(item);
                    }
                }
            });
        }
        if (AppConfig.isFullFeatureBuild()) {
            startSignalMonitor();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Reads the arguments and seeds alarmList with the argument alarm before createPlayer can read
     * it. Screen type 2 hides the title bar. The alarm query runs only when both the device and
     * the alarm were passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        alarmManager = AlarmListManager.getInstance();
        alarmItem = (AlarmItem) serializeFromArguments("extra_alarm_item");
        screenType = intFromArguments("extra_screen_type", 1);
        if (screenType == 2) {
            setTitleBarVisible(false);
        }
        
        if (alarmList == null) {
            alarmList = new ArrayList<AlarmItemHolder>();
        }
        alarmList.add(new AlarmItemHolder(alarmItem));
        setAudioEnabled(false);
        DeviceItem item = (DeviceItem) serializeFromArguments("device_item");
        AlarmItem alarm = (AlarmItem) serializeFromArguments("extra_alarm_item");
        if(item != null && alarm != null) {
            queryAlarmItems(alarm, item);
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu id 3 asks for confirmation; only the positive button deletes the alarm.
        if (id == 3) {
            DialogUtils.showResDialogNoTitle(getContext(), R.string.dlg_delete_alert, R.string.cancel, R.string.delete, new
                                         DialogInterface
                                                 .OnClickListener()
                                 {

                                     @Override
                                     public void onClick(DialogInterface dialog, int which)
                                     {
                                         if (DialogInterface.BUTTON_POSITIVE == which)
                                         {
                                             deleteAlarm(alarmItem);
                                         }
                                     }
                                 });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears every queued message so handler work cannot touch views after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Screen type 2 ignores rotation. Portrait calls setFullscreen(true) and shows the bottom
     * buttons; landscape passes false and hides them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (screenType != 2) {
            setFullscreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                bottomButtons.setVisibility(View.VISIBLE);
            }else {
                bottomButtons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The player is stopped when the fragment pauses or detaches, but only if it is playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isPlaying()) {
            player.stopPlay();
        }
    }

    @Override
    public void onDetach() {
        if (isPlaying()) {
            player.stopPlay();
        }
        super.onDetach();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override

    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Forcing MATCH_PARENT on both sides makes the inflated root fill its container whatever
        // the layout file declares.
        rootView = inflater.inflate(R.layout.fragment_alarm_detail_play_new, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }


    /**
     * The flag is inverted before it reaches the play view, so true here means not fullscreen
     * there.
     */
    public void setFullscreen(boolean fullscreen) {
        AbsPlayView playView = this.playView;
        if (playView != null) {
            playView.setFullscreen(!fullscreen);
        }
    }

    /**
     * Status flags 1 and 2 both refresh only the play overlay; other flags are ignored.
     */
    @Override
    public void onStatusMessage(int flag, String msg) {
        if (!isActive()) {
            return;
        }
        switch (flag){
            case 2:
                updatePlayButtons(1);
                break;
            case 1:
                updatePlayButtons(1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_video_play:
            case R.id.video_btn_play:
                switchPlayState();
                break;
            case R.id.iv_audio:
                // The audio icon flips audioOn and its selected look, then calls the base
                // togglePlayPause.
                audioOn = !audioOn;
                audioIcon.setSelected(audioOn);
                togglePlayPause();
                break;
            case R.id.video_btn_audio:
                togglePlayPause();
                break;
            case R.id.mTvSubcribe:
                // Low-power devices open the subscription page; other devices open the cloud index
                // page.
                if (deviceItem.isLowpowerDevice()){
                    WebNavigator.openUrl(context, ApiEndpoints.subscribeServiceUrl());
                }else {
                    WebNavigator.openUrl(context, ApiEndpoints.cloudIndexUrl());
                }
                break;
            case R.id.txt_subscribe:
                // Low-power devices in the full-feature or standard build open the cloud page for
                // the device; everything else opens the package page.
                if (deviceItem.isLowpowerDevice() && (AppConfig.isFullFeatureBuild() || AppConfig.isStandardBuild())) {
                    WebNavigator.openCloud(context, deviceItem.physical_id);
                }else {
                    WebNavigator.openPackageUrl(context, getDeviceItem().physical_id);
                }
                break;
            case R.id.video_btn_save:
                // false means a clip already in the gallery is not fetched again.
                downloadAlarmVideo(false);
                break;
            case R.id.imageview_picture:
            case R.id.yuvplayer_view:
                logOrientation();
                break;
            case R.id.video_btn_full_screen:
            case R.id.video_btn_normal_screen:
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                break;
            case R.id.item_calendar:
                alertFilterOn = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.logLocation();
                break;
            case R.id.item_alert:
                alertFilterOn = !alertFilterOn;
                if (alertFilterOn) {
                    alertIcon.setSelected(true);
                    alertIcon.setImageResource(R.drawable.play_alert_selected);
                }else {
                    alertIcon.setSelected(false);
                    alertIcon.setImageResource(R.drawable.play_alert);
                }
                Logger.logLocation();
                break;
            case R.id.item_clip:
                alertFilterOn = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                if (AppConfig.isFullFeatureBuild()) {
                    openWebPage(0);
                }
                break;
            case R.id.item_flash_back:
                alertFilterOn = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.logLocation();
                if (AppConfig.isFullFeatureBuild()) {
                    openWebPage(1);
                }
                break;
            case R.id.iv_enter_fullscreen:
                Logger.info("--iv_enter_fullscreen--");
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                break;
            case R.id.iv_play:
                // The icon follows the playing field, which only this click flips, while
                // switchPlayState acts on the player's real state.
                playing = !playing;
                if (playing) {
                    playIcon.setImageResource(R.drawable.icon_play_play);
                }else {
                    playIcon.setImageResource(R.drawable.icon_play_pause);
                }
                switchPlayState();
                break;
            case R.id.item_snapshot:
                alertFilterOn = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                takeSnapshot();    //截屏
                Logger.logLocation();
                break;
            default:
                break;
        }
    }


    /**
     * Acts on the player's current state: 3 stops, 0 or 2 seeks to the fixed time string and
     * plays, and 4 unbinds the player. Other states do nothing. The player is cast and used
     * without a null check, so it must exist.
     */
    public void switchPlayState() {
        Logger.info("------switchPlayState------");
        AlertPlayer player = (AlertPlayer) getPlayer();
        int state = player.getPlayState();
        if(state == 3){
            stopPlayer();
        }else if(state == 0 || state == 2 ){
            player.seekAndPlay("17:23:45");
        }else if (state == 4){
            unbindPlayer();
        }

    }

    /**
     * Requests READ_MEDIA_VIDEO through the hosting activity with code 246, so the answer goes to
     * the activity's permission callback. When access is already granted it only logs.
     */
    public void requestVideoPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限,申请权限。
            Log.e("aaa", "------------------- 无权限  申请权限");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                                   PERMISSION_REQUEST_CODE); // 申请权限
        }else {
            Log.e("aaa", "------------------- 有权限");
        }
    }
}
