/*
 * Drives the home screen: it loads devices, scene modes, banners, an ad and notices, and reacts to
 * taps, pull-to-refresh, event-bus messages and preference changes. Network callbacks refill
 * deviceItems or modeInfos in place. They then either post MSG_REFRESH_DEV_LIST to handler or call
 * refreshSceneModes, so list updates pass through one place. The spinner is shared by a Timer and
 * handler: startLoadingAnimation shows it and schedules MSG_STOP_ANIM ten seconds later, and
 * finished loads may stop it sooner. initViews must assign the views before initData uses them,
 * and onCreate and onDestroy pair the preference listener.
 */
package com.cydedex.ui.homedevice;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PopInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.immersionbar.StatusBarHelper;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.refresh.OnRefreshListener;
import com.cydedex.support.refresh.PullToRefreshLayout;
import com.cydedex.support.util.ActivityHelper;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.widget.HomeWebCustomDlg;
import com.cydedex.support.widget.ModePopupWnd;
import com.cydedex.support.widget.banner.MatchImageView;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.support.widget.recycle.TouchableRecyclerView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.preset.PresetManagerFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.scene.SceneModeActivity;
import com.cydedex.ui.scene.SceneModeStore;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.cydedex.ui.smartz.SmartzHomeActivity;
import com.stx.xhb.xbanner.XBanner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for each tappable view in initViews and as the
 * SharedPreferences listener in onCreate, so all taps and preference changes arrive through
 * onClick and onSharedPreferenceChanged.
 */
