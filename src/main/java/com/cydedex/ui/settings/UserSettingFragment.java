/*
 * Shows the settings screen: rows that open sub-pages, a gyroscope on/off switch stored in
 * preferences, and a cache row that shows the cache size and can clear it. Cache work goes through
 * messageHandler, which starts a CacheSizeTask for message 2 and a ClearCacheTask for message 1.
 * initViews sends 2 once, the clear-cache dialog sends 1, and ClearCacheTask sends 2 again when it
 * finishes so the row shows the new size. onDestroy drops queued messages so no new task starts
 * after the fragment is gone.
 */
package com.cydedex.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.helper.MediaSaver;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.settings.userinfos.ImageLoadFragment;
import com.cydedex.ui.settings.userinfos.PushSettingFragment;
import com.cydedex.ui.settings.userinfos.ResetPasswordFragment;
import com.cydedex.ui.settings.userinfos.UserInfoActivity;

/**
 * 个人中心设置
 */
public class UserSettingFragment extends BaseFragment implements View.OnClickListener
{
    //消息,个人中心设置
    private TextTextItemView accountInfoItem,passwordItem,msgPushItem,notificationItem;

    //播放,系统设置
    private TextTextItemView playMgrItem,imageLoadItem,clearCacheItem,updateItem,aboutItem;
    
    //陀螺仪开关
    private TextTextItemView gyroItemView;

    //陀螺仪开关View
    private LoadingSwitch gyroSwitch;

    //1: 清理缓存, 2: 计算缓存大小（均在后台任务中执行）
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message builds a new AsyncTask instance, because an AsyncTask instance can be
            // executed only once.
            switch (msg.what) {
                case 1: {
                    new ClearCacheTask().execute();
                }
                break;

                case 2:
                    new CacheSizeTask().execute();
                    break;

            }
        }
    };

    /**
     * 打开应用商店
     */
    public static void openStorePage(Context context) {
        // A null context returns with nothing opened, since both the store attempt and the
        // fallback need it.
        if (context == null) return;

        try {
            if (context.getPackageName() != null) {
                // The first attempt opens the Play Store app through a market: URI bound to its
                // package; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.android.vending");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from the first attempt, such as no activity able to handle the market
            // URI, falls back to the same listing as a web page; an exception thrown here is not
            // caught.
            e.printStackTrace();
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void showClearCacheDialog() {
        DialogUtils.showResDialogNoTitleCancelable(getContext(), R.string.setting_clear_cache_content, R.string.cancel, R.string.ok, false, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button posts message 1; cancel leaves the cache untouched.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    messageHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_system_settings);
        // Reads updateItem, so it relies on initViews having already assigned it; the row shows
        // the app version name.
        updateItem.setValueText(CydedexApp.getVersionName());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflating with a null parent means layout params on the XML root are not applied.
        View view = inflater.inflate(R.layout.fragment_user_setting, null);
        return view;
    }

    @Override
    protected void initViews() {

        //个人中心
        accountInfoItem = (TextTextItemView) findView(R.id.item_account_info);
        passwordItem = (TextTextItemView) findView(R.id.item_password);
        msgPushItem = (TextTextItemView) findView(R.id.item_msg_push);
        notificationItem = (TextTextItemView) findView(R.id.item_notification_manager);

        //功能设置
        playMgrItem = (TextTextItemView) findView(R.id.item_play_mgr);
        imageLoadItem = (TextTextItemView) findView(R.id.item_image_load);
        clearCacheItem = (TextTextItemView) findView(R.id.item_clear_cache);
        updateItem = (TextTextItemView) findView(R.id.item_update);
        aboutItem = (TextTextItemView) findView(R.id.item_about);

        //陀螺仪开关，默认开启
        gyroItemView = (TextTextItemView)findView(R.id.item_gyro);
        gyroSwitch = gyroItemView.getLoadingSwitchView();
        // A missing preference counts as true; state 1 is on and 0 is off, the same values the
        // listener maps back to a boolean.
        gyroSwitch.setState(PreferenceHelper2.getBoolean("use_gyroscope", true) ? 1 : 0);
        gyroSwitch.setOnCheckedChangedListener(gyroCheckListener);

        accountInfoItem.setOnClickListener(this);
        passwordItem.setOnClickListener(this);
        msgPushItem.setOnClickListener(this);
        notificationItem.setOnClickListener(this);

        playMgrItem.setOnClickListener(this);
        imageLoadItem.setOnClickListener(this);
        clearCacheItem.setOnClickListener(this);
        updateItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);

        // Starts the first size calculation only after the rows exist, because CacheSizeTask
        // writes into clearCacheItem.
        messageHandler.sendEmptyMessage(2);
    }

    @Override
    public void onClick(View view) {
        // Most rows open their page through openPage; clear-cache asks for confirmation first, and
        // update leaves the app for the store.
        switch (view.getId()) {
            //个人信息管理
            case R.id.item_account_info:
                openPage(UserInfoActivity.class);
                break;

            case R.id.item_password:
                openPage(ResetPasswordFragment.class);
                break;

            case R.id.item_msg_push:
                openPage(PushSettingFragment.class);
                break;

            case R.id.item_notification_manager:
                openPage(NotificationManageFragment.class);
                break;

            //功能设置
            case R.id.item_play_mgr:
                openPage(PlayManageFragment.class);
                break;

            case R.id.item_image_load:
                openPage(ImageLoadFragment.class);
                break;

            case R.id.item_clear_cache:
                showClearCacheDialog();
                break;

            case R.id.item_update:
                openStorePage(getActivity());
                break;

            case R.id.item_about:
                openPage(AboutFragment.class);
                break;
            default:
                break;

        }
    }


    LoadingSwitch.OnCheckedChangedListener gyroCheckListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int orientation) {
            // Stores true only when the new state is 1; any other state saves false.
            if(view == gyroSwitch)
            {
                PreferenceHelper2.putBoolean("use_gyroscope", orientation == 1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(messageHandler!=null){
            // Removing all callbacks and messages keeps a queued 1 or 2 from starting a task after
            // destroy; a task that is already running is not cancelled.
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Computes the cache size off the main thread and writes it into the clear-cache row;
     * onPreExecute shows a calculating label until the result arrives.
     */
    private class CacheSizeTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            clearCacheItem.setValueText(R.string.setting_clear_cache_calculate);
        }

        @Override
        protected String doInBackground(String... strings) {
            return CacheFileUtil.getCacheSize();//获取缓存大小
        }

        @Override
        protected void onPostExecute(String size) {
            // A null or empty result is shown as "0B".
            if (!TextUtils.isEmpty(size)) {
                clearCacheItem.setValueText(size);
            } else {
                clearCacheItem.setValueText("0B");
            }
        }
    }

    /**
     * Deletes the cache files off the main thread, then on the main thread posts message 2 to
     * recompute the shown size and resets MediaSaver.
     */
    private class ClearCacheTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            CacheFileUtil.clearCaches();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            messageHandler.sendEmptyMessage(2);
            // MediaSaver.getInstance can give null here, and reset is then skipped.
            MediaSaver mediaSaver = MediaSaver.getInstance();
            if (mediaSaver != null) {
                mediaSaver.reset();
            }
        }
    }
}
