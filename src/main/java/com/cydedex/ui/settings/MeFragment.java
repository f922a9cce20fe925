/*
 * Builds the "me" tab of the home screen: a user header with avatar, nickname and account name, a
 * list of entry rows, a message icon and a logout row. initViews looks up the rows, hides some
 * according to AppConfig flavor checks and boolean resources, sets this fragment as each row's
 * click listener, and registers an AlarmActionReceiver. initData reads rows found in initViews, so
 * it must run after it; it applies the custom config's visibility and listens for
 * SharedPreferences changes, which keep the red spots and the message icon in step with stored
 * unread values. onStart refreshes the header, onMessage reacts to bus events, and logout tears
 * down network state and push registration before opening StartActivity.
 */
package com.cydedex.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.DeviceCache;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.LoadRequest;
import com.cydedex.data.UserInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.helper.LoginManager2;
import com.cydedex.immersionbar.StatusBarHelper;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.BitmapLoader;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageCache;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.EventListActivity;
import com.cydedex.ui.friends.FriendsActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.service.meshareservice.AlarmActionReceiver;
import com.cydedex.ui.settings.gallery.GalleryFragment;
import com.cydedex.ui.settings.userinfos.UserInfoActivity;
import com.cydedex.facedetect.dredge.FaceRecognitionActivity;