public class HomeDeviceFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Version baseline for AppUtils.compareVersion in checkGooglePlayUpdate and in the
     * update-notice branch of handleEvent; that branch also stores it as the last noticed version.
     */
    private static final String MIN_VER = "6.0.3.02005";

    /**
     * Refilled in place (clear, then addAll) by both device-list callbacks and handed to
     * deviceAdapter; the handler reads its size to choose between the list and the empty-state
     * layout.
     */
    private List<DeviceItem> deviceItems = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;

    private TextView weatherTitle;
    private TextView locationText;
    private RelativeLayout msgLayout;
    private TextView msgCountText;
    private RelativeLayout adLayout;
    private ImageView adImageView;
    private ImageView addButton;
    private ImageView msgButton;
    private Dialog loadingDialog;

    private LinearLayout noticeLayout;
    private ImageView closeNoticeButton;
    private LinearLayout billNoticeLayout;
    private ImageView closeBillNoticeButton;

    private View sceneModeContainer;
    private TouchableRecyclerView sceneModeList;
    private SceneAdapter sceneModeAdapter;

    private View devMgrContainer;
    private LinearLayout noDevicesLayout;
    private DeviceListView deviceListView;

    /**
     * At most one pending stop timer: startLoadingAnimation cancels the previous Timer and
     * TimerTask before scheduling a new one, and onDestroyView cancels the Timer.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    private ImageView loadingView;

    private Animation loadingAnimation;
    private LinearInterpolator interpolator;

    /**
     * Millisecond time of the last forced-upgrade check run from MSG_REFRESH_DEV_LIST; starting at
     * 0 makes the first successful list refresh always run it.
     */
    private long lastUpdateTime = 0;
    private View weatherLayout;
    private List<BannerItem> bannerItems = new ArrayList<>();
    private XBanner banner;
    private FrameLayout bannerLayout;
    private ImageView closeBannerButton;
    private TextView modeNameText;
    private ImageView modeIcon;
    /**
     * Null until the first mode load or mode-button tap; read and reordered by refreshSceneModes,
     * handed to the scene adapter and to the mode popup.
     */
    private List<ModeInfo> modeInfos;
    /**
     * Holds the version string received with event 420; a tap on the notice passes it to
     * checkGooglePlayUpdate.
     */
    private String noticeUrl;
    /**
     * Both animators are built on first use and then reused, so they stay bound to the ad view
     * passed at that first call.
     */
    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;
    /**
     * Share-invite dialogs keyed by device physical_id, so showDeviceAlert keeps at most one open
     * per device; created lazily on first use.
     */
    private HashMap<String, Dialog> deviceDialogs;
    private PullToRefreshLayout refreshLayout;
    /**
     * Static, so shared by every instance of this fragment; banner bitmaps are stored by image URL
     * on load and the whole map is cleared in onDestroy.
     */
    static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    private SimpleDraweeView adImage;
    /**
     * The forced-upgrade dialog currently shown; showUpgradeDialog refuses to open another while
     * this one is showing.
     */
    private Dialog updateDialog;

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container) {
        // Inflated with a null parent, so the root's layout params are not resolved against
        // container here.
        return inflater.inflate(R.layout.fragment_home_device, null);
    }

    @Override
    protected void initData(final Bundle savedInstance) {
        // Header title: a fixed name for product variant six, otherwise the welcome string.
        if (AppConfig.isProductVariantSix()) {
            weatherTitle.setText("Brightline");
        } else
            weatherTitle.setText(AppUtil.getStringRes(R.string.welcome_home));
        // Posted to the scene list's queue so it runs after the view is attached; if modes have
        // not loaded yet, this first call only sets up the layout manager and adapter.
        sceneModeList.post(new Runnable() {
            @Override
            public void run() {
                refreshSceneModes();
            }
        });
        // The adapter gets the same deviceItems list that callbacks later refill, and
        // refreshLayout also keeps the list view and adapter for its pull handling.
        deviceAdapter = new DeviceListAdapter(getContext(), deviceItems);
        deviceListView.setAdapter(deviceAdapter);
        refreshLayout.setListView(deviceListView);
        refreshLayout.setDevAdapter(deviceAdapter);
        // Two loads start here: refreshDevices right away with the spinner, and loadDevices 300 ms
        // later, which also queries cloud status; the mode list is fetched after 5 s through
        // MSG_MODE_REFRESH.
        refreshDevices();

        deviceListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDevices();
            }
        }, 300);
        handler.sendEmptyMessageDelayed(MSG_MODE_REFRESH, 5000);

    }

    @Override
    protected void initViews() {
        StatusBarHelper.setupStatusBar(getActivity(), getToolbar());
        setTitle("");

        refreshLayout = (PullToRefreshLayout) findView(R.id.swipe_refresh_layout);
        weatherLayout = findView(R.id.ll_weather);
        weatherTitle = (TextView) findView(R.id.tv_title_weather);
        locationText = (TextView) findView(R.id.tv_sub_title_location);
        loadingView = (ImageView) findView(R.id.mIv_loading);
        addButton = (ImageView) findView(R.id.mIv_add);
        msgButton = (ImageView) findView(R.id.mIv_msg);
        msgLayout = (RelativeLayout) findView(R.id.rlt_msg);
        msgCountText = (TextView) findView(R.id.mTv_msg);
        msgCountText.setVisibility(View.GONE);
        adLayout = (RelativeLayout) findView(R.id.mRl_AD);
        adImage = (SimpleDraweeView) findView(R.id.mIv_ad);
        adImageView = (ImageView) findView(R.id.mIv_AD);
        noticeLayout = (LinearLayout) findView(R.id.rl_notice);
        closeNoticeButton = (ImageView) findView(R.id.iv_close_notice);
        billNoticeLayout = (LinearLayout) findView(R.id.rl_notice_bill);
        closeBillNoticeButton = (ImageView) findView(R.id.iv_close_notice_bill);
        modeNameText = (TextView) findView(R.id.tv_mode);
        modeIcon = (ImageView) findView(R.id.iv_mode_icon);
        findView(R.id.rl_mode).setOnClickListener(this);

        //没有未读消息时隐藏消息入口
        if (PreferenceHelper2.getInstance().getInt("key_unread_msg_number", 0) <= 0) {
            msgLayout.setVisibility(View.GONE);
        }
        // The header (scene modes, device management entry, empty-state view, banner) is inflated
        // separately and added as a list header, so its views are found on headerActionView rather
        // than through findView.
        View headerActionView = LayoutInflater.from(context).inflate(R.layout.header_home_device, null);
        sceneModeContainer = headerActionView.findViewById(R.id.container_scene_mode);
        sceneModeList = (TouchableRecyclerView) headerActionView.findViewById(R.id.scene_mode);
        devMgrContainer = headerActionView.findViewById(R.id.container_dev_mgr);
        noDevicesLayout = (LinearLayout) headerActionView.findViewById(R.id.ll_no_devices);
        banner = (XBanner) headerActionView.findViewById(R.id.banner);
        bannerLayout = (FrameLayout) headerActionView.findViewById(R.id.fl_banner);
        closeBannerButton = (ImageView) headerActionView.findViewById(R.id.iv_close_banner);
        closeBannerButton.setOnClickListener(this);
        // loadPopInfo fills the banner and may show the ad once its request returns; it does not
        // use deviceListView, so running it before that view is assigned is fine.
        loadPopInfo();
        deviceListView = (DeviceListView) findView(R.id.dev_list);
        deviceListView.addHeaderView(headerActionView);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        noDevicesLayout.setOnClickListener(this);
        weatherLayout.setOnClickListener(this);
        sceneModeContainer.setOnClickListener(this);
        devMgrContainer.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        adImageView.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        closeNoticeButton.setOnClickListener(this);
        billNoticeLayout.setOnClickListener(this);
        closeBillNoticeButton.setOnClickListener(this);
        if (AppConfig.isSmartzBrand()) {
            findView(R.id.mIv_back).setOnClickListener(this);
        }


        // Scrolling down brings the bottom ad back and scrolling up slides it away; both only
        // animate translationY, so the ad's visibility is unchanged.
        deviceListView.setOnScrollListener(new DeviceListView.OnScrollChange() {
            @Override
            public void ScrollDown() {
                slideInAd(adLayout);

            }

            @Override
            public void ScrollUp() {
                slideOutAd(adLayout);
            }
        });

        // Hands gestures between the horizontal scene list and pull-to-refresh: while the scene
        // list is dragged, pull-down is disabled and adapter touches follow the direction check;
        // enable restores pulling.
        sceneModeList.setCannPullListener(new TouchableRecyclerView.CannPullListener() {
            @Override
            public void checking(boolean down) {
                sceneModeAdapter.touchEnabled = down;
            }

            @Override
            public void disable() {
                refreshLayout.pullEnabled = false;
            }

            @Override
            public void enable() {
                refreshLayout.pullEnabled = true;
                refreshLayout.canPullDown = true;
            }
        });
        // When the scene list stops scrolling, taps on scene items and pull-down are re-enabled;
        // any other scroll state blocks taps so a swipe is not taken as a selection.
        sceneModeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == recyclerView.SCROLL_STATE_IDLE) {
                    sceneModeAdapter.touchEnabled = true;
                    refreshLayout.pullEnabled = true;
                    refreshLayout.canPullDown = true;
                } else
                    sceneModeAdapter.touchEnabled = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    // 开始刷新动画
    public void startLoadingAnimation() {
        // Start and stop both go through handler, so the view changes run on its thread even
        // though the stop fires on a Timer thread. Example: two calls 3 s apart cancel the first
        // timer, so the spinner stops 10 s after the second call unless hideLoading or a list
        // result stops it sooner.
        handler.sendEmptyMessage(MSG_START_ANIM);

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_STOP_ANIM);
            }
        };
        refreshTimer.schedule(refreshTask, DELAY_STOP_ANIM);

    }

    /**
     * Sorts modeInfos by the saved order, updates the header's current-mode label and icon, then
     * builds or updates the horizontal adapter and scrolls to the selected mode.
     */
    private void refreshSceneModes() {

        if (!AppUtils.isListEmpty(modeInfos)) {
            Map<Integer, Integer> modeOrders = SceneModeStore.getModeOrder();
            if (!AppUtils.isMapEmpty(modeOrders)) {
                //按保存的顺序排列，未排序的放在后面
                Collection<Integer> values = modeOrders.values();
                List<ModeInfo> valueList = new ArrayList<>();
                List<ModeInfo> disList = new ArrayList<>();
                for (ModeInfo s : modeInfos) {
                    if (!values.contains(s.mode_type)) {
                        disList.add(s);
                    }
                }
                // modeOrders maps a position (0, 1, 2 …) to a mode_type. Example: orders {0→2,
                // 1→0} with modes of types 0, 1, 2 give valueList [2, 0] and disList [1], so
                // modeInfos becomes types 2, 0, 1. The list is cleared and refilled in place
                // rather than replaced.
                for (int i = 0; i < modeOrders.size(); i++) {
                    for (ModeInfo s : modeInfos) {
                        if (modeOrders.get(i) == s.mode_type) {
                            valueList.add(s);
                            break;
                        }
                    }
                }
                modeInfos.clear();
                modeInfos.addAll(valueList);
                modeInfos.addAll(disList);
            }
        }

        // Each selected mode updates the label and icon, so if several are flagged the last one
        // wins; mode_type 0, 1 and any other value each pick a different drawable.
        if (modeInfos != null) {
            for (ModeInfo info : modeInfos) {
                Logger.debugTagged("Modeinfo", "mode name:" + info.mode_name + " isselect:" + info.isSelect);
                if (info.isSelect) {
                    String modeName = info.mode_name;
                    modeNameText.setText(modeName);
                    if (info.mode_type == 0) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);

                    } else if (info.mode_type == 1) {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    } else {
                        modeIcon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);

                    }

                }
            }
        }
        // The first call creates the layout manager and adapter and registers the adapter with
        // refreshLayout; later calls only pass the list to updateData.
        if (sceneModeAdapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            sceneModeList.setLayoutManager(linearLayoutManager);
            sceneModeAdapter = new SceneAdapter(getContext(), modeInfos);
            refreshLayout.setScenceAdapter(sceneModeAdapter);
            sceneModeList.setAdapter(sceneModeAdapter);
        } else {
            sceneModeAdapter.updateData(modeInfos);
        }
        // Scrolls to the first selected mode so it is visible; nothing moves when no mode is
        // selected.
        if (modeInfos == null || modeInfos.size() <= 0) return;

        for (int i = 0; i < modeInfos.size(); i++) {
            if (modeInfos.get(i).isSelect) {
                sceneModeList.scrollToPosition(i);
                break;
            }
        }

    }

    /**
     * Opens this app's store page only when the given version is newer than MIN_VER; the intent
     * carries the https store URL set by the last setData call.
     */
    private void checkGooglePlayUpdate(String version) {
        Logger.info("---checkGoogleplayNewVersion----");
        if (AppUtils.compareVersion(version, MIN_VER) > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Sends the comma-joined banner ids through LoginManager2.deleteDevice and, when the callback
     * runs, appends "_" plus those ids to key_banner_close. setupBanner later splits that value on
     * "_" and "," to hide closed banners. Example: closing banners 7 and 9 appends "_7,9".
     */
    public static void markBannerClosed(String ids) {
        LoginManager2.deleteDevice(ids, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject jsonObj) {
                Logger.debugTagged("robin", "-----jsonObj-----" + jsonObj.toString());
                AppSettings.putString("key_banner_close", AppSettings.getString("key_banner_close", "0000") + "_" + ids);

            }
        });

    }

    /**
     * Full reload: starts the cloud-status query, then requests the device list with type 2. On
     * success the list is refilled and the callback's third value is posted as msg.obj, which
     * MSG_REFRESH_DEV_LIST treats as a physical id for the share-invite alert. On failure the pull
     * ends with code 1 and the list is untouched.
     */
    private void loadDevices() {

        fetchCloudStatus();
        DeviceListLoader.getInstance().requestList(2, new DeviceListLoader.DeviceListListener() {
            @Override
            public void onResult(int errCode, List<DeviceItem> data, String clientTime) {
                if (ResultUtils.isSuccess(errCode)) {

                    if (deviceItems == null)
                        deviceItems = new ArrayList<DeviceItem>();
                    else
                        deviceItems.clear();

                    if (data != null)
                        deviceItems.addAll(data);

                    Message msg = Message.obtain();
                    msg.what = MSG_REFRESH_DEV_LIST;
                    msg.obj = clientTime;
                    handler.sendMessage(msg);
                } else {
                    refreshLayout.finishRefresh(1);
                }

            }
        });
        // Smartz builds also ask LoginManager2 for cloud status, passing no callback.
        if (AppConfig.isSmartzBrand()) {
            LoginManager2.fetchCloudStatus(null);
        }
    }

    /**
     * Lighter reload used by most events: it starts the spinner and requests the list through
     * deviceListCallback, which stops the spinner on result; it does not query cloud status.
     */
    private void refreshDevices() {

        startLoadingAnimation();
        //刷新设备
        DeviceListLoader.getInstance().requestList(2, deviceListCallback);
    }

    /**
     * Runs after returning from the upgrade screen. It looks for a device that is both an NVR and
     * flagged for forced upgrade and shows the dialog for the first match only, so devices are
     * handled one at a time.
     */
    private void checkForceUpgrade() {
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> data) {
                if (AppUtils.isListEmpty(data))
                    return;

                //通知是否NVR 且 需要强制升级
                for (DeviceItem item : data) {
                    if (!item.isForceUpgrade() || !item.isNvr())
                        continue;

                    showUpgradeDialog(item);
                    return;
                }
            }
        });
    }

    /**
     * Repaints rows from the adapter's current data without reloading; used for event 400.
     */
    public void notifyDeviceChanged() {
        deviceAdapter.notifyDataSetChanged();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void slideOutAd(final View adLayout) {
        // The view tag records the ad position: 2 after sliding out, 1 after sliding in, so
        // repeated scroll callbacks in the same direction do nothing. The animator moves the view
        // 300 px down over 300 ms.
        if (adLayout.getTag() != null && (int) adLayout.getTag() == 2) return;
        adLayout.setTag(2);
        if (hideAnimator == null) {
            hideAnimator = new ObjectAnimator();
            hideAnimator = ObjectAnimator.ofFloat(adLayout, "translationY", 0f, 300f);
            hideAnimator.setDuration(300);

        }
        hideAnimator.start();


    }

    private void slideInAd(final View adLayout) {

        // A null tag means the ad has never slid out, so there is nothing to bring back;
        // shouldShowAd is checked before the tag so a dismissed ad stays away.
        if (adLayout.getTag() == null) return;
        if (!shouldShowAd())
            return;
        if (adLayout.getTag() != null && (int) adLayout.getTag() == 1) return;
        adLayout.setTag(1);
        if (showAnimator == null) {
            showAnimator = new ObjectAnimator();
            showAnimator = ObjectAnimator.ofFloat(adLayout, "translationY", 300f, 0f);
            showAnimator.setDuration(300);
        }
        showAnimator.start();

    }

    /**
     * True in two cases. If key_main_ad_same is false, it is flipped to true, so that branch fires
     * once. Otherwise it returns key_main_ad_frist, which defaults to true and turns false when
     * the ad is tapped, closed or auto-hidden.
     */
    public boolean shouldShowAd() {
        if (!PreferenceHelper2.getInstance().getBoolean("key_main_ad_same", true)) {
            PreferenceHelper2.putBoolean("key_main_ad_same", true);
            return true;
        }
        if (PreferenceHelper2.getInstance().getBoolean("key_main_ad_frist", true))
            return true;
        return false;
    }

    /**
     * Marks the ad as seen, hides it and switches the host to tab 2; the host activity must be a
     * MainActivity or the cast throws.
     */
    public void onAdClicked() {
        PreferenceHelper2.putBoolean("key_main_ad_frist", false);
        hideAd();
        ((MainActivity) getActivity()).selectTab(2);
    }

    /**
     * Stops a running GIF from the last Fresco controller before hiding, so an animated ad does
     * not keep playing off screen.
     */
    public void hideAd() {
        if (adController != null && adController.getAnimatable() != null) {
            adController.getAnimatable().stop();

        }
        adLayout.setVisibility(View.GONE);

    }

    public void hideLoading() {
        handler.sendEmptyMessage(MSG_STOP_ANIM);
    }

    DraweeController adController;

    /**
     * Shows the saved ad only when shouldShowAd allows it and key_main_ad_url is set. GIF URLs get
     * an auto-playing Fresco controller kept in adController so hideAd can stop it; other URLs
     * load through ImageLoader.
     */
    public void showAd() {
        if (!shouldShowAd())
            return;
        // Hides first so a previous ad and its animation are cleared even when the new URL turns
        // out to be empty.
        hideAd();
        final String url = PreferenceHelper2.getInstance().getString("key_main_ad_url", "");
        final int delayTime = PreferenceHelper2.getInstance().getInt("key_main_ad_time", 0);
        if (TextUtils.isEmpty(url)) return;
        adLayout.setVisibility(View.VISIBLE);
        if (url.endsWith(".gif")) {
            adController = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(url).build();
            adImage.setController(adController);
        } else {
            ImageLoader.setViewImage(url, adImage);
        }
        //到时自动关闭广告
        if (delayTime > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreferenceHelper2.putBoolean("key_main_ad_frist", false);
                    hideAd();
                }
            }, delayTime * 1000);

        }
    }

    /**
     * The same NVR forced-upgrade search as checkForceUpgrade, through the callback that reports
     * an error code; a failed or empty result shows nothing. It runs from MSG_REFRESH_DEV_LIST at
     * most every ten minutes.
     */
    public void checkForceUpgradeDevices() {

        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int errCode, List<DeviceItem> data) {
                if (!ResultUtils.isSuccess(errCode)) {
                    return;
                } else if (AppUtils.isListEmpty(data)) {
                    return;
                }

                if (data.size() > 0) {
                    //通知是否NVR 且 需要强制升级
                    for (DeviceItem item : data) {
                        if (!item.isForceUpgrade() || !item.isNvr()) continue;
                        showUpgradeDialog(item);
                        return;
                    }
                }
            }
        });
    }

    /**
     * The codes are plain ints for handler and only need to be distinct; DELAY_STOP_ANIM is in
     * milliseconds (10 × 1000 = 10 000).
     */
    static final int MSG_REFRESH_DEV_LIST = 1001;
    static final int MSG_MODE_REFRESH = 1002;
    static final int MSG_REFRESH_LOCATION = 1005;
    static final int MSG_REFRESH_TEMPERATURE = 1006;
    static final int MSG_START_ANIM = 1003;
    static final int MSG_STOP_ANIM = 1004;
    static final int DELAY_STOP_ANIM = 10 * 1000;


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. List results, timer ticks and event-bus values are posted here so
     * view updates happen in one place.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DEV_LIST:
                    //stop refresh
                    refreshLayout.finishRefresh(0);
                    refreshLayout.pullEnabled = true;
                    refreshLayout.canPullDown = true;
                    if (deviceItems.size() > 0) {
                        noDevicesLayout.setVisibility(View.GONE);
                    } else {
                        noDevicesLayout.setVisibility(View.VISIBLE);
                    }

                    deviceAdapter.setData(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                    dismissLoading();
                    // msg.obj carries the third value from the list callback; a non-empty one
                    // opens the share-invite alert for that physical id.
                    String physicalId = (String) msg.obj;

                    if (!TextUtils.isEmpty(physicalId)) {
                        showDeviceAlert(physicalId);
                    }

                    // The gate is 10 × 60 × 1000 = 600 000 ms: the forced-upgrade check runs on
                    // the first refresh and then at most once per ten minutes, only when a list
                    // refresh happens.
                    long now = System.currentTimeMillis();
                    //每十分钟随设备列表刷新一次场景模式
                    if (now - lastUpdateTime > 10 * 60 * 1000) {
                        lastUpdateTime = now;
                        checkForceUpgradeDevices();
                    }
                    break;
                case MSG_MODE_REFRESH:
                    loadModeInfos();
                    break;
                case MSG_REFRESH_LOCATION:
                    String weatherInfo = (String) msg.obj;
                    locationText.setText(weatherInfo);
                    break;
                // Temperature values from event 418 arrive here but are not displayed.
                case MSG_REFRESH_TEMPERATURE:
                    break;
                case MSG_START_ANIM:
                    // Reloads the rotation with a linear interpolator so it spins at constant
                    // speed, then shows the spinner view.
                    loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_devlist_loading);
                    interpolator = new LinearInterpolator();
                    loadingAnimation.setInterpolator(interpolator);
                    loadingView.setAnimation(loadingAnimation);
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case MSG_STOP_ANIM:
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void showDeviceAlert(final String physicalId) {
        // Waits 2 s, loads the device by physical id and shows a share-invite dialog. An older
        // dialog for the same device is dismissed and dropped first, so each device has at most
        // one. The two buttons run device action 3 or 4 and remove the map entry.
        deviceListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().getDevice(physicalId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(final DeviceItem item) {
                        if (item != null) {

                            if (deviceDialogs != null && deviceDialogs.size() > 0 && deviceDialogs.containsKey(item.physical_id)) {
                                Dialog dialog = deviceDialogs.get(item.physical_id);
                                if (dialog != null)
                                    dialog.dismiss();
                                deviceDialogs.remove(item.physical_id);
                            }
                            Dialog dialog = DialogUtils.showShareInviteDialog(context, item,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            performDeviceAction(item, 3);
                                            deviceDialogs.remove(item.physical_id);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            performDeviceAction(item, 4);
                                            deviceDialogs.remove(item.physical_id);
                                        }
                                    });

                            // The map is created lazily here; the lookup above already skips a
                            // null map.
                            if (deviceDialogs == null) {
                                deviceDialogs = new HashMap<>();
                            }
                            deviceDialogs.put(item.physical_id, dialog);
                        }
                    }
                });
            }
        }, 2 * 1000);
    }

    protected void performDeviceAction(final DeviceItem item, final int action) {
        // Shows a loading dialog, runs the action, then reloads the list whatever the outcome; a
        // successful reload reaches MSG_REFRESH_DEV_LIST, which dismisses the dialog. The toast
        // depends only on the action's error code.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);

        DeviceManager.getInstance().doDeviceAction(item, action, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                loadDevices();
                if (ResultUtils.isSuccess(errCode)) {
                    AppUtil.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }


    /**
     * Opens the notification page in WebActivity hosting BrowserFragment; does nothing for a null
     * context.
     */
    public static void gotoMessageWeb(Context context) {
        Logger.info("---gotoWebMsg----");
        if (context == null) return;
        Intent accountIntent = new Intent(context, WebActivity.class);
        accountIntent.putExtra("extra_fragment", BrowserFragment.class);
        accountIntent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        accountIntent.putExtra("load_url", ApiEndpoints.notificationUrl());
        context.startActivity(accountIntent);
    }

    /**
     * Same as gotoMessageWeb but appends param to the URL unchanged, so callers supply the
     * separator (handleBannerRedirect passes a string starting with "&").
     */
    public static void gotoMessageWebWithParam(Context context, String param) {
        Logger.info("---gotoWebMsg---2-");
        if (context == null) return;
        Intent accountIntent = new Intent(context, WebActivity.class);
        accountIntent.putExtra("extra_fragment", BrowserFragment.class);
        accountIntent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        accountIntent.putExtra("load_url", ApiEndpoints.notificationUrl() + param);
        context.startActivity(accountIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match launches in this class: 3 from the upgrade screen in
        // showUpgradeDialog, 5 from AddDeviceActivity and 4 from SceneModeActivity. Code 1, used
        // for device management, has no case, so that return does nothing here.
        switch (requestCode) {
            case 3:
                checkForceUpgrade();
                break;
            case 5:
                //加载设备列表
                handleAddDeviceResult(data);
                break;
            case 4:
                loadModeInfos();
                break;
        }
    }

    private void loadModeInfos() {
        // Fetches the mode list; a non-null result replaces modeInfos in place and re-renders. A
        // null result leaves the current modes untouched, and the error code is not checked.
        LoginManager2.getModeList(new ApiCallbacks.ListListener<ModeInfo>() {
            @Override
            public void onResult(int errCode, List<ModeInfo> data) {

                if (data != null) {

                    if (modeInfos == null)
                        modeInfos = new ArrayList<>();
                    modeInfos.clear();
                    modeInfos.addAll(data);
                    refreshSceneModes();
                }
            }
        });
    }

    private void handleAddDeviceResult(Intent data) {
        // Always reloads the list. When the result also carries a devices list and add_dev_type 2,
        // it offers preset setup for the first new device.
        loadDevices();
        if (data != null && data.hasExtra("devices")) {
            List<DeviceItem> newDevices = (List<DeviceItem>) data.getSerializableExtra("devices");

            if (data.hasExtra("add_dev_type")) {
                int devType = (data.hasExtra("add_dev_type") ? data
                        .getIntExtra("add_dev_type", -1) : -1);
                if (devType == 2) {
                    showNewAccessDialog(newDevices);
                }
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showNewAccessDialog(final List<DeviceItem> deviceItems) {

        // Only the first device is considered, and the dialog appears only when its extend value
        // 25 is valid.
        final DeviceItem device = deviceItems.get(0);
        if (!device.isExtendValid(25, false)) {
            return;
        }
        String title = context.getString(R.string.dlg_title_preset_pivot_new_access);

        // Non-Chinese strings take the device name as a format argument; if formatting throws, the
        // unformatted title is kept.
        if (!CydedexApp.getLanguage().equals("zh")) {
            try {
                title = String.format(context.getString(R.string.dlg_title_preset_pivot_new_access), device.getDeviceName());
            } catch (Exception e) {

            }
        }
        DialogUtils.showMessageWithButtons(context, title, R.string.later, R.string.txt_set_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts, opening preset management for this device; the
                // "later" button just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(context, StandardActivity.class);
                    intent.putExtra("extra_fragment", PresetManagerFragment.class);
                    intent.putExtra("device_item", device);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // A single dispatcher for every view registered in initViews, keyed by view id.
        switch (view.getId()) {
            case R.id.rl_mode:

                // Adds a settings entry (mode_type 1001, not selected) to the end of modeInfos
                // once; the scan keeps later taps from adding it again. The popup is anchored to
                // rl_tb and reports clicks back to this fragment.
                boolean hasMode = false;
                if (modeInfos == null)
                    modeInfos = new ArrayList<>();
                for (ModeInfo info : modeInfos) {
                    if (info.mode_type == 1001) {
                        hasMode = true;
                    }
                }
                if (!hasMode) {
                    ModeInfo info = new ModeInfo();
                    info.isSelect = false;
                    info.mode_type = 1001;
                    info.mode_name = getString(R.string.txt_setting_item_mode_settings);
                    modeInfos.add(info);
                }


                Logger.info("--mModeInfos--:" + modeInfos.size());
                ModePopupWnd popupWindow = new ModePopupWnd(getContext(), findView(R.id.rl_tb), modeInfos, this);
                popupWindow.show();
                break;

            case R.id.iv_close_notice:
                noticeLayout.setVisibility(View.GONE);
                break;
            case R.id.iv_close_notice_bill:
                billNoticeLayout.setVisibility(View.GONE);

                break;
            case R.id.rl_notice:
                // Passes the version received with event 420 to checkGooglePlayUpdate; nothing
                // happens before that event has set it.
                if (!TextUtils.isEmpty(noticeUrl))
                    checkGooglePlayUpdate(noticeUrl);
                break;
            case R.id.rl_notice_bill:
                billNoticeLayout.setVisibility(View.GONE);
                WebNavigator.openPrimaryPage(getContext());
                break;
            case R.id.ll_no_devices:
                // Request code 5 routes the result to handleAddDeviceResult.
                AddDeviceActivity.startForResult(this, context, 5);
                break;
            case R.id.ll_weather:
                // Taps are ignored while the list is being pulled down, so a drag that ends on
                // this view does not open settings; the add button uses the same guard.
                if (refreshLayout.pullDistance > 0)
                    return;
                Intent weatherIntent = new Intent(context, HomeSettingActivity.class);
                context.startActivity(weatherIntent);
                break;
            case R.id.container_scene_mode: {
                SceneModeActivity.startSceneModeForResult(this, context, 4);
            }
            break;
            case R.id.container_dev_mgr: {
                Intent intent = new Intent(context, StandardActivity.class);
                intent.putExtra("extra_fragment", DeviceManagementFragment.class);
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.mIv_msg:

                // Resets the unread count to 0 before opening messages; the preference listener
                // also hides msgLayout for any count of 0 or less.
                PreferenceHelper2.getInstance().putInt("key_unread_msg_number", 0);
                msgLayout.setVisibility(View.GONE);
                gotoMessageWeb(getActivity());

                break;
            case R.id.mIv_AD:
                // The close icon only marks the ad seen and hides it, while a tap on the ad area
                // also switches tab through onAdClicked.
                PreferenceHelper2.putBoolean("key_main_ad_frist", false);
                hideAd();

                break;
            //广告跳转
            case R.id.mRl_AD:
                onAdClicked();
                break;
            case R.id.mIv_add:
                if (refreshLayout.pullDistance > 0)
                    return;
                AddDeviceActivity.startForResult(this, context, 5);
                break;
            case R.id.iv_close_banner:
                //关闭之后记录是否需要显示
                if (bannerLayout != null) {
                    bannerLayout.setVisibility(View.GONE);
                }
                // Joins every current banner id with commas, e.g. ids 7 and 9 give "7,9", for
                // markBannerClosed to store; setupBanner then hides the banner while all of those
                // ids are stored.
                StringBuilder sb = new StringBuilder();
                List<PopInfo.Banner> banners = PopInfo.getBanners();
                for (int i = 0; i < banners.size(); i++) {
                    sb.append(banners.get(i).id);
                    if (i != banners.size() - 1)
                        sb.append(",");
                }
                markBannerClosed(sb.toString());
                break;
            case R.id.mIv_back:
                // The back button is only registered for Smartz builds in initViews.
                startActivity(new Intent(getContext(), SmartzHomeActivity.class));
                break;
        }
    }

    private void setupBanner() {

        // Runs when pop info loads. It sizes the banner to half the screen height, fills
        // bannerItems from PopInfo and shows the container only if at least one banner id is
        // missing from key_banner_close.
        if (banner == null) return;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ScreenUtil.getScreenHeight(context) / 2;

        banner.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        banner.setOnItemClickListener(new XBanner.OnItemClickListener() {

            @Override
            public void onItemClick(XBanner banner, Object model, View view, int position) {
                Logger.info("click pos:" + position);
                BannerItem b = (BannerItem) model;
                Logger.info("b.redirect:" + b.redirect + "   title:" + b.title);
                handleBannerRedirect(b.redirect, b.link, b.title);
            }
        });

        String bannerTag = AppSettings.getString("key_banner_close","");
        Logger.info("idTAG:" + bannerTag);
        boolean show = false;
        List<PopInfo.Banner> banners = PopInfo.getBanners();
        for (int i = 0; i < banners.size(); i++) {

            PopInfo.Banner b = banners.get(i);
            // The stored value is split on both "_" and ",", matching how markBannerClosed joins
            // ids. Example: a stored value ending in "_7,9" hides banners 7 and 9, but a new
            // banner 11 sets show. Closed banners are still added to bannerItems.
            if (!Arrays.asList(bannerTag.split("[_,]")).contains(b.id))
                show = true;
            bannerItems.add(new BannerItem(b.url, b.redirect, b.link,b.version, b.title));
        }
        if (show)
            bannerLayout.setVisibility(View.VISIBLE);
        else
            bannerLayout.setVisibility(View.GONE);
        // Without server banners, local placeholders are used. Version -99 marks them, imageUrl
        // "1" or "2" picks a bundled drawable in loadBanner, and redirects 5 and 6 apply on tap;
        // the second is added only for the main brand.
        if (bannerItems.size() == 0) {
            bannerItems.add(new BannerItem("1", 5, "",-99,""));
            if (AppConfig.isMainBrand()) {
                bannerItems.add(new BannerItem("2", 6, "",-99,""));

            }
        }
        // Auto-play is turned on only when there is more than one item.
        if (bannerItems.size() > 1) {
            banner.setAutoPlayAble(true);
        }

        banner.setBannerData(R.layout.layout_fresco_banner_iv_new, bannerItems);
        banner.loadImage(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                final MatchImageView imageView = (MatchImageView) view.findViewById(R.id.banner_image_view);
                final BannerItem item = (BannerItem) model;


                // Placeholders use bundled drawables. Real banners are fetched by URL, cached in
                // bitmapCache and set only when a non-null bitmap arrives; progress, cancel and
                // failure leave the view unchanged.
                if (item.version == -99) {
                    if (item.imageUrl.equals("1"))
                        imageView.setImageResource(R.drawable.newbanner1);
                    else if (item.imageUrl.equals("2"))
                        imageView.setImageResource(R.drawable.newbanner2);
                } else {
                    ImageLoader.loadImage(item.imageUrl, new ImageLoadingListener() {
                        @Override
                        public void onSuccess(Bitmap result) {

                            if (result != null) {
                                bitmapCache.put(item.imageUrl, result);
                                imageView.setImageBitmap(bitmapCache.get(item.imageUrl));
                            }

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onCancelation() {

                        }

                        @Override
                        public void onFailure(String failureReason) {

                        }
                    });
                }
            }
        });
    }

    private void handleBannerRedirect(int redirect, String link, String title) {
        // A tracking query string. Only the source part is URL-encoded; title is inserted as
        // given.
        String urlExt = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(AppConfig.getLogPrefix() + "Homepage banner") + "&utm_medium=" + "Referral";

        // Maps a banner's redirect code to a destination, and codes without a case do nothing.
        // Codes 2 to 5 and 13 switch tabs on the host, which must be a MainActivity. Most web
        // targets receive the tracking string prefixed with "&".
        switch (redirect) {
            case 2:
                ((MainActivity) context).selectTab(1);
                break;
            case 3:
                ((MainActivity) context).selectTab(2);

                break;
            case 4:
                ((MainActivity) context).selectTab(MainActivity.meTabIndex);
                break;
            case 5:
                ((MainActivity) context).selectTabWithUrl(2, 0, title);
                break;
            case 6:
                urlExt = "&" + urlExt;
                WebNavigator.openShopWithPath(context, urlExt);
                break;
            case 7:
                urlExt = "&" + urlExt;
                PreferenceHelper2.putBoolean("key_new_activity", false);
                WebNavigator.openActivitiesWithPath(context, urlExt);
                break;
            case 8:
                urlExt = "&" + urlExt;
                WebNavigator.openVouchersWithPath(context, urlExt);
                break;
            case 9:
                urlExt = "&" + urlExt;
                WebNavigator.openHelpAndSupportWithPath(context, urlExt);
                break;
            case 10: {
                //新版本
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }

            case 12:
                urlExt = "&" + urlExt;
                gotoMessageWebWithParam(context, urlExt);
                break;
            case 13:
                ((MainActivity) context).selectTabWithUrl(2, 2, title);
                break;
            case 14://跳转到支付
                urlExt = "&" + urlExt;
                WebNavigator.openUrl(context, ApiEndpoints.paymentCheckoutUrl() + urlExt);
                break;
            case 15:
                // For a custom link the separator comes from the link itself: "?" starts the query
                // when the link has none, "&" extends an existing one.
                if (link.contains("?"))
                    urlExt = "&" + urlExt;
                else
                    urlExt = "?" + urlExt;
                WebNavigator.openUrl(context, link + urlExt);
                break;
            case 16:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri contentUrl = Uri.parse(link);
                intent.setData(contentUrl);
                //只有存在能打开该链接的应用时才启动Activity
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    this.startActivity(intent);
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registers this fragment for preference changes; onDestroy unregisters it, so the two
        // must stay paired.
        if (PreferenceHelper2.getInstance() != null) {
            SharedPreferences p = PreferenceHelper2.getInstance().getPreferences();
            if (p != null)
                p.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (PreferenceHelper2.getInstance() != null) {
            SharedPreferences p = PreferenceHelper2.getInstance().getPreferences();
            if (p != null)
                p.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Clears the static banner cache, which also drops bitmaps stored by any other instance.
        bitmapCache.clear();
    }

    @Override
    protected boolean isShowTitle() {
        return true;
    }

    @Override
    protected boolean isNeedBack() {
        return false;
    }

    @Override
    protected boolean isNeedLoadingView() {
        return false;
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    private void loadPopInfo() {

        // Requests pop-up configuration through LoginManager2.logoutRequest. Only when the call
        // succeeds and PopInfo.parsePopInfo accepts the JSON are the banner, the ad and the
        // subscribe check run, so all three depend on the same parsed PopInfo.
        LoginManager2.logoutRequest(new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject results) {
                if (ResultUtils.isSuccess(resultCode) && PopInfo.parsePopInfo(results)) {
                    setupBanner();
                    showAd();
                    checkSubscribeVersion();
                }
            }
        });

    }

    public void checkSubscribeVersion() {

        // Shows the subscribe dialog once per PopInfo.getMainBotad().version: it appears when that
        // version is above the stored one (default -1) and the main popup has a link. That version
        // is then stored, so the same version does not show it again.
        int subscribleVersion = PreferenceHelper2.getInstance().getInt("key_main_subscrible_version", -1);
        if (PopInfo.getMainBotad().version > subscribleVersion && !TextUtils.isEmpty(PopInfo.getMainPopup().link)) {
            new SubscribeDialog(getContext()).show();
            PreferenceHelper2.getInstance().putInt("key_main_subscrible_version", PopInfo.getMainBotad().version);
        }
    }


    @Override
    protected void handleEvent(EventMessage event) {
        super.handleEvent(event);
        // Event codes fall into four groups: refreshDevices (spinner, no cloud query), loadDevices
        // (cloud query too), mode reloads and updates that only touch views.
        switch (event.what) {
            case 8:
            case 25:
            case 100:
            case 333:
            case 338:
                refreshDevices();
                break;
            case 26:
                refreshSceneModes();
                break;
            case 13:
            case 20:
            case 101:
            case 212:
            case 308:
            case 415:
                loadDevices();
                break;
            //清除红点
            case 322: {
                // Zeroes every device's unread count and rebinds without a network request;
                // onSharedPreferenceChanged does the same when key_alarm_info is emptied.
                if (deviceItems != null) {
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.setData(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 307: {
                loadModeInfos();
            }
            break;
            case 332: {
                // arg1 == 1 selects the spinner reload; any other value selects the full reload.
                if (event.arg1 != 1)
                    loadDevices();
                else
                    refreshDevices();
            }
            break;
            case 400: {
                notifyDeviceChanged();
            }
            break;

            case 417:
                // Location and temperature values are forwarded to handler, which sets the
                // location text and ignores temperature.
                Message msgLocation = handler.obtainMessage();
                msgLocation.what = MSG_REFRESH_LOCATION;
                msgLocation.obj = event.obj;
                handler.sendMessage(msgLocation);
                break;
            case 418:
                Message msgTemperature = handler.obtainMessage();
                msgTemperature.what = MSG_REFRESH_TEMPERATURE;
                msgTemperature.obj = event.obj;
                handler.sendMessage(msgTemperature);
                break;
            case 420: {
                // Decides whether to show the update notice for the version in event.obj. result >
                // 0 means that version is newer than MIN_VER; gpCompareResult compares the last
                // stored version with MIN_VER and stays 0 when none is stored. Times are stored in
                // seconds.
                noticeUrl = (String) event.obj;
                //此处通知升级
                int result = AppUtils.compareVersion(noticeUrl, MIN_VER);
                int lastUpdateCount = AppSettings.getInt("key_last_update_count", 0);
                String lastGpUpdateVersion = AppSettings.getString("key_last_update_version", "");
                int gpCompareResult = 0;
                if (!TextUtils.isEmpty(lastGpUpdateVersion))
                    gpCompareResult = AppUtils.compareVersion(lastGpUpdateVersion, MIN_VER);
                long lastGpUpdateTime = AppSettings.getLong("key_last_update_time", 0);

                boolean needMonth = false;
                // Seven days is 7 × 24 × 3600 = 604 800 s; a stored time of zero never counts as
                // elapsed.
                if (lastGpUpdateTime > 0 && System.currentTimeMillis() / 1000 - lastGpUpdateTime > 7 * 24 * 3600) {
                    needMonth = true;
                }

                //第一次
                if (TextUtils.isEmpty(lastGpUpdateVersion) && result > 0 && lastGpUpdateTime == 0) {
                    // First notice: nothing stored yet and a newer version, so it stores the
                    // current time, MIN_VER and a count of 1.
                    Logger.logLocation();
                    noticeLayout.setVisibility(View.VISIBLE);
                    lastUpdateCount++;
                    AppSettings.putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    AppSettings.putString("key_last_update_version", MIN_VER);
                    AppSettings.putInt("key_last_update_count", lastUpdateCount);
                }

                //隔七天，版本号没有变化
                if (needMonth && gpCompareResult == 0 && result > 0 && lastUpdateCount < 3) {
                    // Repeat notice: more than seven days since the last one, the stored version
                    // equal to MIN_VER, and fewer than three notices. Example: count 1 shows and
                    // stores 2, a week later stores 3, after which this branch no longer fires.
                    Logger.logLocation();
                    noticeLayout.setVisibility(View.VISIBLE);
                    AppSettings.putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    AppSettings.putString("key_last_update_version", MIN_VER);
                    AppSettings.putInt("key_last_update_count", lastUpdateCount + 1);
                }
                //新版本  重置 为新的版本
                if (gpCompareResult < 0 && result > 0) {
                    // A stored version older than MIN_VER resets the count to 0 and stores
                    // MIN_VER, restarting the weekly cycle.
                    Logger.logLocation();
                    noticeLayout.setVisibility(View.VISIBLE);
                    AppSettings.putLong("key_last_update_time", System.currentTimeMillis() / 1000);
                    AppSettings.putString("key_last_update_version", MIN_VER);
                    AppSettings.putInt("key_last_update_count", 0);
                }
            }
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityHelper.getInstance(getActivity()).onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the scene list and re-enables pulling, in case a scene-list gesture left pulling
        // disabled, then checks the one-time main popup.
        if (sceneModeList != null) {
            RecyclerView.Adapter adapter = sceneModeList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        refreshLayout.pullEnabled = true;
        refreshLayout.canPullDown = true;
        showMainPopup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the pending stop timer and drops queued stop messages, so neither reaches the
        // spinner after the view is destroyed.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        handler.removeMessages(MSG_STOP_ANIM);
    }

    @Override
    public boolean isFitsSystemWindows() {
        return false;
    }

    /**
     * Pull-to-refresh runs the full reload and hides the update and billing notices;
     * MSG_REFRESH_DEV_LIST or the failure branch of loadDevices ends the pull.
     */
    private OnRefreshListener onRefreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadDevices();
            billNoticeLayout.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //场景模式变化
        if (key.equals("key_current_scene_mode")) {
            // Any change to the current scene mode refetches the whole mode list from the server.
            loadModeInfos();
        } else if (key.equals("key_alarm_info")) {
            //设备列表告警变化
            if (TextUtils.isEmpty(PreferenceHelper2.getString("key_alarm_info", null))) {
                // An empty alarm value clears every device's unread count, as event 322 does; a
                // non-empty value leaves counts alone.
                if (deviceItems != null) {
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.setData(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        } else if (key.equals("key_unread_msg_number")) {
            // Only hides the message entry; a rising count does not show it from here.
            if (PreferenceHelper2.getInstance().getInt("key_unread_msg_number", 0) <= 0) {
                msgLayout.setVisibility(View.GONE);
            }
        }
    }


    //显示弹窗
    private void showMainPopup() {
        // Shows the main web popup once. It needs key_show_home_main_popup true and a popup time
        // of 0 or less. The flag is cleared before the URL check, so an empty URL also uses it up.
        // Dismissing posts event 308, which handleEvent maps to loadDevices.
        if (!PreferenceHelper2.getBoolean("key_show_home_main_popup", false))
            return;
        if (PreferenceHelper2.getInt("key_show_home_main_popup_time", 0) > 0)
            return;
        PreferenceHelper2.putBoolean("key_show_home_main_popup", false);
        String url = PreferenceHelper2.getString("key_show_home_main_popup_url", "");
        if (TextUtils.isEmpty(url))
            return;
        new HomeWebCustomDlg(getActivity(), url, false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus.post(new EventMessage(308));
            }
        });
    }

    /**
     * Used by refreshDevices. It stops the spinner, then refills deviceItems. Unlike loadDevices
     * it does not check errCode, so null data empties the list, and the result always goes through
     * MSG_REFRESH_DEV_LIST.
     */
    private DeviceListLoader.DeviceListListener deviceListCallback = new DeviceListLoader.DeviceListListener() {
        @Override
        public void onResult(final int errCode, final List<DeviceItem> data, String physicalId) {
            hideLoading();
            if (deviceItems == null)
                deviceItems = new ArrayList<DeviceItem>();
            else
                deviceItems.clear();

            if (data != null)
                deviceItems.addAll(data);

            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_DEV_LIST;
            msg.obj = physicalId;
            handler.sendMessage(msg);

        }
    };

    private void showUpgradeDialog(final DeviceItem item) {
        // Shows a forced-upgrade dialog unless one is already showing. The button starts the
        // upgrade. On success it opens UpdateDeviceActivity with request code 3, whose result
        // re-runs checkForceUpgrade to find the next NVR; on failure it shows the error message.
        if (updateDialog != null && updateDialog.isShowing())
            return;

        updateDialog = DialogUtils.showForceUpgradeDialog(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                DeviceManager.getInstance().upgradeDevice(item, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int errCode) {
                        if (ResultUtils.isSuccess(errCode)) {
                            updateDialog.dismiss();
                            updateDialog = null;
                            Intent upgradeIntent = new Intent(context, UpdateDeviceActivity.class);
                            upgradeIntent.putExtra("device_item", item);
                            startActivityForResult(upgradeIntent, 3);
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
                        }
                    }
                });
            }
        });
    }


    private void showCloudExpireDialog(CloudStatus status) {
        // Skipped entirely when key_home_cloud_expire is true. Type 0 may show once per 24 h (86
        // 400 000 ms) and any other type once per 5 days (432 000 000 ms), each with its own
        // timestamp key.
        if (PreferenceHelper2.getBoolean("key_home_cloud_expire", false))
            return;
        if (status.type == 0) {

            long lastTime = PreferenceHelper2.getLong("key_home_cloud_expire_time_end", 0);
            long current = System.currentTimeMillis();
            if (current - lastTime < 24 * 60 * 60 * 1000)
                return;
            // The timestamp is saved before the template check, so an empty template still starts
            // the wait.
            PreferenceHelper2.putLong("key_home_cloud_expire_time_end", current);
        } else {
            long lastTime = PreferenceHelper2.getLong("key_home_cloud_expire_time_pls", 0);
            long current = System.currentTimeMillis();
            if (current - lastTime < 24 * 60 * 60 * 1000 * 5)
                return;
            PreferenceHelper2.putLong("key_home_cloud_expire_time_pls", current);
        }


        if (TextUtils.isEmpty(status.template)) return;
        //拼接数据
        String pid = "";
        // Joins physical ids with "-": ids A and B give "A-B", which goes into the physical_id
        // query parameter alongside days.
        for (int i = 0; i < status.pid.size(); i++) {

            if (pid == "")
                pid = status.pid.get(i);

            else pid += "-" + status.pid.get(i);
        }
        String url = ApiEndpoints.baseUrl() + status.template + "?physical_id=" + pid + "&days=" + status.day;
        Logger.info("showCloudWeb url:" + url);
        new HomeWebCustomDlg(getActivity(), url, false).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    private void fetchCloudStatus() {
        // Queries cloud devices, stores them in CloudDeviceManager, then handles billing and
        // expiry. A null or empty device list returns early, so cloudStatus is then ignored as
        // well.
        CloudUrlBuilder.queryCloudDevices(null, new CloudUrlBuilder.CloudDataCallback() {
            @Override
            public void onResult(int errCode, List<CloudDeviceItem> data, CloudStatus cloudStatus, String clientTime) {
                if (data == null || data.size() <= 0) return;
                CloudDeviceManager.getInstance().setCloudDevices(data);

                for (int i = 0; i < data.size(); i++) {
                    // Status 6 shows the billing notice at most once per 24 h (86 400 s,
                    // timestamps in seconds) through runOnUiThread. The time is saved on the first
                    // match, so several such devices in one result still show it once.
                    if (data.get(i).status == 6) {
                        //上次关闭时间
                        Logger.debugTagged("robin", "----bill fail---");
                        long lastClost = AppSettings.getLong("key_last_payment_fail", 0);
                        if (lastClost == 0 || System.currentTimeMillis() / 1000 - lastClost > 3600 * 24) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    billNoticeLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            AppSettings.putLong("key_last_payment_fail", System.currentTimeMillis() / 1000);
                        }
                    }
                }

                if (cloudStatus != null) {
                    Logger.debugTagged("kpw", "--cloud--csSur----:" + cloudStatus.pid + "  " + cloudStatus.day + "   " + cloudStatus.template);

                    showCloudExpireDialog(cloudStatus);
                }
            }
        });
    }


}
