/*
 * Static helpers that open in-app web pages by starting WebActivity or StandardActivity with
 * extras that name the fragment to host, usually BrowserFragment. Each method fills the same keys:
 * 'extra_fragment', an optional 'load_title', 'load_url' and sometimes an integer 'business_type',
 * then starts the activity from the given context. URLs come from AppConfig fields or
 * ApiEndpoints. They are used as-is, with a path appended by plain concatenation, or with a value
 * substituted through String.format. A few helpers also reset a stored preference while opening
 * the page.
 */
package com.cydedex.ui.fragment;

import android.content.Context;
import android.content.Intent;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.cloud_memory.CloudMemoryFragment;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

public class WebNavigator {

    /**
     * Opens the shop page from AppConfig.shopUrl; business_type 1 is shared with openShopWithPath.
     */
    public static void openShop(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        String url = AppConfig.shopUrl;
        intent.putExtra("load_url", url);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }
    
    /**
     * Only the fragment and URL are set, so the page gets no title extra and no business_type.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }
    
    public static void openLiveChat(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_live_chat));
        intent.putExtra("business_type", 8);

        String urlString = ApiEndpoints.userSupportUrl();
        intent.putExtra("load_url", urlString);
        
        context.startActivity(intent);
        // Opening chat clears the stored 'has_unread_message' flag; this runs after startActivity
        // but in the same call.
        PreferenceHelper2.putBoolean("has_unread_message", false);
    }
    
    /**
     * openActivities and openActivitiesWithPath share the activity title and propagandaUrl();
     * neither sets business_type.
     */
    public static void openActivities(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        
        String urlString = ApiEndpoints.propagandaUrl();
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    /**
     * The path is appended with no separator added; for example, a path "/news" yields
     * propagandaUrl() followed directly by "/news", so the caller supplies any leading slash.
     */
    public static void openActivitiesWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        
        String urlString = ApiEndpoints.propagandaUrl();
        urlString += path;
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    /**
     * Unlike the WebActivity helpers, this one starts StandardActivity with the live chat URL and
     * business_type 20.
     */
    public static void openHelpAndSupport(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));