import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{


    private View userItem;

    private ImageView avatarView;
    private TextView userName;
    private TextView accountInfo;

    private TextTextItemView customServiceItem;
    private TextTextItemView contactsItem;
    private TextTextItemView faceRecognitionItem;
    private TextTextItemView cloudMemoryItem;
    private TextTextItemView sharingItem;
    private TextTextItemView galleryItem;
    private TextTextItemView settingsItem;
    private TextTextItemView vouchersItem;
    private TextTextItemView payItem;
    private TextTextItemView integrationItem;
    private TextTextItemView helpItem;
    private TextTextItemView logoutItem;
    private ImageView msgIcon;
    private ImageView redSpot;
    /**
     * Root of the inflated layout, kept from createContentView so that initData can pass it to
     * updateRelyView of the contacts and help rows.
     */
    private ViewGroup rootView;

    /**
     * Created and registered in initViews for the notification click actions; unregistered and set
     * to null in onDestroyView.
     */
    private AlarmActionReceiver serviceReceiver;


    /**
     * Reset to false at the start of the token step of each logout and set to true when
     * updateDeviceToken accepts the request; in that case the HTTP listener calls goToLogin,
     * otherwise logout calls it directly.
     */
    boolean pendingLogout = false;
    /**
     * Loading dialog shown by logout and dismissed in goToLogin once LoginManager2 reports the
     * result.
     */
    private Dialog mLogoutDialog;
    /**
     * Clears notifications, then asks LoginManager2 to log out and clear data; only in its result
     * callback are the dialog dismissed, the local logout repeated, StartActivity opened and this
     * screen finished. nResultCode is not checked, so the login screen opens on success and on
     * failure alike.
     */
    private void goToLogin() {
        PushNotifier.getInstance().clearNotifications(getContext());
        LoginManager2.logoutAndClear(new LoginManager2.ResultCallback() {
            @Override
            public void onResult(int nResultCode) {
                if (null != mLogoutDialog) {
                    mLogoutDialog.dismiss();
                }
                LoginManager2.logout();
                startActivity(new Intent(getContext(), StartActivity.class));
                finish();
            }
        });
    }

    /**
     * Opens WebActivity hosting a BrowserFragment, titled with the public notice string and
     * loading the notification URL from ApiEndpoints; business_type 9 is passed through unchanged.
     * Being static, it can be called with any Context, not just from this fragment.
     */
    public static void openPublicNotice(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        intent.putExtra("load_url", ApiEndpoints.notificationUrl());
        intent.putExtra("business_type",9);
        context.startActivity(intent);
    }
    /**
     * Shows the loading dialog first, then cancels pending HTTP callbacks and load requests,
     * clears the device cache and disconnects both server engines. After that, the push token step
     * decides when goToLogin runs: at once, or after the token update replies.
     */
    private void logout() {
        PreferenceHelper2.putBoolean("key_frist_refresh_data", true);
        mLogoutDialog = DialogUtils.showLoadingDialogRes(getContext(),R.string.txt_logging_out);

        PreferenceHelper2.getInstance().putBoolean("hasrequestpermission",false);


        HttpCallbacks.cancelAll();
        LoadRequest.stopAll();
        DeviceCache.clear();
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();
        // getInstance can return null here, so the old platform engine is logged out and released
        // only when one exists.
        if(null != OldPlatformServerEngine.getInstance()) {
            OldPlatformServerEngine.getInstance().logout();
            OldPlatformServerEngine.getInstance().release();
        }
        pendingLogout = false;

        // Without FCM there is no token to report, so the login screen is reached at once.
        if (CydedexApp.getInstance().isFcmAvailable()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    String LCWToken=null;
                    // getResult throws when the token task failed; logout still completes by going
                    // straight to goToLogin and skipping the token calls.
                    try{
                        LCWToken=task.getResult();
                    }catch (Exception e){
                        goToLogin();
                        return;
                    }
                    // A null or empty token skips both the topic and the token calls and goes
                    // straight to login.
                    if (!TextUtils.isEmpty(LCWToken)) {
                        Logger.debugTagged("FCMIDService","FCM tokenD  "+LCWToken);

                        String userId = LoginManager2.getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            // The user id is used as the FCM topic name, so this stops topic
                            // messages for this user from reaching the device.
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
                        }
                        // When updateDeviceToken returns true, its listener calls goToLogin on any
                        // reply, whatever nRetCode is; when it returns false, pendingLogout stays
                        // false and goToLogin is called right below.
                        if(LoginManager2.updateDeviceToken(LCWToken, new HttpCallbacks.HttpResultListener() {

                            @Override
                            public void onHttpResult(int nRetCode, JSONObject jData) {
                                goToLogin();
                            }
                        })) {
                            pendingLogout = true;
                        }
                        if(!pendingLogout)
                            goToLogin();
                    } else {
                        goToLogin();
                    }

                }
            });
        } else {
            goToLogin();
        }
    }

    /**
     * Returns early when not logged in or when no photo id is known. A non-empty photo id stored
     * under key_user_profile overrides user.photoid and is written into the passed UserInfo. Any
     * cached bitmap for the image URL is posted first; after that a thread always downloads the
     * image again, so a cache hit is still followed by a fresh load.
     */
    private void loadAvatar(final UserInfo user) {

        if (LoginManager2.isLoggedIn() == false)
            return;

        String id = PreferenceHelper2.getString("key_user_profile", "");
        if (!TextUtils.isEmpty(id)) {
            user.photoid = id;
        }

        if(TextUtils.isEmpty(user.photoid))
            return;

        final Bitmap avatarBitmap = ImageCache.getInstance().get(UrlUtil.buildImageUrl(user.photoid));

        // getActivity is null once the fragment is detached; in that case the cached bitmap is not
        // posted.
        if (null != avatarBitmap && null != getActivity()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isActive is checked again on the UI thread because the fragment may have
                    // left the screen between posting and running.
                    if(!isActive())
                        return;
                    // A recycled bitmap cannot be drawn, so it is skipped; otherwise it is shown
                    // and put back in the cache under the same URL key.
                    if(null!= avatarBitmap && !avatarBitmap.isRecycled())
                    {

                        avatarView.setImageBitmap(avatarBitmap);
                        ImageCache.getInstance().put(UrlUtil.buildImageUrl(user.photoid), avatarBitmap);
                    }
                }
            });
        }
        // Loads the bitmap off the main thread; a non-null result is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapLoader.load(UrlUtil.buildImageUrl(user.photoid));
                if (null != bitmap && null != getActivity()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isActive())
                                avatarView.setImageBitmap(bitmap);
                            // The cache is updated even when the fragment is no longer active, so
                            // a later loadAvatar finds the new image first.
                            ImageCache.getInstance().put(UrlUtil.buildImageUrl(user.photoid), bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * One stored flag drives both the customer service and contacts rows: true shows both red
     * spots, while false or a missing key hides both.
     */
    private void refreshUnreadSpots() {
        if (PreferenceHelper2.getBoolean("has_unread_message", false) ) {
            customServiceItem.showRedSpot(true);
            contactsItem.showRedSpot(true);
        } else {
            customServiceItem.showRedSpot(false);
            contactsItem.showRedSpot(false);
        }
    }

    /**
     * The nickname comes from the passed UserInfo, but the account line is read from LoginManager2
     * directly.
     */
    private void showUserInfo(UserInfo user) {
        userName.setText(user.nickname);
        accountInfo.setText(LoginManager2.getAccountName());
    }





    @Override
    protected void initData(Bundle savedInstanceState) {

        // These calls run after initViews and so override any visibility it set for these six
        // rows, each taken from a home_action entry of the custom config through
        // CustomItem.getVisibility.
        if (AppConfig.isLoginFlag()) {
            customServiceItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.assistent));
            contactsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.contacts));
            galleryItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.gallery));
            settingsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.system_setting));
            helpItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.help_feedback));
            sharingItem.setVisibility(CustomItem.getVisibility(CydedexApp.customConfig.home_action.share));
        }

        // Checked after the config block, so this setting hides customer service even when the
        // config shows it.
        if(AppConfig.isServiceEntryHidden()){
            customServiceItem.setVisibility(View.GONE);
        }

        contactsItem.updateRelyView(rootView);
        helpItem.updateRelyView(rootView);


        // Registration lasts until onDestroy, which unregisters with the same null checks.
        if (null != PreferenceHelper2.getInstance()) {
            SharedPreferences preferences = PreferenceHelper2.getInstance().getPreferences();
            if (null != preferences) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        // Sets the red spots once now, since the listener reports only later changes.
        refreshUnreadSpots();
    }

    @Override
    protected void initViews() {
        StatusBarHelper.setupStatusBar(getActivity(),getToolbar());
        setTitle(R.string.title_home_me);
        userItem = findView(R.id.item_user);

        avatarView = (ImageView) findView(R.id.iv_user_photo);
        userName = (TextView) findView(R.id.tv_user_name);
        accountInfo = (TextView) findView(R.id.tv_account_info);

        customServiceItem = (TextTextItemView) findView(R.id.item_custom_service);
        contactsItem = (TextTextItemView) findView(R.id.item_contacts);
        faceRecognitionItem = (TextTextItemView) findView(R.id.item_face_recognition);
        cloudMemoryItem = (TextTextItemView) findView(R.id.item_cloud_memory);
        sharingItem = (TextTextItemView)findView(R.id.item_sharing);
        galleryItem = (TextTextItemView) findView(R.id.item_gallery);

        // The gallery row is hidden for any of these four checks; the service and tutorial builds
        // below hide it as well.
        if (AppConfig.isProductVariantSix() || AppConfig.isGalleryDisabled()|| AppConfig.isCompactFlavor() || AppConfig.isBasicFlavor()) {
            galleryItem.setVisibility(View.GONE);
        }

        settingsItem = (TextTextItemView) findView(R.id.item_settings);
        vouchersItem = (TextTextItemView) findView(R.id.item_vouchers);
        if (AppConfig.isProductVariantSix()) {
            vouchersItem.setVisibility(View.GONE);
        }
        payItem = (TextTextItemView) findView(R.id.item_pay_mana);
        integrationItem = (TextTextItemView) findView(R.id.item_intergration);
        helpItem = (TextTextItemView) findView(R.id.item_help);
        if (AppConfig.isProductVariantSix()) {
            helpItem.setVisibility(View.GONE);
        }
        logoutItem = (TextTextItemView) findView(R.id.item_logout);
        msgIcon = (ImageView) findView(R.id.mIv_msg);



        if(AppConfig.isServiceBuild()){
            galleryItem.setVisibility(View.GONE);
            customServiceItem.setVisibility(View.GONE);
        }


        // item_tutorial gets its listener only here, so its case in onClick is reached only in the
        // tutorial flavor.
        if (AppConfig.isTutorialFlavor()) {
            galleryItem.setVisibility(View.GONE);
            customServiceItem.setVisibility(View.GONE);
            findView(R.id.item_tutorial).setOnClickListener(this);
        }

        if (AppConfig.isBasicFlavor() || AppConfig.isCompactFlavor()){
            integrationItem.setVisibility(View.GONE);
        }

        // The message icon shows the incoming image while the stored unread count is above zero;
        // onSharedPreferenceChanged repeats the same test whenever the count changes.
        if(PreferenceHelper2.getInstance().getInt("key_unread_msg_number",0)>0){
            msgIcon.setImageResource(R.drawable.icon_msg_coming);
        }else{
            msgIcon.setImageResource(R.drawable.icon_msg_empty);
        }

        redSpot = (ImageView) findView(R.id.red_spot);
        // The red spot is visible while no contact email is set, and INVISIBLE otherwise, which
        // keeps its space in the layout.
        redSpot.setVisibility(TextUtils.isEmpty(LoginManager2.getContactEmail()) ? View.VISIBLE : View.INVISIBLE);

        //人脸识别入口
        boolean isShowFaceRecognition = AppUtil.getBoolRes(R.bool.show_face_recognition_entrance);
        faceRecognitionItem.setVisibility(isShowFaceRecognition ? View.VISIBLE : View.GONE);

        //云存回放入口
        boolean isShowCloudMemory = AppUtil.getBoolRes(R.bool.show_cloud_memory_entrance);
        cloudMemoryItem.setVisibility(isShowCloudMemory ? View.VISIBLE : View.GONE);

        customServiceItem.setOnClickListener(this);
        userItem.setOnClickListener(this);
        contactsItem.setOnClickListener(this);
        faceRecognitionItem.setOnClickListener(this);
        galleryItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        vouchersItem.setOnClickListener(this);
        payItem.setOnClickListener(this);
        integrationItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        logoutItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
        msgIcon.setOnClickListener(this);
        cloudMemoryItem.setOnClickListener(this);

        // A new receiver is created on each initViews. A failure of registerReceiver is swallowed,
        // leaving the field set, so onDestroyView still tries to unregister it.
        serviceReceiver = new AlarmActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConfig.notificationClickAction);
        filter.addAction("notification_live_click");
        try {
            getContext().registerReceiver(serviceReceiver, filter);
        }catch (Exception e){

        }

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_user:
                StandardActivity.start(getActivity(), UserInfoActivity.class);
                break;
            case R.id.item_custom_service:
                // Clearing the stored flag makes the preference listener run refreshUnreadSpots,
                // which removes the red spots from both rows.
                PreferenceHelper2.putBoolean("has_unread_message", false);
                if(AppConfig.isMainBrand()) {
                    WebNavigator.openLiveChatWithUrl(mContext);
                }else {
                    WebNavigator.openLiveChat(mContext);
                }
                break;
            case R.id.item_contacts:
                StandardActivity.start(getActivity(), FriendsActivity.class);
                break;
            case R.id.item_face_recognition:
                StandardActivity.start(getActivity(), FaceRecognitionActivity.class);
                break;
            case R.id.item_cloud_memory:
                WebNavigator.openCloudMemory(mContext);
                break;

            case R.id.item_settings:
                StandardActivity.start(getActivity(), UserSettingFragment.class);
                break;
            case R.id.item_vouchers:
                WebNavigator.openVouchers(mContext);
                break;
            case R.id.item_pay_mana:
                WebNavigator.openPaymentManagement(mContext);
                break;
            case R.id.item_intergration:
                StandardActivity.start(getActivity(), IntegrationFragment.class);
                break;
            case R.id.item_help:
                // This row is already hidden for this variant in initViews; the check also keeps a
                // click from opening the support page.
                if (AppConfig.isProductVariantSix()) {
                    return;
                }
                WebNavigator.openSupportPage(mContext);
                break;
            case R.id.item_logout:
                // Logout runs only for the positive button; cancel and dismissal do nothing.
                DialogUtils.showResDialogNoTitle(getActivity(), R.string.dlg_more_logoutmessage, R.string.cancel, R.string.dlg_more_logoutsure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            logout();
                        }

                    }
                });
                break;
            case R.id.item_sharing:
                StandardActivity.start(getActivity(), EventListActivity.class);
                break;
            case R.id.mIv_msg:
                // Resetting the stored count to 0 makes the preference listener swap the icon to
                // the empty image.
                openPublicNotice(getContext());
                PreferenceHelper2.getInstance().putInt("key_unread_msg_number",0);
                break;
            case R.id.item_gallery:
                StandardActivity.start(getActivity(), GalleryFragment.class);
                break;
            case R.id.item_tutorial:
                WebNavigator.openTutorialVideo(mContext);
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two unread keys are handled; changes to any other key are ignored.
        if (key.equals("has_unread_message")) {
            refreshUnreadSpots();
        }else if(key.equals("key_unread_msg_number")){
            if(PreferenceHelper2.getInstance().getInt("key_unread_msg_number",0)>0){
                msgIcon.setImageResource(R.drawable.icon_msg_coming);
            }else{
                msgIcon.setImageResource(R.drawable.icon_msg_empty);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so name and avatar changes made on other screens show up when the
        // user comes back to this tab.
        UserInfo user=LoginManager2.getUserInfo();
        showUserInfo(user);
        loadAvatar(user);
    }



    @Override
    public void onDestroyView() {
        // unregisterReceiver throws if the receiver is not registered; the exception is ignored
        // and the field cleared so a later call does nothing.
        if (null != serviceReceiver) {
            try {
                getContext().unregisterReceiver(serviceReceiver);
            } catch (Exception e) {

            }
            serviceReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (null != PreferenceHelper2.getInstance()) {
            SharedPreferences preferences = PreferenceHelper2.getInstance().getPreferences();
            if (null != preferences) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with no parent; the result is kept as a ViewGroup for initData.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_me, null);
        return rootView;
    }

    @Override
    protected boolean isLazyLoadEnabled() {
        return false;
    }

    @Override
    protected boolean isNetworkRequired() {
        return false;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected void onMessage(EventMessage message) {
        // Codes: 6 reloads the avatar, 5 refreshes the header text, 422 logs out when its payload
        // is nonzero, 214 shows the customer service red spot, and 309 sets the contacts red spot.
        // 422 casts obj to int, so it must carry an Integer, and 309 needs a Boolean.
        switch (message.what) {
            case 6:
                loadAvatar(LoginManager2.getUserInfo());
                break;
            case 5:
                showUserInfo(LoginManager2.getUserInfo());
                break;
            case 422:
                // Example: obj 0 only logs flag:0; obj 1 logs flag:1 and runs the full logout,
                // dialog included.
                if ((int) message.obj == 0) {
                    Logger.info("flag:0");
                } else {
                    Logger.info("flag:1");
                    logout();
                }
                break;
            case 214:
                // This spot is not stored, so the next refreshUnreadSpots from a false stored flag
                // clears it again.
                customServiceItem.showRedSpot(true);
                break;
            case 309:
                Boolean b = (Boolean) message.obj;
                contactsItem.showRedSpot(b);
                break;
        }
    }

    // a tab of the home: no Back
    @Override
    protected boolean isNeedBack() {
        return false;
    }
}
