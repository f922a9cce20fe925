/*
 * Runs the home screen shown after login: a bottom bar of tab views paired index-for-index with a
 * fragment array, plus push-alarm routing, subscription reporting, first-run guide overlays and a
 * force-upgrade dialog. initViewsAndEvents starts services and receivers, binds the tabs, builds
 * the fragment set for the configured variant and registers preference listeners, and onCreate
 * depends on those fields when it selects tab 0 and routes the launch intent's alarm. The three
 * select methods share currentTab: each hides the previous fragment and adds or shows the new one
 * in a single transaction. Tab red spots follow SharedPreferences keys through
 * onSharedPreferenceChanged, onResume and EventBus messages. onDestroy tears down the receivers,
 * the listeners, both server engines and the multicast lock.
 */
package com.cydedex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.AppConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.helper.ContactManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.api.IapApi;
import com.cydedex.api.OpReportApi;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.VersionChecker;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.discovery.DiscoveryFragment;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.homedevice.HomeDeviceFragment;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.media.play.CameraPlayLauncher;
import com.cydedex.ui.service.UpgradeService;
import com.cydedex.ui.service.meshareservice.AlarmActionReceiver;
import com.cydedex.ui.service.remote.ConnectivityReceiver;
import com.cydedex.ui.service.remote.RemoteReceiver;
import com.cydedex.ui.settings.HomeStoreFragment;
import com.cydedex.ui.settings.MeFragment;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main entry activity hosting the bottom tabs
 */
