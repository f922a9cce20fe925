/*
 * Shows the discovery tab: a view pager of three web pages (cloud service, public live, activity)
 * under a fixed tab strip, plus an optional full-screen promotion popup. The host sets the
 * starting tab and the campaign tracking through setSelectedTab and setUtmParams before the views
 * are built. initViews then creates the pages, appending the tracking query only to the selected
 * tab's URL, and binds them to the pager through the inner adapter. The popup is driven by stored
 * preference values and is switched off once the user taps it. Hiding the fragment pauses the
 * cloud page's WebView, and showing it resumes it.
 */
package com.cydedex.ui.discovery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.android.material.tabs.TabLayout;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovery fragment with tabs
 */
public class DiscoveryFragment extends BaseFragment implements OnClickListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Filled with three titles in initViews; initTabTitles copies them into tabTitleList, which
     * the adapter reads for page titles.
     */
    private String[] tabTitles;
    private ViewGroup rootView;
    private DiscoveryPagerAdapter pagerAdapter;
    private List<String> tabTitleList = new ArrayList<>();
    /**
     * The adapter reads this list by reference, so initFragments must fill it before the adapter
     * is created.
     */
    private List<Fragment> pageFragments = new ArrayList<>();
    /**
     * Kept as a field so onHiddenChanged can reach its WebView; initFragments adds it as the first
     * page.
     */
    private BrowserFragment cloudServiceFragment;
    private BrowserFragment publicLiveFragment;
    private BrowserFragment activityFragment;
    private View containerView;

    private SimpleDraweeView promotionImage;
    private View closeButton;
    private PopupWindow promotionPopup;
    private String promotionImageUrl;
    private String promotionLinkUrl;
    /**
     * Index of the tab opened first, and of the tab whose URL gets the tracking query: 0 is cloud,
     * 1 is public and 2 is activity, matching the cases in initFragments.
     */
    private int selectedTab = 0;
    /**
     * Set together with utmCampaign by setUtmParams; while this is false, the campaign is not
     * used.
     */
    private boolean utmEnabled = false;
    private String utmCampaign = "";

    /**
     * Clears the list first, so a repeated call does not duplicate titles.
     */
    private void initTabTitles() {
        tabTitleList.clear();
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitleList.add(tabTitles[i]);
        }
    }

    /**
     * Builds all three BrowserFragment pages anew on each call and appends utmParams only to the
     * page matching selectedTab; the other two get their plain endpoint URL.
     */
    private void initFragments() {
        pageFragments.clear();

        // Build UTM params if needed
        String utmParams = "";
        if (utmEnabled) {
            // With campaign "spring" this gives
            // "&utm_campaign=spring&utm_source=top_banner&utm_medium=Referral", which starts with
            // '&' and is concatenated directly onto the chosen endpoint URL.
            utmParams = "&utm_campaign=" + utmCampaign + "&utm_source=top_banner&utm_medium=Referral";
        }

        switch (selectedTab) {
            case 0: // Cloud service
                cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service),
                        ApiEndpoints.cloudIndexUrl() + utmParams, 5);
                publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live),
                        ApiEndpoints.discoveryUrl(), 5);
                activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity),
                        ApiEndpoints.propagandaUrl(), 5);
                break;
            case 1: // Public
                cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service),
                        ApiEndpoints.cloudIndexUrl(), 5);
                publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live),
                        ApiEndpoints.discoveryUrl() + utmParams, 5);
                activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity),
                        ApiEndpoints.propagandaUrl(), 5);
                break;
            case 2: // Activity
                cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service),
                        ApiEndpoints.cloudIndexUrl(), 5);
                publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live),
                        ApiEndpoints.discoveryUrl(), 5);
                activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity),
                        ApiEndpoints.propagandaUrl() + utmParams, 5);
                break;
            default:
                // Other tabs only get pages when no UTM params are requested
                if (!utmEnabled) {
                    cloudServiceFragment = BrowserFragment.newInstance(getContext().getString(R.string.title_cloud_service),
                            ApiEndpoints.cloudIndexUrl(), 5);
                    publicLiveFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_public_live),
                            ApiEndpoints.discoveryUrl(), 5);
                    activityFragment = BrowserFragment.newInstance(getContext().getString(R.string.txt_activity),
                            ApiEndpoints.propagandaUrl(), 5);
                }
                break;
        }

        // In cloud-only mode the pager holds just the cloud page; otherwise it holds all three, in
        // tab order. The adapter's page count comes from this list.
        pageFragments.add(cloudServiceFragment);
        if (!AppConfig.isCloudOnly()) {
            pageFragments.add(publicLiveFragment);
            pageFragments.add(activityFragment);
        }
    }

    /**
     * Takes effect only when called before initViews, because the value is read when the pages are
     * built and when the pager's current item is set.
     */
    public void setSelectedTab(int tab) {
        this.selectedTab = tab;
    }

    /**
     * Like setSelectedTab, this must be called before initViews so that initFragments sees the
     * values.
     */
    public void setUtmParams(boolean hasParams, String campaign) {
        this.utmEnabled = hasParams;
        this.utmCampaign = campaign;
    }

    /**
     * Shows nothing unless a promotion image URL is stored and the promotion flag is true. The
     * link URL is read at the same time for the image click, and both views send their clicks to
     * this fragment's onClick.
     */
    private void showPromotionPage() {
        promotionImageUrl = PreferenceHelper2.getString("key_promotion_page_url", null);
        if (TextUtils.isEmpty(promotionImageUrl))
            return;
        if (PreferenceHelper2.getBoolean("key_promotion_page", false)) {
            View contentView = View.inflate(getActivity(), R.layout.layout_popupwindow_promotion_page, null);
            promotionPopup = new PopupWindow(contentView, ScreenUtil.getScreenWidth(getContext()), ScreenUtil.getScreenHeight(getContext()));
            promotionImage = (SimpleDraweeView) contentView.findViewById(R.id.sdv_activity);
            closeButton = contentView.findViewById(R.id.iv_close);
            promotionImage.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            // Outside touches do not dismiss the popup; the image and close views wired above
            // dismiss it through onClick.
            promotionPopup.setOutsideTouchable(false);
            promotionPopup.setFocusable(true);
            promotionPopup.showAtLocation(containerView, Gravity.TOP, ScreenUtil.getScreenWidth(activity), ScreenUtil.getScreenHeight(activity));
            promotionLinkUrl = PreferenceHelper2.getString("key_promotion_page_link_url", null);
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(promotionImageUrl), promotionImage);
        }
    }

    @Override
    protected void onCreated(Bundle savedInstanceState) {
        showPromotionPage();
    }

    @Override
    protected void initViews() {
        // The title order must match the page order built in initFragments and the selectedTab
        // cases.
        tabTitles = new String[]{getResources().getString(R.string.txt_home_function_mode_cloud),
                getResources().getString(R.string.txt_public),
                getResources().getString(R.string.txt_activity)};

        initFragments();
        initTabTitles();
        containerView = this.findViewById(R.id.ll_container);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.vp);

        // Keeps the neighbouring page fragments alive while the user swipes, so their web pages
        // are not torn down and reloaded.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        for (int i = 0; i < tabTitles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitleList.get(i)));
        }

        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new DiscoveryPagerAdapter(getChildFragmentManager(), pageFragments, tabTitleList);
        viewPager.setAdapter(pagerAdapter);
        // The pager is put on selectedTab first, and the tab strip is then linked to the pager so
        // it follows that page.
        viewPager.setCurrentItem(selectedTab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    public void onClick(View v) {
        // A tap on the image opens the stored link, and a tap on either view clears
        // key_promotion_page, so showPromotionPage will not show the popup again.
        switch (v.getId()) {
            case R.id.sdv_activity:
                PreferenceHelper2.putBoolean("key_promotion_page", false);
                WebNavigator.openUrl(activity, promotionLinkUrl);
                promotionPopup.dismiss();
                // falls through to the close handling
            case R.id.iv_close:
                PreferenceHelper2.putBoolean("key_promotion_page", false);
                promotionPopup.dismiss();
                break;
            case R.id.item_activity:
                // Clears the new-activity flag before opening the activity list.
                PreferenceHelper2.putBoolean("key_new_activity", false);
                WebNavigator.openActivities(activity);
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.info("------onHiddenChanged--------------"+hidden);
        if (hidden) {
            cloudServiceFragment.getWebView().onPause();
        } else {
            cloudServiceFragment.getWebView().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent; BaseFragment gets this root view from createView.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_new_discovery, null);
        return rootView;
    }

    /**
     * Reads the page and title lists by position, so each position below getCount needs an entry
     * in the title list as well.
     */
    public class DiscoveryPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private List<String> titles;

        public DiscoveryPagerAdapter(FragmentManager fm, List<Fragment> data, List<String> titles) {
            super(fm);
            this.fragments = data;
            this.titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int postion) {
            return fragments.get(postion);
        }
    }

    // a tab of the home: no Back
    @Override
    protected boolean isNeedBack() {
        return false;
    }
}
