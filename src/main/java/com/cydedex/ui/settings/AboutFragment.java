package com.cydedex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.settings.test.TestSettingFragment;

import java.util.Calendar;

/**
 * About information fragment
 * Show version, rate, terms of service, privacy policy information
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {

    private TextView versionText;
    private TextView copyRightText;
    private TextTextItemView rateItem;
    private TextTextItemView featuresItem;
    private TextTextItemView serviceItem;
    private TextTextItemView privacyItem;

    private int clickCount = 0;
    private boolean isRelease = false;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // 设置界面标题
        setTitle(R.string.txt_more_about);

        // 获取版本名称
        String versionName = getResources().getString(R.string.app_name) + " " + CydedexApp.getVersionName();

        // 设置版本显示信息
        versionText.setText(versionName);
    }

    /**
     * Open app market to rate the app by its package name
     */
    private void openMarket() {
        // Builds a store link from this app's own package id; FLAG_ACTIVITY_NEW_TASK lets the
        // store open as its own task.
        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the link, the failure is only logged and the screen
            // stays as it is.
            Logger.info("No app available to open market link: " + e.getMessage());
        }
    }


    /**
     * Bind click listeners for the screen
     */
    private void bindClickListeners() {
        rateItem.setOnClickListener(this);
        featuresItem.setOnClickListener(this);
        serviceItem.setOnClickListener(this);
        privacyItem.setOnClickListener(this);
        copyRightText.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // 获取显示版本的TextView对象
        versionText = (TextView) findView(R.id.tv_about_version);

        // 获取显示版权的TextView对象
        copyRightText = (TextView) findView(R.id.tv_copy_right);

        // 获取评分项
        rateItem = (TextTextItemView) findView(R.id.item_rate);

        // 获取特性项
        featuresItem = (TextTextItemView) findView(R.id.item_features);

        // 获取服务协议项
        serviceItem = (TextTextItemView) findView(R.id.item_service);

        // 获取隐私政策项
        privacyItem = (TextTextItemView) findView(R.id.item_privacy_policy);

        // 根据当前年设置版权信息的年
        TextView copyRight = (TextView) findView(R.id.tv_copy_right);
        String rightInfo = getResources().getString(R.string.txt_about_rights);
        // The string resource holds a format placeholder that receives the current calendar year
        // as an integer.
        copyRight.setText(String.format(rightInfo, Calendar.getInstance().get(Calendar.YEAR)));


        // 默认不展示 features 项
        featuresItem.setVisibility(View.GONE);

        // For a version name such as 1.2.3.12345 the last segment has five characters, so
        // isRelease becomes false; for 1.2.3 the last segment has one character, so isRelease
        // becomes true.
        String[] arr = CydedexApp.getVersionName().split("\\.");

        if (arr != null && arr.length > 0) {
            // 版本号最后一段长度为5时视为非正式版本
            isRelease = (arr[arr.length - 1].length() != 5);
            Logger.info("isReleaseOnLine = " + isRelease);
        }

        // 设置评分、特性、服务协议、隐私政策、版权信息 对应的监听器
        bindClickListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_privacy_policy:
                WebNavigator.openPrivacyPolicy(mContext);
                break;
            case R.id.item_rate:
                openMarket();
                break;
            case R.id.item_service:
                WebNavigator.openAboutService(mContext);
                break;
            case R.id.tv_copy_right:
                // 非正式版本连续点击版权信息进入测试设置
                if (++clickCount >= 7 && !isRelease) {
                    AppUtil.showShortToast("按压次数：" + clickCount);
                    if (clickCount >= 10) {
                        openPage(TestSettingFragment.class);
                        clickCount = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_about, null);
    }
}