@SuppressLint("NonConstantResourceId")
public class MainActivity extends BaseActivity implements OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /*===========================================================================*/
    /* 1. Layout Resources                                                        */
    /*===========================================================================*/
    // Top-level navigation tabs in the bottom bar
    private RadioItemView homeTab, eventTab, meTab, discoveryTab;

    /**
     * 特惠 tab
     */
    private RadioItemView storeTab;

    /*===========================================================================*/
    /* 2. Dependencies & Managers                                                 */
    /*===========================================================================*/
    private ContactManager oldPlatformEngine;

    /*===========================================================================*/
    /* 3. State (Mutable)                                                         */
    /*===========================================================================*/
    // Bottom tab views, in the same order as the fragments
    private View[] tabViews;

    // Index of the currently selected tab
    private int currentTab = -1;

    // Fragment instances added to the content area
    private Fragment[] fragments;

    // Network connectivity receiver
    private ConnectivityReceiver connectivityReceiver = null;

    // Old platform connectivity receiver
    private RemoteReceiver remoteReceiver = null;

    // Cydedex service notification click and live play receiver
    private AlarmActionReceiver cydedexServiceReceiver = null;

    // Fragment index passed with the launch intent
    private int pendingFragmentIndex = -1;

    // Receiver for force-offline, chat and friend list broadcasts
    private BroadcastReceiver pushReceiver;

    // WiFi multicast lock
    private WifiManager.MulticastLock multicastLock;

    /**
     * Index of the Me tab fragment.
     */
    public static int meTabIndex = 4;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, which still fits in an int (limit
     * about 2.1 billion).
     */
    private final int autoRefreshInterval = 24 * 60 * 60 * 1000;

    /**
     * Static so that the static upgradeHandler can reach the dialog's views. Both fields are
     * overwritten each time the dialog is shown, and cleared when the activity that showed it is
     * destroyed.
     */
    private static ProgressBar progressBar;

    /**
     * Besides changing its label and enabled state, upgradeHandler replaces this button's click
     * listener when message 3 arrives, turning it from a download trigger into an install trigger.
     */
    private static Button upgradeButton;

    /*===========================================================================*/
    /* 4. Lifecycle Overrides                                                     */
    /*===========================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppLifecycleHelper is initialised before the base onCreate runs. fragments, tabViews and
        // the tab fields used below are assigned only in initViewsAndEvents, so that override must
        // already have run by the time super.onCreate returns, or selectTab(0) would meet null
        // arrays.
        AppLifecycleHelper.init();
        super.onCreate(savedInstanceState);
        // Without a login the activity closes at once; returning here keeps the three receivers
        // below from being registered and skips tab selection and alarm handling.
        if (!LoginManager2.isLoggedIn()) {
            finish();
            return;
        }
        registerConnectivityReceiver();
        registerRemoteReceiver();
        registerCydedexServiceReceiver();

        // currentTab is still -1 here, so selectTab(0) hides nothing and adds the home fragment.
        selectTab(0);
        showForceUpgradeDialog();
        startBackgroundTask();
        handleAlarmIntent(getIntent());
        // Any positive fragment_index, not only 1, ends on the event tab: an extra of 3 also
        // clicks eventTab. Zero and the -1 default do nothing.
        pendingFragmentIndex = getIntent().getIntExtra("fragment_index", -1);
        if (pendingFragmentIndex > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // performClick goes through onClick, so the event tab is selected and
                    // EventMessage 322 is posted just as for a real tap.
                    eventTab.performClick();
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending HTTP callbacks and load requests are stopped first, then the activity is removed
        // as listener from both preference stores, mirroring registerPreferenceListeners with the
        // same null checks.
        super.onDestroy();
        com.cydedex.config.HttpCallbacks.cancelAll();
        com.cydedex.config.LoadRequest.stopAll();

        if (AppSettings.getInstance() != null) {
            SharedPreferences prefs = AppSettings.getInstance().getPreferences();
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        if (PreferenceHelper2.getInstance() != null) {
            SharedPreferences prefs = PreferenceHelper2.getInstance().getPreferences();
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        // ServerEngine loses its observers before it is disconnected and its singleton released;
        // the old platform engine gets the same disconnect, release and clear sequence, but only
        // when an instance exists.
        ServerEngine.getInstance().clearObservers();

        ServerEngine.getInstance().disconnect();
        ServerEngine.release();

        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().disconnect();
            OldPlatformServerEngine.getInstance().release();
            OldPlatformServerEngine.clearInstance();
        }

        // Drops the multicast lock, the receivers and the push registration that initAppServices
        // and the register methods set up.
        releaseResources();
        // The static dialog fields are cleared only when the progress bar was inflated with this
        // activity as its context; if a later MainActivity has already shown its own dialog, those
        // references stay in place for upgradeHandler.
        if (progressBar != null && progressBar.getContext() == this) {
            progressBar = null;
            upgradeButton = null;
        }
    }

    /**
     * onStart runs each time the activity becomes visible, so the check repeats until a guide is
     * finished. With key_show_home_guide unset the three-step guide shows; with it set but
     * key_show_home_group_guide unset, the single-step guide shows. Finishing either flow sets
     * both keys, so afterwards neither appears.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //展示引导页
        if (!AppSettings.getBoolean("key_show_home_guide", false)) {
            showGuide(true);
        }
        else if (!AppSettings.getBoolean("key_show_home_group_guide", false)) {
            showGuide(false);
        }
    }

    /**
     * Recomputes the event tab spot the same way as updateAlarmRedSpot (a null or empty
     * key_alarm_info_new hides it) and queries subscriptions again, so queryPurchases runs on
     * every resume, including the first one after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String data = PreferenceHelper2.getString("key_alarm_info_new",
                null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(data));
        queryPurchases();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's alarm is routed before the base class handles the intent.
        handleAlarmIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Message 214 always turns the Me spot on; 309 carries a Boolean in obj that turns it on or
     * off. The unboxing cast needs obj to be a non-null Boolean, otherwise it throws. Other codes
     * are left to the base class.
     */
    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        switch (event.what) {
            case 214:
                meTab.setRedSpotVisibility(true);
                break;
            case 309:
                boolean hasNew = (boolean) event.obj;
                if (hasNew) {
                    meTab.setRedSpotVisibility(true);
                } else {
                    meTab.setRedSpotVisibility(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every permission result, whatever its request code, is passed on only to fragments[0], which
     * is the home device fragment in each layout initFragments builds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = fragments[0];
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Keys are matched by name only, so a change to one of these keys in either registered store
     * (AppSettings or PreferenceHelper2) triggers the update, while the values are then read from
     * PreferenceHelper2.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("key_alarm_info_new")) {
            updateAlarmRedSpot();
        } else if (key.equals("has_unread_message") || key
                .equals("has_new_friend")) {
            // The Me spot is on when either the unread-message or the new-friend flag is true and
            // off when both are false. The key_unread_msg_number branch below drives the same spot
            // from a count, so whichever key changed last decides its state.
            boolean hastUnReadMessage = PreferenceHelper2.getBoolean(
                    "has_unread_message", false);
            boolean hastNewFriends = PreferenceHelper2.getBoolean(
                    "has_new_friend", false);
            if (hastUnReadMessage
                    || hastNewFriends) {
                meTab.setRedSpotVisibility(true);
            } else {
                meTab.setRedSpotVisibility(false);
            }
        } else if (key.equals("key_new_activity") || key.equals("key_promotion_page")) {
            updateActivityRedSpot();
        } else if (key.equals("key_unread_msg_number")) {
            // A count of zero or below hides the spot; a count of 2, for example, shows it.
            meTab.setRedSpotVisibility(PreferenceHelper2.getInstance()
                    .getInt("key_unread_msg_number", 0) > 0);
        }
    }

    /**
     * A boolean resource picks between sending the whole task to the background, which keeps this
     * activity alive, and finishing it, so the behaviour can differ per build without code
     * changes.
     */
    @Override
    public void onBackPressed() {
        if (AppUtil.getBoolRes(R.bool.minimize_app_when_press_back_in_main_activity)) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /*===========================================================================*/
    /* 5. Callback Implementations                                                */
    /*===========================================================================*/

    @Override
    public void onClick(View view) {
        // Tab indices: home 0, events 1, discovery 2, store 3, Me meTabIndex (4 when the store tab
        // exists, 3 otherwise). The store and Me tabs clear their spot before switching.
        switch (view.getId()) {
            case R.id.riv_home:
                selectTab(0);
                break;
            case R.id.riv_event:
                selectTab(1);
                EventBus.post(new EventMessage(322));
                break;
            case R.id.riv_discovery:
                // With no cloud_tag_batch the discovery tab opens normally. Otherwise it opens
                // with page 2 selected and the batch value is stored as key_new_deal;
                // updateActivityRedSpot compares those two, so that part of the spot stays off
                // until a different batch arrives.
                if (TextUtils.isEmpty(LoginManager2.getOrLoadLoginInfo().cloud_tag_batch)) {
                    selectTab(2);
                } else {
                    selectTabWithPage(2,2);
                    discoveryTab.setRedSpotVisibility(false);
                    PreferenceHelper2.putString("key_new_deal", LoginManager2.getOrLoadLoginInfo().cloud_tag_batch);
                }

                // Each discovery tap reports operation 5 with the current time in seconds; the
                // result is only logged.
                OpReportApi.report("", 5, System.currentTimeMillis() / 1000, "ok", new HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject result) {
                        Logger.debugTagged("op_report", "HOME_CLICK_CLOUD_TAB result:" + resultCode);
                    }
                });
                break;
            case R.id.riv_me:
                meTab.setRedSpotVisibility(false);
                selectTab(meTabIndex);
                break;
            case R.id.riv_store:
                storeTab.setRedSpotVisibility(false);
                selectTab(3);
                break;
            default:
                break;
        }
    }

    /*===========================================================================*/
    /* 6. UI Initializers                                                         */
    /*===========================================================================*/

    // Bind views
    private void initViews() {
        // Must run after setContentView, since every tab view is looked up in activity_main. The
        // Me spot starts on when there are unread messages or no contact email is set.
        homeTab = findViewById(R.id.riv_home);
        eventTab = findViewById(R.id.riv_event);
        eventTab.setRedSpotVisibility(false);
        discoveryTab = findViewById(R.id.riv_discovery);
        storeTab = findViewById(R.id.riv_store);
        meTab = findViewById(R.id.riv_me);
        meTab.setRedSpotVisibility(PreferenceHelper2.getInstance()
                .getInt("key_unread_msg_number", 0) > 0
                || TextUtils.isEmpty(LoginManager2.getContactEmail()));

        // With the login flag set, each tab's visibility comes from the custom configuration's
        // main tab page entries; the store tab is not part of that set.
        if (AppConfig.isLoginFlag()) {
            homeTab.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.main_tab_page.home));
            eventTab.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.main_tab_page.event));
            discoveryTab.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.main_tab_page.discovery));
            meTab.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.main_tab_page.me));
        }

        // tabViews must line up index-for-index with the fragments built by initFragments.
        // meTabIndex is static and only lowered to 3 here; its initial 4 matches the five-tab
        // layout with the store tab.
        if (AppConfig.hasStoreTab()) {
            storeTab.setVisibility(View.VISIBLE);
            tabViews = new View[]{homeTab, eventTab, discoveryTab, storeTab, meTab};
        } else {
            meTabIndex = 3;
            tabViews = new View[]{homeTab, eventTab, discoveryTab, meTab};
        }
    }

    // Register click listeners
    private void initTabListeners() {
        // Listeners go on all five tabs, including the store tab when it is not made visible.
        discoveryTab.setOnClickListener(this);
        eventTab.setOnClickListener(this);
        homeTab.setOnClickListener(this);
        storeTab.setOnClickListener(this);
        meTab.setOnClickListener(this);

        // Calendar.MONTH is zero-based, hence the +1. The seasonal icons show from 22 December
        // through 15 January: on 10 January month becomes 1 and 10 <= 15 passes; on 21 December,
        // 21 < 22 fails. The date is checked only when the activity is created.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        month += 1;
        if (((month == 12) && (day >= 22)) || ((month == 1) && (day <= 15))) {
            homeTab.setNewicon(R.drawable.bottom_radio_home_cherismes);
            eventTab.setNewicon(R.drawable.bottom_radio_events_cherismes);
            discoveryTab.setNewicon(R.drawable.bottom_radio_more_cherismes);
            meTab.setNewicon(R.drawable.bottom_radio_me_cherismes);
        }
    }

    // Initialize tab fragment array
    private void initFragments() {
        // Checks run in order, so the product-six variant wins over the discovery variant, which
        // wins over the store tab. In the product-six layout slot 2 holds a BrowserFragment
        // loading the partner cloud URL, so the DiscoveryFragment branches in selectTabWithPage
        // and selectTabWithUrl do nothing there. Slot 0 is HomeDeviceFragment in every layout.
        if (AppConfig.isProductVariantSix()) {
            Fragment fragment5 = BrowserFragment.newInstance(getString(R.string.title_cloud_service), ApiEndpoints.partnerCloudUrl(), 5);
            fragments = new Fragment[]{new HomeDeviceFragment(), new HomeEventsFragment(),fragment5, new MeFragment()};
        } else if (AppConfig.isDiscoveryVariant()) {
            fragments = new Fragment[]{new HomeDeviceFragment(),new HomeEventsFragment(), new DiscoveryFragment(), new MeFragment()};
        } else if (AppConfig.hasStoreTab()) {
            fragments = new Fragment[]{new HomeDeviceFragment(), new HomeEventsFragment(), new DiscoveryFragment(), new HomeStoreFragment(), new MeFragment()};
        } else {
            fragments = new Fragment[]{new HomeDeviceFragment(), new HomeEventsFragment(), new DiscoveryFragment(), new MeFragment()};
        }
    }

    // Execute background task
    private void startBackgroundTask() {
        // A one-thread executor receives the version check. shutdown() right after submitting
        // still lets the queued check run but accepts no further work, so the pool's thread ends
        // once the check is done.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS, queue);
        new VersionChecker().executeOnExecutor(pool, new String[0]);
        pool.shutdown();
    }

    // Refresh home fragment status
    void refreshHomeFragment() {
        // The cast holds because initFragments puts HomeDeviceFragment at index 0 in every layout.
        // Called once a guide overlay is dismissed.
        HomeDeviceFragment f = (HomeDeviceFragment) fragments[0];
        f.checkForceUpgradeDevices();
    }

    /*===========================================================================*/
    /* 7. Core Logic                                                              */
    /*===========================================================================*/
    private void queryPurchases() {
        //查询订单是否有不是旧的订单
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            // Purchase-update callbacks are ignored; this client is used only to query existing
            // subscriptions.
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            }
        };

        // A new BillingClient is built on each call, and queryPurchases runs on every onResume.
        // The subscription query starts only after setup reports OK; a failed setup or a lost
        // connection leads to nothing further.
        final BillingClient billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // "subs" selects subscription purchases rather than one-time products.
                    billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            //存在新的订单没推到服务器
                            if (list != null) {
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    for (int i = 0; i < list.size(); i++) {
                                        // key_new_iap_order is read again for each purchase and
                                        // compared by substring. A new order id is written as that
                                        // id plus ';', replacing the stored text. Example: stored
                                        // "A;" and purchases [A, B]: A is found and skipped, B is
                                        // not, so "B;" is stored and only B's JSON goes into the
                                        // array.
                                        String studentProfile = AppSettings.getString("key_new_iap_order", " ");

                                        Logger.debugTagged("iap jsonArray", "orders: " + studentProfile);

                                        if (!studentProfile.contains(list.get(i).getOrderId())) {

                                            AppSettings.putString("key_new_iap_order", list.get(i).getOrderId() + ";");

                                            jsonArray.put(new JSONObject(list.get(i).getOriginalJson()));
                                        }
                                    }

                                    Logger.info("iap jsonArray list:" + list.size() + "  jsonArray len:" + jsonArray.length());

                                    // Nothing is sent when there are no purchases or every one of
                                    // them was already recorded.
                                    if (list.size() == 0 || jsonArray.length() == 0) {
                                        return;
                                    }

                                    // On success, each entry in the response's data array whose
                                    // flag is 1 opens a dialog on the UI thread, and its positive
                                    // button switches to tab 2; several flag-1 entries give
                                    // several dialogs. Parse errors are caught and dropped.
                                    IapApi.reportIapOrders(jsonArray.toString(), new HttpResultListener() {
                                        @Override
                                        public void onHttpResult(int code, JSONObject result) {
                                            if (ResultUtils.isSuccess(code)) {
                                                try {
                                                    if (result.has("data")) {

                                                        JSONArray array = result.getJSONArray("data");

                                                        for (int i = 0; i < array.length(); i++) {
                                                            JSONObject dataJSONObject = array.getJSONObject(i);

                                                            if (dataJSONObject.has("flag")) {
                                                                int flag = dataJSONObject.getInt("flag");

                                                                Logger.debugTagged("iap jsonArray:", "flag:" + flag);

                                                                if (flag == 1) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DialogUtils.showResDialogNoTitleCancelable(MainActivity.this, R.string.txt_enable_device, R.string.cancel, R.string.ok, false, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    //Enable device页面
                                                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                                        selectTab(2);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ee) {

                                                }


                                            }
                                        }
                                    });

                                } catch (Exception e) {

                                }

                            }

                            // The connection is ended once the query response arrives, whether or
                            // not a list was returned.
                            if (billingClient != null) {
                                if (billingClient.isReady()) {
                                    billingClient.endConnection();
                                }
                            }

                        }
                    });
                }
            }

            // A disconnection is not retried; the next onResume builds a new client anyway.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    // Register preference change listeners
    private void registerPreferenceListeners() {
        // The activity listens on both preference stores because onSharedPreferenceChanged reacts
        // to keys written through either. onDestroy removes it again with the same null checks.
        if (AppSettings.getInstance() != null) {
            SharedPreferences prefs = AppSettings.getInstance().getPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
        if (PreferenceHelper2.getInstance() != null) {
            SharedPreferences prefs = PreferenceHelper2.getInstance().getPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Update activity red dot
     */
    private void updateActivityRedSpot() {
        // The discovery spot is on if either activity flag is set or key_new_deal differs from the
        // current cloud_tag_batch. Example: key_new_deal "b1" and batch "b2" shows it; after a
        // discovery tap stores "b2", and with both flags false, it hides.
        boolean needShow = PreferenceHelper2.getBoolean("key_new_activity", false)
                || PreferenceHelper2.getBoolean("key_promotion_page", false)
                || !PreferenceHelper2.getString("key_new_deal", "").equals(LoginManager2.getLoginInfo().cloud_tag_batch);
        discoveryTab.setRedSpotVisibility(needShow);
    }

    /**
     * Shows the event tab spot whenever key_alarm_info_new holds text; openEventList writes an
     * empty string there to clear it.
     */
    private void updateAlarmRedSpot() {
        String data = PreferenceHelper2.getString(
                "key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(data));
    }

    // Request permissions based on system version
    private void requestPermissions() {
        // From API 33 the notification permission is requested at most once: hasrequestpermission
        // is set whether or not the user grants it, and once set the method returns early. Below
        // 33 the storage permission is checked on every creation and requested while not granted.
        int checkResult;
        //Notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            boolean hasRequestPermission = PreferenceHelper2.getBoolean("hasrequestpermission", false);
            if (hasRequestPermission) {
                return;
            }
            checkResult = PermissionUtil.checkNotificationPermission(this);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestNotificationPermission(this, checkResult);
            }
            PreferenceHelper2.putBoolean("hasrequestpermission", true);
        } else {
            checkResult = PermissionUtil.checkStoragePermission(this);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestStoragePermission(this, checkResult);
            }
        }
    }

    /**
     * A non-empty key_srv_maint value is handed to the maintenance page opener; an empty value
     * means no notice is shown.
     */
    private void showMaintenanceNotice() {
        String maintenanceModel = PreferenceHelper2.getString("key_srv_maint", "");
        if (!AppUtils.isEmptyString(maintenanceModel)) {
            com.cydedex.ui.fragment.WebNavigator.openMaintenanceUrl(mContext, maintenanceModel);
        }
    }

    // Open the alarm from a push message
    private void handleAlarmPush(PushAlarmInfo pushAlarmInfo) {
        // The device list is fetched asynchronously and the push is matched to a device by
        // comparing dev_id with physical_id. With no list or no match, nothing opens.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> result) {
                if (result == null) {
                    return;
                }

                DeviceItem deviceItem = null;
                beginOut:
                for (DeviceItem item : result) {
                    if (pushAlarmInfo.dev_id.equals(item.physical_id)) {
                        deviceItem = item;
                        break beginOut;
                    }
                }

                if (deviceItem != null) {
                    final DeviceItem finalDeviceItem = deviceItem;

                    // view_type 1, 2 or 3 opens cloud playback at the alarm's time; 1000L makes
                    // the scaling by 1000 a long multiplication. Any other view_type looks the
                    // alarm up by id to choose between recorded video and live view.
                    if (pushAlarmInfo.view_type == 1 || pushAlarmInfo.view_type == 2 || pushAlarmInfo.view_type == 3) { //<云>表示  按云包播放
                        Logger.debugTagged("aaa","##云告警   ");
                        CameraPlayLauncher.startPlayActivity(MainActivity.this, deviceItem, 0, 2, 1000L * pushAlarmInfo.create_time, false);
                    } else {
                        //点击列表有视频打开播放，无视频打开直播
                        Logger.debugTagged("aaa","##普通告警   ");
                        AlarmListManager.getInstance().getAlarmList(finalDeviceItem.physical_id, pushAlarmInfo.id, new AlarmListManager.AlarmListCallback() {
                            @Override
                            public void onResult(int code, List<AlarmItem> alarmItems, int type) {
                                // On success with items the first item decides: no video_url and
                                // no video_file_url means live view through openLivePlay, which
                                // fetches the device list again; otherwise the detail player gets
                                // that item. Success with an empty list, or a failed lookup, opens
                                // the detail player with an item rebuilt from the push.
                                if (ResultUtils.isSuccess(code)) {
                                    if (alarmItems.size() > 0) {
                                        if (TextUtils.isEmpty(alarmItems.get(0).video_url) && TextUtils.isEmpty(alarmItems.get(0).video_file_url)) {
                                            Logger.debugTagged("aaa","=============================  faaa");
                                            openLivePlay(pushAlarmInfo);
                                        } else {
                                            Logger.debugTagged("aaa","------------------ a");
                                            Intent intent = new Intent(MainActivity.this, AlarmDetailPlayActivity.class);
                                            intent.putExtra("extra_alarm_item", alarmItems.get(0));
                                            intent.putExtra("device_item", finalDeviceItem);
                                            MainActivity.this.startActivity(intent);
                                        }
                                    } else {
                                        Logger.debugTagged("aaa","------------------ b");
                                        openAlarmDetail(pushAlarmInfo, finalDeviceItem);
                                    }
                                } else {
                                    Logger.debugTagged("aaa","------------------ c");
                                    openAlarmDetail(pushAlarmInfo, finalDeviceItem);
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Builds the minimal AlarmItem the detail player receives when the lookup yields nothing: time
     * scaled by 1000, alarm id and device id taken from the push, and a non-empty video_url,
     * unlike the empty-URL case that is routed to live view.
     */
    final void openAlarmDetail(PushAlarmInfo pushAlarmInfo, DeviceItem deviceItem) {
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.create_time = pushAlarmInfo.create_time * 1000;
        alarmItem.id = pushAlarmInfo.id;
        alarmItem.from_id = pushAlarmInfo.dev_id;
        alarmItem.video_url = "http";
        Intent intent = new Intent(MainActivity.this, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", alarmItem);
        intent.putExtra("device_item", deviceItem);
        MainActivity.this.startActivity(intent);
    }

    /**
     * 打开在线播放
     */
    final void openLivePlay(final PushAlarmInfo pushAlarmInfo) {
        // Looks the device up again by dev_id and starts live play on the push's channel; with no
        // matching device nothing opens.
        Logger.debugTagged("MainActivity", "-----gotoLivePlayActivity-----");
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> result) {
                Logger.info("-----gotoLivePlayActivity---list--" + result.size());
                DeviceItem deviceItem = null;
                Logger.info("-----gotoLivePlayActivity---dev_id:" + pushAlarmInfo.dev_id);
                for (DeviceItem item : result) {
                    Logger.info("-----gotoLivePlayActivity---physical_id:" + item.physical_id);
                    if (pushAlarmInfo.dev_id.equals(item.physical_id)) {
                        deviceItem = item;
                        break;
                    }
                }

                if (deviceItem != null) {
                    Logger.info("-----startPlayLiveActivity-----pid:" + deviceItem.physical_id);
                    CameraPlayLauncher.startLivePlay(MainActivity.this, deviceItem, pushAlarmInfo.channel);
                }
            }
        });
    }

    /**
     * Builds UTM query parameters, then routes by redirect code. For alarm_type 37 the source is
     * the log prefix plus "Lock screen notification", otherwise plus "Rich notification";
     * URLEncoder turns spaces into '+', so the source ends in Lock+screen+notification. The title
     * goes into utm_campaign unencoded.
     */
    public void handlePushRedirect(int redirect, String webpath, String title, int alarm_type) {
        String utmPath;
        if (alarm_type == 37) {
            utmPath = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(AppConfig.getLogPrefix() + "Lock screen notification") + "&utm_medium=Referral";
        } else {
            utmPath = "utm_campaign=" + title + "&utm_source=" + URLEncoder.encode(AppConfig.getLogPrefix() + "Rich notification") + "&utm_medium=Referral";
        }
        // Codes 2 to 4 switch tabs in this activity (3 also passes the UTM string to the discovery
        // slot at page 0); 5 to 9 and 13 open web pages with "&" plus the UTM string appended;
        // codes not listed are ignored.
        switch (redirect) {
            case 2://2：首页事件tab真实页
                ((MainActivity) mContext).selectTab(1);
                break;
            case 3://3：首页云服务tab真实页
                ((MainActivity) mContext).selectTabWithUrl(2, 0, utmPath);
                break;
            case 4://4：首页我的tab真实页
                ((MainActivity) mContext).selectTab(meTabIndex);
                break;
            case 5://5：云服务页面
                com.cydedex.ui.fragment.WebNavigator.openCloudServiceWithPath(mContext, "&" + utmPath);
                break;
            case 6://6：商城页面
                com.cydedex.ui.fragment.WebNavigator.openShopWithPath(mContext, "&" + utmPath);
                break;
            case 7://7：活动页面
                // Clearing key_new_activity lowers one of the inputs to the discovery spot before
                // the activities page opens.
                PreferenceHelper2.putBoolean("key_new_activity", false);
                com.cydedex.ui.fragment.WebNavigator.openActivitiesWithPath(mContext, "&" + utmPath);
                break;
            case 8://8：coupon页面
                com.cydedex.ui.fragment.WebNavigator.openVouchersWithPath(mContext, "&" + utmPath);
                break;
            case 9://9：反馈页面
                com.cydedex.ui.fragment.WebNavigator.openHelpAndSupportWithPath(mContext, "&" + utmPath);
                break;
            case 10://10: 启动应用市场
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(it);
                break;
            case 12://启动webpath页面
                // Code 12 ignores webpath and opens the notification page with the UTM suffix.
                openWebPage("&" + utmPath);
                break;
            case 13://重定向到活动页面
                com.cydedex.ui.fragment.WebNavigator.openActivitiesWithPath(mContext, "&" + utmPath);
                break;
            case 14:
                com.cydedex.ui.fragment.WebNavigator.openUrl(mContext, ApiEndpoints.paymentCheckoutUrl() + utmPath);
                break;
            case 15://打开指定链接网页
                // The separator depends on whether webpath already has a query: "page" becomes
                // "page?utm_campaign=...", while "page?a=1" becomes "page?a=1&utm_campaign=...".
                // handleAlarmIntent passes an empty webpath.
                if (webpath.contains("?"))
                    webpath += "&" + utmPath;
                else
                    webpath += "?" + utmPath;
                com.cydedex.ui.fragment.WebNavigator.openUrl(mContext, webpath);
                break;
            case 16://需要打开外部浏览器
                Intent web = new Intent();
                web.setAction("android.intent.action.VIEW");
                web.setData(Uri.parse(webpath));
                // resolveActivity returns null when no app can view the URI; nothing is started
                // then, instead of throwing ActivityNotFoundException.
                if (web.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(web);
                }
                break;
            default:

                break;
        }
    }

    // Open the public message web page
    private void openWebPage(String webpath) {
        // webpath is a suffix appended to the notification URL, such as "&" plus the UTM
        // parameters built in handlePushRedirect.
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", getString(R.string.txt_public_msg));
        intent.putExtra("load_url", ApiEndpoints.notificationUrl() + webpath);
        startActivity(intent);
    }

    // Open the urgent alarm page
    private void openUrgentAlarm(long urgentTime, PushAlarmInfo pushAlarmInfo) {
        // StandardActivity hosts EmergencyFragment; handleAlarmIntent passes the push's
        // create_time as the urgent time, not the stored key_urgent_time.
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", EmergencyFragment.class);
        intent.putExtra("extra_urgent_time", urgentTime);
        intent.putExtra("extra_alarm_info", pushAlarmInfo);
        startActivity(intent);
    }

    /*===========================================================================*/
    /* 8. Public APIs / Helpers                                                   */
    /*===========================================================================*/
    private void handleDoorbellCall(PushAlarmInfo pushAlarmInfo) {
        // Matches the doorbell push to a device by dev_id, and a matched device is marked online
        // (device_online = 1) on its list entry before any screen gets it. While the push reports
        // a call, the doorbell player opens in call state 1; otherwise the event list opens.
        // Without a match nothing opens.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> result) {
                if (result == null) {
                    return;
                }

                DeviceItem deviceItem = null;
                beginOUt:
                for (DeviceItem item : result) {
                    if (pushAlarmInfo.dev_id.equals(item.physical_id)) {
                        deviceItem = item;
                        break beginOUt;
                    }
                }

                if (deviceItem != null) {
                    deviceItem.device_online = 1;
                }

                if (deviceItem != null && pushAlarmInfo.isCalling()) {
                    Logger.logLocation();
                    Intent intent = new Intent(MainActivity.this, DoorbellCameraPlayActivity.class);
                    intent.putExtra("device_item", deviceItem);
                    intent.putExtra("call_state", 1);    //表示拨打状态
                    MainActivity.this.startActivity(intent);
                } else if (deviceItem != null) {
                    openEventList();
                }
            }
        });
    }

    /**
     * The field guard makes a second call register nothing. Listens for connectivity changes and
     * the old platform's token-invalid action; a registration exception is caught and ignored.
     */
    private void registerRemoteReceiver() {
        if (remoteReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction(AppConfig.oldTokenInvalidAction);
            remoteReceiver = new RemoteReceiver(this);
            try {
                registerReceiver(remoteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern for connectivity changes and the current platform's token-invalid action, but
     * without a try/catch, so a registration failure propagates to onCreate.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction(AppConfig.tokenInvalidAction);
            connectivityReceiver = new ConnectivityReceiver();
            registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Receives the notification live-view and notification-click actions; registration exceptions
     * are ignored. RECEIVER_NOT_EXPORTED on these receivers keeps broadcasts from other apps out,
     * while system broadcasts such as connectivity changes still arrive.
     */
    private void registerCydedexServiceReceiver() {
        if (cydedexServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction(AppConfig.notificationLiveAction);
            filter.addAction(AppConfig.notificationClickAction);
            cydedexServiceReceiver = new AlarmActionReceiver();
            try {
                registerReceiver(cydedexServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } catch (Exception e) {
            }
        }
    }

    // Handle alarm push intent
    public void handleAlarmIntent(Intent intent) {
        // Dispatch order: a non-zero key_urgent_time or alarm_type 24 goes to the urgent page
        // before any other type is considered. Otherwise 11 goes to handleDoorbellCall, 37 to
        // handlePushRedirect with an empty webpath, 40 to the primary web page, 31 to 33 to live
        // play, and every other type to handleAlarmPush. An intent without alarm_info does
        // nothing.
        long urgentTime = PreferenceHelper2.getLong("key_urgent_time", 0);
        PushAlarmInfo pushAlarmInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
        if (pushAlarmInfo != null) {
            if (urgentTime != 0 || pushAlarmInfo.alarm_type == 24) {
                openUrgentAlarm(pushAlarmInfo.create_time, pushAlarmInfo);
            } else {
                int alarm_type = pushAlarmInfo.alarm_type;
                if (alarm_type == 11) {
                    handleDoorbellCall(pushAlarmInfo);
                } else if (alarm_type == 37) {
                    Logger.info("--ALARM_TYPE_APP_NOTIFICATION--redirect:" + pushAlarmInfo.redirect);
                    handlePushRedirect(pushAlarmInfo.redirect, "", pushAlarmInfo.title, pushAlarmInfo.alarm_type);
                } else if (alarm_type == 40) {
                    com.cydedex.ui.fragment.WebNavigator.openPrimaryPage(this);
                } else if (alarm_type == 31 || alarm_type == 32
                        || alarm_type == 33) {
                    openLivePlay(pushAlarmInfo);
                } else {
                    handleAlarmPush(pushAlarmInfo);
                }
            }
        }
    }

    /**
     * Makes a guide overlay focusable, including in touch mode, and moves focus onto it.
     */
    public void enableView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    // Show guide animation
    public void showGuide(final boolean isFrist) {

        // The overlays are added to the parent of the activity_main root, which must be a
        // FrameLayout for the cast to succeed. Inflated with no parent, each overlay gets
        // FrameLayout's default match_parent size when added, so it covers the content. All four
        // are inflated on every call.
        final View root = getWindow().getDecorView().findViewById(R.id.activity_main);
        if (root == null) return;

        final FrameLayout viewGroup = (FrameLayout) root.getParent();
        final View v1 = getLayoutInflater().inflate(R.layout.view_guide_tip1, null);
        final View v2 = getLayoutInflater().inflate(R.layout.view_guide_tip2, null);
        final View v3 = getLayoutInflater().inflate(R.layout.view_guide_tip3, null);

        final View v4 = getLayoutInflater().inflate(R.layout.view_guide_tip4, null);

        v1.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        v2.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        v3.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));
        v4.setBackgroundColor(getResources().getColor(R.color.home_guide_bg));

        // The first-run path shows v1, and each tap on v1 or v2 removes it and adds the next step;
        // the other path shows only v4.
        if (isFrist) {
            enableView(v1);

            viewGroup.addView(v1);
            View tv1 = v1.findViewById(R.id.mIv);
            Animation animation0 = AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap);
            tv1.startAnimation(animation0);


        } else {
            enableView(v4);
            viewGroup.addView(v4);
            View mIv = v4.findViewById(R.id.mIv);
            Animation animation0 = AnimationUtils.loadAnimation(this, R.anim.anim_finger_tap);
            mIv.startAnimation(animation0);
        }

        v1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v1.clearAnimation();
                viewGroup.removeView(v1);
                viewGroup.postInvalidate();

                View mTv2 = v2.findViewById(R.id.mIv);
                Animation animation0 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap);
                mTv2.startAnimation(animation0);

                enableView(v2);
                viewGroup.addView(v2);
            }
        });
        v2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v2.clearAnimation();
                viewGroup.removeView(v2);
                viewGroup.postInvalidate();

                View mTv3 = v3.findViewById(R.id.mIv);
                Animation animation0 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_finger_tap);
                mTv3.startAnimation(animation0);

                enableView(v3);
                viewGroup.addView(v3);
            }
        });
        v3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v3.clearAnimation();
                viewGroup.removeView(v3);
                viewGroup.postInvalidate();
                // Tapping the last step sets both guide keys, so onStart stops showing guides,
                // then has the home fragment check for devices that need a forced upgrade.
                AppSettings.putBoolean("key_show_home_guide", true);
                AppSettings.putBoolean("key_show_home_group_guide", true);
                refreshHomeFragment();
            }
        });

        v4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v4.clearAnimation();
                viewGroup.removeView(v4);
                viewGroup.postInvalidate();
                // Same finish as the last step of the first-run path: both keys set and the home
                // fragment refreshed.
                AppSettings.putBoolean("key_show_home_guide", true);
                AppSettings.putBoolean("key_show_home_group_guide", true);
                refreshHomeFragment();
            }
        });
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    /**
     * Order matters here: services and receivers start before the layout is set, the tab views are
     * bound before listeners, fragments and red spots use them, and the preference listeners come
     * last, after the spots have been computed once from stored values.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initAppServices();

        setContentView(R.layout.activity_main);

        initViews();
        initTabListeners();
        initFragments();
        requestPermissions();
        showMaintenanceNotice();
        updateAlarmRedSpot();
        updateActivityRedSpot();
        registerPreferenceListeners();

        // Operation 1 is reported with the current time in seconds on each creation; the result is
        // only logged.
        OpReportApi.report("", 1, System.currentTimeMillis() / 1000, "ok", new HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {
                Logger.debugTagged("op_report", "CODE_START_APP result:" + resultCode);
            }
        });
    }

    // Switch to the tab at index
    public void selectTab(int index) {
        // Fragments are added once and afterwards only hidden or shown, so each tab keeps its
        // state. Hiding the old tab and showing the new one share one transaction, committed
        // asynchronously. Reselecting the current tab hides and shows the same fragment, leaving
        // it shown. index must fall inside both fragments and tabViews.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        //Hide the last selected tab
        if (currentTab != -1) {
            ft.hide(fragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }

        Fragment fragment = fragments[index];
        if (!fragment.isAdded()) {
            //If the fragment has not been added, add it to the manager
            ft.add(R.id.main_activity_content, fragment).commit();
        } else {
            ft.show(fragment).commit();
        }
        tabViews[index].setSelected(true);
        currentTab = index;
        supportInvalidateOptionsMenu();
        //If the main page uses the white theme, the status bar uses a dark font
        if (IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTab == 0) {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                }
            }
        }
    }

    /**
     * Same switch as selectTab, except that a DiscoveryFragment at index 2 is told which page to
     * open before it is added or shown.
     */
    public void selectTabWithPage(int index,int page) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        //Hide the last selected tab
        if (currentTab != -1) {
            ft.hide(fragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }

        Fragment fragment = fragments[index];
        // The page is applied only when fragments[2] is a DiscoveryFragment. Other layouts just
        // show the fragment at that slot.
        if (index == 2 && fragments[index] instanceof DiscoveryFragment) {
            ((DiscoveryFragment) fragments[index]).setSelectedTab(page);
        }
        if (!fragment.isAdded()) {
            //If the fragment has not been added, add it to the manager
            ft.add(R.id.main_activity_content, fragment).commit();
        } else {
            ft.show(fragment).commit();
        }
        tabViews[index].setSelected(true);
        currentTab = index;
        supportInvalidateOptionsMenu();
        //If the main page uses the white theme, the status bar uses a dark font
        if (IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTab == 0) {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                }
            }
        }
    }

    /**
     * Like selectTabWithPage, and also hands the DiscoveryFragment the UTM string (with the flag
     * true) before setting the page; for other fragments url and page are ignored.
     */
    public void selectTabWithUrl(int index,int page, String url) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        //Hide the last selected tab
        if (currentTab != -1) {
            ft.hide(fragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }

        Fragment fragment = fragments[index];
        if (index == 2 && fragments[index] instanceof DiscoveryFragment) {
            ((DiscoveryFragment) fragments[index]).setUtmParams(true, url);
            ((DiscoveryFragment) fragments[index]).setSelectedTab(page);
        }
        if (!fragment.isAdded()) {
            //If the fragment has not been added, add it to the manager
            ft.add(R.id.main_activity_content, fragment).commit();
        } else {
            ft.show(fragment).commit();
        }
        tabViews[index].setSelected(true);
        currentTab = index;
        supportInvalidateOptionsMenu();
        //If the main page uses the white theme, the status bar uses a dark font
        if (IS_USE_WHITE_THEME) {
            if (isImmersionBarEnabled()) {
                if (currentTab == 0) {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                } else {
                    mImmersionBar.statusBarDarkFont(true, 0.2f).init();
                }
            }
        }
    }

    // Clear the new alarm mark and open the event list
    public void openEventList() {
        // Clears key_alarm_info_new, the value the event spot is computed from. The list opens as
        // a separate HomeEventsFragment inside StandardActivity, not as the event tab.
        PreferenceHelper2.putString("key_alarm_info_new", "");
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", HomeEventsFragment.class);
        startActivity(intent);
    }

    /*===========================================================================*/
    /* 9. Inner Types (Nested Classes)                                            */
    /*===========================================================================*/
    private class PlaybackRefreshReceiver extends BroadcastReceiver {
        /**
         * Registered for force-offline, chat and friend-list actions, but only force-offline acts:
         * the current foreground activity is refreshed if it is a media player. The other actions
         * are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.tokenForceOfflineAction)) {
                Activity a = AppLifecycleHelper.getCurrentActivity();
                if (a instanceof com.cydedex.ui.media.play.BaseMediaActivity) {
                    ((com.cydedex.ui.media.play.BaseMediaActivity) a).refresh();
                }
            }
        }
    }

    private void emptyInit() {
      }

    // Release network resources
    private void releaseResources() {
        // The lock and the first three receivers are nulled after release, so a repeated call
        // skips them. The multicast lock is reference counted, and this one release balances the
        // one acquire in initAppServices. Push registration is removed last.
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (remoteReceiver != null) {
            unregisterReceiver(remoteReceiver);
            remoteReceiver = null;
        }

        if (cydedexServiceReceiver != null) {
            unregisterReceiver(cydedexServiceReceiver);
        }

        com.cydedex.push.PushRegistry.unregister();
    }

    // Register push, receivers and the multicast lock
    private void initAppServices() {

        // Called from initViewsAndEvents before the layout is set. Push registration needs login
        // info and is skipped without it.
        emptyInit();
        // The server channel (access server, reconnect) runs in CydedexService.
        startService(new Intent(this, com.cydedex.ui.service.meshareservice.CydedexService.class));

        if (LoginManager2.getOrLoadLoginInfo() != null) {
            com.cydedex.push.PushRegistry.register(this, LoginManager2.getOrLoadLoginInfo().userId());
        }
        // run_after_exit is set true on every creation.
        AppSettings.putBoolean("run_after_exit", true);
        pushReceiver = new PlaybackRefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.tokenForceOfflineAction);
        intentFilter.addAction(AppConfig.chatNewMsgAction);
        intentFilter.addAction(AppConfig.friendsListChangedAction);

        registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A multicast lock lets the app receive multicast and broadcast packets over WiFi, which
        // the system may otherwise filter out; with reference counting, each acquire needs its own
        // release.
        multicastLock = wifiManager.createMulticastLock("udp broadcast");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        // ContactManager is refreshed with (true, false, null), and the scene mode list is fetched
        // with a listener that ignores the result.
        if (getOldPlatformEngine() != null) {
            getOldPlatformEngine().refresh(true, false, null);
        }
        HttpResultListener listener = new HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {

            }
        };
        LoginManager2.getSceneModeList(listener);
    }

    // Get legacy engine
    private ContactManager getOldPlatformEngine() {
        // Caches the ContactManager singleton on first use.
        if (oldPlatformEngine == null) {
            oldPlatformEngine = ContactManager.getInstance();
        }
        return oldPlatformEngine;
    }

    // Show force upgrade dialog
    private void showForceUpgradeDialog() {
        // The dialog appears only while key_force_upgrade is true, and that flag is cleared when
        // the user taps install. setCancelable(false) overrides the earlier true, so a back press
        // does not dismiss it. The progress view stays hidden until a download starts.
        boolean forceUpgrade = PreferenceHelper2.getBoolean(
                "key_force_upgrade", false);
        if (forceUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.force_upgrade);
            builder.setCancelable(true);
            @SuppressLint("InflateParams")
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_force_upgrade, null);
            progressBar = view.findViewById(R.id.progress_bar);
            progressBar.setProgress(0);
            view.setVisibility(View.GONE);
            builder.setView(view);
            builder.setCancelable(false);
            // The positive button gets no builder listener. A listener is attached to the button
            // after show(), because the button exists only then and because a listener set
            // directly on it does not dismiss the dialog, which has to stay open to show progress.
            builder.setPositiveButton(R.string.force_upgrade_start_download, null);
            AlertDialog dialog = builder.create();
            dialog.show();

            upgradeButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (upgradeButton != null) {
                upgradeButton.setTextColor(getResources().getColor(R.color.text_color_accent));
                upgradeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disables the button and shows the progress view, then starts
                        // UpgradeService in force mode; only message 2 or 3 enables the button
                        // again.
                        upgradeButton.setEnabled(false);
                        upgradeButton.setText(R.string.force_upgrade_loading);
                        view.setVisibility(View.VISIBLE);
                        Intent i = new Intent(MainActivity.this,
                                UpgradeService.class);
                        i.putExtra("is_force_upgrade_app", true);
                        AppUtil.startServiceCompat(MainActivity.this, i);
                    }
                });
            }
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that loads
     * MainActivity. what 1 sets progress from arg1 (an arg1 of 45 puts the bar at 45), 2
     * re-enables the button as a retry that still runs the download listener, and 3 turns it into
     * an install button for the Uri in obj. When the fields are null (no dialog shown, or its
     * activity destroyed) the message changes nothing.
     */
    public static Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final int what = msg.what;
            if (what == 1) {
                if (progressBar != null) {
                    progressBar.setProgress(msg.arg1);
                }
            } else if (what == 2) {
                if (upgradeButton != null) {
                    upgradeButton.setText(R.string.force_upgrade_try_again);
                    upgradeButton.setEnabled(true);
                }
            } else if (what == 3) {
                final Uri uri = (Uri) msg.obj;
                if (upgradeButton != null) {
                    upgradeButton.setText(R.string.force_upgrade_start_install);
                    upgradeButton.setEnabled(true);
                    upgradeButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Install clears key_force_upgrade first, so the dialog does not
                            // return on the next start. The installer is launched from the
                            // application context, which needs FLAG_ACTIVITY_NEW_TASK, and the
                            // read grant lets the installer open the file Uri.
                            PreferenceHelper2.putBoolean("key_force_upgrade", false);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(uri, "application/vnd.android.package-archive");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            CydedexApp.getInstance().startActivity(i);
                        }
                    });
                }
            }
        }
    };
}