        String urlString = ApiEndpoints.liveChatUrl();
        intent.putExtra("load_url", urlString);
        intent.putExtra("business_type", 20);
        Logger.info("url:" + ApiEndpoints.liveChatUrl());
        context.startActivity(intent);
    }
    
    /**
     * Same title and business_type 20 as openHelpAndSupport, but it loads supportPageUrl() and
     * logs that same URL.
     */
    public static void openSupportPage(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        String supportPageUrl = ApiEndpoints.supportPageUrl();
        intent.putExtra("load_url", supportPageUrl);
        intent.putExtra("business_type", 20);
        Logger.info("url:" + supportPageUrl);
        context.startActivity(intent);
    }

    /**
     * Title and URL are fixed literals here rather than resources or ApiEndpoints; business_type
     * 21 appears only in this helper.
     */
    public static void openTutorialVideo(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", "Tutorial Video");

        intent.putExtra("load_url", "http://tutorial.example/1.html");
        intent.putExtra("business_type", 21);
        Logger.info("url:" + "http://tutorial.example/1.html");
        context.startActivity(intent);
    }
    
    /**
     * The URL depends on the product variant: variant six gets partnerCloudUrl(), all others get
     * trialOrSubscribeUrl().
     */
    public static void openCloudService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        
        if (AppConfig.isProductVariantSix()) {
            String urlString = ApiEndpoints.partnerCloudUrl();
            intent.putExtra("load_url", urlString);
        } else {
            String urlString = ApiEndpoints.trialOrSubscribeUrl();
            intent.putExtra("load_url", urlString);
        }
        context.startActivity(intent);
    }

    public static void openCloud(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_cloud));
        intent.putExtra("business_type", 123456);
        String urlString = ApiEndpoints.cloudIndexUrl();
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    public static void openFormattedCloudService(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // trialUrl() is used as a format pattern and path fills its string specifier.
        // String.format ignores extra arguments, so a pattern with no specifier leaves the path
        // out.
        String urlString = String.format(ApiEndpoints.trialUrl(), path);
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    public static void openCloudServiceWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);

        // Both branches append path directly; only the base changes, partnerCloudUrl() for variant
        // six and cloudIndexUrl() otherwise.
        if (AppConfig.isProductVariantSix()) {
            String urlString = ApiEndpoints.partnerCloudUrl() + path;
            intent.putExtra("load_url", urlString);
        } else {
        	String urlString = ApiEndpoints.cloudIndexUrl();
        	intent.putExtra("load_url", urlString + path);
        }

        context.startActivity(intent);
    }

    /**
     * Same variant split as openCloudServiceWithPath, but without a path; unlike openCloudService,
     * builds other than variant six get cloudIndexUrl() instead of trialOrSubscribeUrl().
     */
    public static void openRegionalCloudService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);

        if (AppConfig.isProductVariantSix()) {
            String urlString = ApiEndpoints.partnerCloudUrl();
            intent.putExtra("load_url", urlString);
        } else {
            String urlString = ApiEndpoints.cloudIndexUrl();
            intent.putExtra("load_url", urlString);
        }
        context.startActivity(intent);
    }

    public static void openVouchers(Context context) {
        // The title is read through getResources(), which yields the same string as
        // context.getString; vouchers open in StandardActivity with cardsUrl().
        String title = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        String urlString = ApiEndpoints.cardsUrl();
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    public static void openVouchersWithPath(Context context, String path) {
        String title = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        // The path is concatenated onto cardsUrl() with no separator, as in the other WithPath
        // helpers.
        String urlString = ApiEndpoints.cardsUrl() + path;
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    /**
     * The only helper that hosts CloudMemoryFragment instead of BrowserFragment; it passes a blank
     * title and diskUrl() as load_url.
     */
    public static void openCloudMemory(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", CloudMemoryFragment.class);
        intent.putExtra("load_title", "");
        String url = ApiEndpoints.diskUrl();
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    /**
     * No title or business_type is set; the URL comes from payManageUrl(), not the
     * paymentManagementUrl() used by openPaymentManagement.
     */
    public static void openPrimaryPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        String urlString = ApiEndpoints.payManageUrl();
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }
    
    /**
     * Payment management opens in StandardActivity with business_type 10.
     */
    public static void openPaymentManagement(Context context) {
        String title = context.getResources().getString(R.string.txt_pay_mana);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", title);
        intent.putExtra("load_url", ApiEndpoints.paymentManagementUrl());
        intent.putExtra("business_type", 10);
        context.startActivity(intent);
    }
    
    public static void openMaintenanceUrl(Context context, String url) {
        // The stored 'key_srv_maint' preference is reset before the page is started, whatever url
        // is passed.
        PreferenceHelper2.putString("key_srv_maint", "");
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    public static void openPackageUrl(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 3);

        // detailUrl() is a format pattern whose specifier is filled with path, the same way
        // openFormattedCloudService uses trialUrl().
        String urlString = String.format(ApiEndpoints.detailUrl(), path);
        Logger.errorTagged("eee", "aaa   -----------   " + ApiEndpoints.detailUrl());
        intent.putExtra("load_url", urlString);
        context.startActivity(intent);
    }

    public static void openCloudServiceFormatted(Context context, String model) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 6);

        // model is substituted into the deviceIntroduceUrl() pattern with String.format;
        // business_type 6 is used only here.
        intent.putExtra("load_url", String.format(ApiEndpoints.deviceIntroduceUrl(), model));
        context.startActivity(intent);
    }

    public static void openAboutService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_service));

        // The terms page and the privacy page take fixed URLs from AppConfig and set no
        // business_type.
        intent.putExtra("load_url", AppConfig.termsOfServiceUrl);
        context.startActivity(intent);
    }

    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_privacy_policy));
        intent.putExtra("load_url", AppConfig.privacyPolicyUrl);
        context.startActivity(intent);
    }

    /**
     * Any caller URL opens with business_type 3, the same value openPackageUrl uses.
     */
    public static void openWebUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("business_type", 3);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    public static void openHelpAndSupportWithPath(Context context, String path) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));

        // The path is appended to liveChatUrl() directly, while the log line records only the base
        // URL.
        String urlString = ApiEndpoints.liveChatUrl() + path;
        intent.putExtra("load_url", urlString);
        intent.putExtra("business_type", 20);
        Logger.info("url:" + ApiEndpoints.liveChatUrl());
        context.startActivity(intent);
    }

    /**
     * Same extras and unread-flag reset as openLiveChat, but the page comes from liveChatUrl()
     * instead of userSupportUrl().
     */
    public static void openLiveChatWithUrl(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", ApiEndpoints.liveChatUrl());

        context.startActivity(intent);
        PreferenceHelper2.putBoolean("has_unread_message", false);
    }

    public static void openShopWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        String url = AppConfig.shopUrl;
        // As in openShop, but path is concatenated onto AppConfig.shopUrl with no separator added.
        intent.putExtra("load_url", url + path);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }
}
