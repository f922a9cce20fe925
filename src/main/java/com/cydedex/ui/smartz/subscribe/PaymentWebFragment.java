/*
 * Shows a web page in a WebView and, for subscription pages, runs a Play Billing subscription
 * purchase for the page. The businessType argument chooses titles, toolbar and menu behaviour,
 * while PageViewClient and BrowserChromeClient track load errors, progress and a stack of page
 * titles. A page calls do_payment on the NativeAPI bridge, which stores the callback name, order
 * id and token; querySubscriptions, querySkuDetailsAndBuy and launchSubscriptionFlow then start a
 * new purchase, an upgrade or a downgrade. Billing results reach handlePurchases, which
 * acknowledges purchases and polls the order server through a shared Timer and searchCount,
 * reporting outcomes by loading javascript:callbackName(value).
 */
package com.cydedex.ui.smartz.subscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.payment.PayApi;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.common.web.JsBridge;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.fragment.WebNavigator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle hooks such as initViews, applyBusinessType and onEventReceived come from BaseFragment;
 * onCreate reads the load_url and business_type arguments before any of them touch the WebView.
 */
public class PaymentWebFragment extends BaseFragment {

    private final String        logTag    = "Webview";
    private WebView webView;
    private TextView            titleView;
    // 网络失败提示页

    private LinearLayout        errorView;

    private ProgressBar         progressBar;

    /**
     * Name of the page's JavaScript function, taken from do_payment. Results go back as
     * javascript:callbackName(arg), where arg is codeOne on a billing error, codeTwo on cancel or
     * when there is nothing to replace, true when the server confirms payment and false after the
     * server accepts a failure report.
     */
    private String              callbackName;

    /**
     * Both progress animations assign this field, so it holds whichever animation started last.
     */
    private ValueAnimator animator;
    // 进度
    private int                 progress  = 0;

    // 历史页面
    private final Stack<HistoryEntry> history   = new Stack<>();

    /**
     * Header strip shown instead of the toolbar on the business type 7 landing routes;
     * onPageFinished switches between the two.
     */
    private View headLine;

    private TextView            urlView   = null;

    // 加载的url
    private String              url       = null;

    /**
     * Single-file callback, answered in onActivityResult for request code 1 with the picked Uri,
     * or null when cancelled.
     */
    private ValueCallback<Uri>  uploadCallback;
    /**
     * Multi-file callback held while the image chooser opened by onShowFileChooser is showing;
     * onActivityResult answers it for request code 2 and then clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set when event 419 arrives; onResume (type 5 only) and setUserVisibleHint then rewrite the
     * tokenid query value in url with the current login token and clear it.
     */
    private boolean             needTokenRefresh = false;

    /**
     * Read from the business_type argument with default 0; newInstance does not put that key, so
     * callers that want another mode must add it to the arguments themselves.
     */
    private int businessType = 0;

    /**
     * Per-load flag: onPageStarted sets it true, the error callbacks set it false, and
     * onPageFinished reads it to choose between showing the page and showing errorView.
     */
    private boolean loadSuccess = true;
    /**
     * Matched as substrings, not exact hosts; any URL containing one of these goes to an
     * ACTION_VIEW intent in shouldOverrideUrlLoading instead of loading here.
     */
    private static final String[] externalHosts = {"user.service.example/user/login", "www.vendor.example/zplayer"};
    /**
     * Built by initBillingClient; onDestroy ends its connection and nulls it only when it still
     * reports ready.
     */
    private BillingClient  billingClient;
    /**
     * Written by do_payment and read in billing callbacks and on the polling Timer's worker
     * thread; volatile makes each new value visible on those threads.
     */
    private volatile String            mOrderId;
    /**
     * Token given to do_payment; checkPaymentStatus sends it with the order id to the pay result
     * query.
     */
    private volatile String            userToken;

    /**
     * Assigned only in initBillingClient; launchSubscriptionFlow passes it to launchBillingFlow
     * and dialPhone uses it to request the call permission.
     */
    private Activity activity;

    /**
     * Callback argument for a billing error other than cancel or already-owned.
     */
    private final int codeOne = 1;
    /**
     * Callback argument when the user cancels or when no owned subscription exists to upgrade or
     * downgrade.
     */
    private final int codeTwo = 2;
    /**
     * Repeating poll created by startPolling; it is cancelled on a final server answer, when the
     * retry limit is reached, at the start of a new purchase query and in onDestroy.
     */
    private Timer pollTimer;

    /**
     * Button indexes follow the order of titles set in onOptionsItemSelected: 0 is the refresh
     * title and 1 the open-in-browser title.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {

        @Override
        public void onOtherButtonClick(int ii) {
            switch (ii) {
                case 0: {
                    webView.reload();
                    break;
                }
                case 1: {
                    String currentUrl = webView.getUrl();
                    // Opens the page shown now, which may differ from the url the fragment started
                    // with.
                    openInExternalBrowser(currentUrl);
                    break;
                }
            }
        }

        @Override
        public void onDismiss(boolean isCancel) {

        }
    };

    /**
     * 创建实例
     *
     * @param title
     *            标题
     * @param url
     *            地址
     * @return 实例
     */
    public static PaymentWebFragment newInstance(String title, String url) {
        // onCreate reads back only load_url; load_title is stored but not read in this class, and
        // business_type is not set here, so it stays 0.
        PaymentWebFragment frag = new PaymentWebFragment();

        Bundle args = new Bundle();
        args.putString("load_title", title);
        args.putString("load_url", url);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would get no onCreateOptionsMenu or onPrepareOptionsMenu
        // calls.
        setHasOptionsMenu(true);
        url = stringFromArguments("load_url");
        businessType = intFromArguments("business_type", 0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_browser_a, container, false);
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    protected void initViews() {
        titleView = (TextView) findView(R.id.common_toolbar_title);
        // Turns on keyboard handling of the immersion bar when the base class supplies one; the
        // keyboard listener does nothing.
        if( immersionBar != null ) {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean show, int height) {

                        }
                    })
                    .init();
        }
        // Titles are applied one after another, so a later matching rule wins: with the
        // variant-six check true and type 9, title_cloud_hubbell is set first and then replaced by
        // txt_public_msg.
        if( AppConfig.isProductVariantSix() && businessType != 5 ){
            Logger.debugTagged("dev","---mBusinessType--"+businessType);
            if(businessType == 8){
                setTitleRes(R.string.title_cloud_hubbell_sopport);
            }else{
                setTitleRes(R.string.title_cloud_hubbell);
            }
        }

        if( businessType == 9 ){
            setTitleRes(R.string.txt_public_msg);
        }
        if( businessType == 10 ){
            setTitleRes(R.string.txt_pay_mana);
        }
        if( businessType == 20 ){
            setTitleRes(R.string.help);
        }
        if( businessType == 21 ){
            setTitle("Tutorial Video");
        }

        webView = (WebView) findView(R.id.web_client);
        progressBar = (ProgressBar) findView(R.id.view_loading);
        headLine = findView(R.id.head_line);
        errorView = (LinearLayout) findView(R.id.ll_errorview);
        // Tapping the error view retries the fragment's url with a cleared title stack, but only
        // when a network is connected; otherwise a toast is shown.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkConnected(getContext())) {
                    loadUrlClearHistory(url);
                } else {
                    AppUtil.showCenteredToast("Network error");
                }
            }
        });
        // Only these types replace toolbar navigation: types 1 and 4 close the fragment at once,
        // while 3, 5 and 7 first step back in the WebView's own history and close only when it has
        // none.
        if( businessType == 1
                || businessType == 3
                || businessType == 4
                || businessType == 5
                || businessType == 7 ){
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("onclick mBusinessType:" + businessType);
                    if( businessType == 1
                            || businessType == 4 ){
                        PaymentWebFragment.this.goBack();
                    } else if( businessType == 3
                            || businessType == 5
                            || businessType == 6
                            || businessType == 7 ){
                        if( webView != null ) {
                            if ( webView.canGoBack() ) {
                                webView.goBack();
                            } else {
                                goBack();
                            }
                        }
                    }

                }
            });
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The switch comes from the key_is_webview_debug setting; the catch covers WebView builds
        // that lack setWebContentsDebuggingEnabled.
        try {
            boolean debugAllow = AppSettings.getBoolean("key_is_webview_debug", false);
            WebView.setWebContentsDebuggingEnabled(debugAllow);
        } catch (NoSuchMethodError e) {
            Logger.info("Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Pages are fetched fresh while online; when offline, the mode set just below switches to
        // cache-first so earlier pages can still appear.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        boolean connected = AppUtils.isNetworkConnected(context);
        if(!connected){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Page scripts get DOM storage and database APIs, zoom is off, and pages loaded from file
        // URLs may read other file URLs.
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // UA: [User/{account}/{platform}/{version}/{build}/GooglePay]/PFV4/ + 默认UA
        String Ua = WebSettings.getDefaultUserAgent(context);
        // Example: account name a gives User/a/<platform>/<version>/<build>/GooglePay/PFV4/
        // followed by the default agent; with no account name the prefix is only /PFV4/.
        String pfv4 = "";
        String accountName = LoginManager2.getAccountName();
        if(!TextUtils.isEmpty(accountName)){
            pfv4 = "User/" + accountName + "/" + ApiEndpoints.platformName() + "/" + CydedexApp.getVersionName() + "/"+CydedexApp.getBuildNumber();
            pfv4 = pfv4+"/GooglePay";
        }
        pfv4 = pfv4+"/PFV4/";
        webSettings.setUserAgentString(pfv4 + Ua);
        webView.setWebChromeClient(new BrowserChromeClient());
        webView.setWebViewClient(new PageViewClient());
        // The bridge receives this fragment as its source and is exposed to page scripts as
        // NativeAPI; this subclass adds callPhone, close and the do_payment purchase entry point.
        JsBridge bridge = new NativeApiBridge(context, webView, url, this);
        webView.addJavascriptInterface(bridge, "NativeAPI");

        Log.d("GooglePay", "mUrl:" + url);
        // Billing is connected at once when the first url is a subscription page; onPageStarted
        // runs a similar check for pages reached later.
        if(url != null && (url.contains("androidsubscribe") || this.url.contains("clips-service-androidsubscribe")) ||this.url.contains("subscribe-plan-android") || this.url.contains("subscribe-plan-maxc-android") ){
            initBillingClient();
        }

    }

    /**
     * Posts to the UI thread because bridge methods are invoked on a WebView background thread. On
     * API 23 and up, if CALL_PHONE is not granted it requests it with code 101 and returns, so no
     * dialer opens on that call.
     */
    void dialPhone(final String phone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( Build.VERSION.SDK_INT >= 23 ){
                    String[] permissions = {Manifest.permission.CALL_PHONE};
                    for( int ii = 0;ii < 1;ii++ ){
                        String per = permissions[ii];
                        if(context.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED){
                            activity.requestPermissions(permissions , 101);
                            return;
                        }else{
                            Intent call = new Intent(Intent.ACTION_DIAL);
                            call.setData(Uri.parse("tel:" + phone));
                            startActivity(call);
                        }
                    }
                }
            }
        });

    }


    /**
     * Loads the url with an empty title stack; type 5 hides the toolbar, and type 7 also hides it,
     * paints the header strip white and re-inits the immersion bar.
     */
    @Override
    protected void applyBusinessType(Bundle bundle) {
        Logger.logLocation();
        if (!TextUtils.isEmpty(url)) {
            loadUrlClearHistory(url);
        }
        if(businessType == 5) {
            getToolbar().setVisibility(View.GONE);
        } else if(businessType == 7) {
            getToolbar().setVisibility(View.GONE);
            headLine.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            immersionBar.init();
            setTitleBarColor(headLine, R.color.white);
        }
    }

    /**
     * Pauses the page while the fragment is hidden and resumes it when the fragment is shown
     * again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.info("------onHiddenChanged--------------" + hidden);
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // Child views are removed before destroy, and the field is nulled so the destroyed WebView
        // is no longer held.
        Logger.logLocation();
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean handlesBackKey() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All four items are always added and onPrepareOptionsMenu decides which are visible; any
        // failure while adding is swallowed so the base menu is still built.
        try {
            // 显示关闭窗口的按钮
            MenuItem item = menu.add(0, 10, 0, "BACK");
            item.setIcon(R.drawable.web_browser_close_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.add(0, 11, 0, "FORWARD");
            item.setIcon(R.drawable.menu_icon_forward).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.add(0, 3, 0, getString(R.string.delete));
            item.setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.add(0, 9, 0, getString(R.string.txt_title_discovery_private));
            item.setIcon(R.drawable.menu_icon_discovery).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 3 opens the refresh or open-in-browser sheet handled by actionSheetListener, item
        // 10 closes the fragment only when the WebView has history to go back to, item 11 moves
        // forward, and item 9 shows the security tip; other ids go to the base class.
        boolean result = true;

        int id = item.getItemId();
        if (id == 3) {
            ActionListSheet.createBuilder(getContext(), getChildFragmentManager())
                    .setCancelableOnTouchOutside(true).setOtherButtonTitles(
                    getResources().getString(R.string.browser_refresh),
                    getResources().getString(R.string.browser_open_in_browser)).setCancelButtonTitle("Cancel")
                    .setListener(actionSheetListener).show();

        } else if (id == 10) {
            Logger.info("--MENU_ITEM_BACK--url:" + webView.getUrl());
            if (webView != null && webView.canGoBack()) {
                if(webView.getUrl().contains("paymentmanagement")){
                    goBack();
                }else{
                    goBack();
                }
            }

        } else if (id == 11) {
            Logger.info("--MENU_ITEM_FORWARD--url:" + webView.getUrl());
            if ((webView != null) && webView.canGoForward()) {
                webView.goForward();
            }

        } else if (id == 9) {
            DialogUtils.showResAlertDialog(context, R.string.txt_title_discovery_live_demo,
                    R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true,  null);
        } else {
            Logger.info("--else--url:" + webView.getUrl());
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Every item starts hidden and is then enabled per type. Types 1, 3, 4 and 5 show back when
     * the WebView can go back; type 1 also shows forward when possible plus the settings item;
     * type 2 shows only the discovery item; all other types show none.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem setting = menu.findItem(3);
        MenuItem back = menu.findItem(10);
        MenuItem forward = menu.findItem(11);
        MenuItem exploreExplain = menu.findItem(9);
        if (back != null) {
            back.setVisible(false);
        }

        if (forward != null) {
            forward.setVisible(false);
        }
        if (exploreExplain != null) {
            exploreExplain.setVisible(false);
        }
        Logger.info("--mBusinessType--" + businessType);
        // 设置右上角的菜单
        if (businessType == 1
                || businessType == 3
                || businessType == 4
                || businessType == 5) {
            if (webView.canGoBack()) {
                if (back != null) {
                    back.setVisible(true);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            } else {
                if (back != null) {
                    back.setVisible(false);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            if (businessType == 1){
                if (webView.canGoForward()) {
                    if (forward != null) {
                        forward.setVisible(true);
                    }
                } else {
                    if (forward != null) {
                        forward.setVisible(false);
                    }
                }
                if (setting != null) {
                    setting.setVisible(true);
                }
            } else {
                if (setting != null) {
                    setting.setVisible(false);
                }

            }
        } else if (businessType == 2) {
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }

            if (forward != null) {
                forward.setVisible(false);
            }
            if (exploreExplain != null) {
                exploreExplain.setVisible(true);
            }
        } else {
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }

            if (forward != null) {
                forward.setVisible(false);
            }
        }
    }

    /**
     * Only type 5 reloads here. With no refresh pending and a network, the cloud index or
     * discovery url reloads; with a refresh pending and a tokenid in the url, the token is
     * replaced and the page reloads before the flag clears.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (businessType == 5) {

            if (!needTokenRefresh && url.equals(ApiEndpoints.cloudIndexUrl()) && AppUtils.isNetworkConnected(getContext())) {
                loadUrlClearHistory(url);
            }
            if (needTokenRefresh && url.contains("tokenid")) {
                // The pattern takes the whole run of two or more letters, digits or underscores
                // after tokenid=, so tokenid=ab12 becomes tokenid= plus the current token; a
                // one-character value would not match.
                url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager2.getToken());
                loadUrlClearHistory(url);
                needTokenRefresh = false;
            }
            if (!needTokenRefresh && url.equals(ApiEndpoints.discoveryUrl()) && AppUtils.isNetworkConnected(getContext())) {
                Logger.info("mBusinessType:  mUrl: " + url);
                loadUrlClearHistory(url);
            }
        }
    }

    @Override
    protected boolean showsToolbar() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops any later poll from firing once the fragment is gone.
        super.onDestroy();
        if(pollTimer != null ){
            pollTimer.cancel();
        }
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            Logger.debugTagged("GooglePay","-----endConnection-----");
            billingClient = null;
        }
    }

    /**
     * Request 1 answers the single-file callback with the picked Uri, or null when cancelled or
     * when no data came back; request 2 lets FileChooserParams.parseResult build the Uri array.
     * Each callback is cleared after use because the WebView expects one answer per request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (uploadCallback == null) {
                return;
            }
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        } else if (requestCode == 2) {
            if (null == filePathCallback) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    /**
     * Checks run in order and the first return wins. Three page kinds hand the key to the page's
     * historyBack function and always consume it; the support index closes and returns false;
     * paymentmanagement closes and returns true.
     */
    @Override
    public boolean onBackPressed() {

        Logger.debugTagged(logTag,"--onBackPressed--"+webView.getUrl());
        String currentUrl = webView.getUrl() != null ? webView.getUrl() : "";
        if(currentUrl.contains("application/user/support/success.html"))
        {
            if( Build.VERSION.SDK_INT >= 19 ){
                // The page's answer is ignored and the key is consumed; evaluateJavascript needs
                // API 19, so below that this check is skipped.
                webView.evaluateJavascript("javascript:historyBack()",
                        value -> {
                        });
                return true;
            }

        }
        if(currentUrl.contains("/application/cloud/clips-service-androidsubscribe.html")) {
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("aaa", "===============  historyBackb  " + value);
                    // evaluateJavascript delivers the JSON form of the script's result, so a
                    // boolean true arrives as the string true; only then is the fragment closed.
                    if (value.contentEquals("true")) {
                        Log.e("aaa", "回去");
                        PaymentWebFragment.this.goBack();
                    } else {
                        Log.e("aaa", "停止");
                    }
                }
            });
            return true;
        }
        if(currentUrl.contains("is_trial") && currentUrl.contains("switchable") ){
            Log.e("aaa", "=============== aaa");
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("---", "===============  historyBackc  " + value);

                    if (value.contentEquals("true")) {
                        Log.e("aaa", "回去a");

                        PaymentWebFragment.this.goBack();
                    } else {
                        Log.e("aaa", "停止a");
                    }
                }
            });
            return true;
        }

        // These three pages call goBack but do not return, so the checks and the WebView history
        // step below still run afterwards.
        if(currentUrl.contains("application/cloud/clips-service-order-detail.html")){
            Log.e("aaa", "--------------------- 000");
            goBack();
        }
        if(currentUrl.contains("application/cloud/select-devices-android.html")){
            Log.e("aaa", "--------------------- 001");
            goBack();
        }
        if(currentUrl.contains("application/cloud/androiddetail.html")){
            Log.e("aaa", "--------------------- 002");
            goBack();
        }
        if(currentUrl.contains("application/user/support/index.html")){
            goBack();
            return false;
        }
        if(currentUrl.contains("paymentmanagement")){
            goBack();
            return true;
        }

        // Going back also pops the current title entry and retitles from the new top if it has a
        // title; for a stack A, B, C, back pops C and sets B's title. With no WebView history,
        // type 3 goes to MainActivity and false lets the host handle the key.
        try {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    if (!history.isEmpty()) {
                        history.pop();
                        if (!history.isEmpty() && !TextUtils.isEmpty(history.peek().title)) {
                            setTitle(history.peek().title);
                        }
                    }
                    return true;
                }else{
                    if( businessType == 3 ) {
                        goToMainActivity();
                    }
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is treated as handled, so the key press does nothing more.
            return true;
        }
        return false;
    }

    /**
     * Hands the url to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can.
     */
    private void openInExternalBrowser(String url) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Posts event 308, brings MainActivity forward with CLEAR_TOP when still attached, and closes
     * this fragment whether or not it was attached.
     */
    private void goToMainActivity() {
        if (getActivity() != null) {
            EventBus.post(new EventMessage(308));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        goBack();
    }

    /**
     * Only PURCHASED purchases go on; pending ones stop here. An unacknowledged purchase is
     * acknowledged with its token, and checkPaymentResult starts the server check without waiting
     * for that acknowledgement's response.
     */
    private void acknowledgePurchase(Purchase purchase) {
        Logger.debugTagged("GooglePay", "getPurchaseState:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams  acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult  billingResult) {
                                Logger.debugTagged("GooglePay", "acknowledgePurchase responcode:" + billingResult.getResponseCode());
                            }
                        });
            }
            checkPaymentResult();
        }
    }

    /**
     * billingClientReady turns true only inside onBillingSetupFinished, so until setup reports
     * back each call builds and connects a new client.
     */
    private void initBillingClient() {
        activity = getActivity();

        if (billingClientReady) {
            Logger.debugTagged("GooglePay", "---init--bBillingClientReady------" + billingClientReady);
            return;
        }
        // Purchase results started by launchBillingFlow come back through this listener and are
        // passed to handlePurchases.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult  billingResult,
                                      List<Purchase> purchases) {
                Logger.debugTagged("GooglePay", "onPurchasesUpdated getDebugMessage:" + billingResult.getDebugMessage());
                Logger.debugTagged("GooglePay", "onPurchasesUpdated code:" + billingResult.getResponseCode() + " mOrderId:" + mOrderId);
                PaymentWebFragment.this.handlePurchases(billingResult, purchases);

                Logger.debugTagged("GooglePay", "*****subscribe end*****");
            }

        };

        // enablePendingPurchases must be called before build in this billing library; pending
        // purchases then arrive in the PENDING state.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult  billingResult) {
                // Only an OK setup lets do_payment start a purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.debugTagged("GooglePay", "BillingClient startConnection successful!");
                    billingClientReady = true;
                } else {
                    Logger.debugTagged("GooglePay", "BillingClient startConnection not ok!");
                    billingClientReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a lost connection do_payment refuses purchases; no reconnect is attempted
                // in this listener.
                Logger.debugTagged("GooglePay", "---onBillingServiceDisconnected--");
                billingClientReady = false;
            }
        });
    }

    /**
     * Public flag read by do_payment and initBillingClient; it is true only between a successful
     * setup and a disconnect.
     */
    public boolean billingClientReady = false;

    /**
     * Synchronized on the fragment so two result deliveries cannot interleave. OK with a null list
     * means no purchase objects came back, so the server is asked directly through
     * checkPaymentStatus. Already-owned only reports the failure; other errors toast the code,
     * report it and send codeOne, and an accepted report later sends false as well.
     */
    private void handlePurchases(BillingResult  billingResult,
                                 List<Purchase> purchases) {

        synchronized(this) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases == null) {
                    checkPaymentStatus();
                    return;
                }

                Logger.debugTagged("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());
                // Each purchase passes through acknowledgePurchase on its own, so each purchased
                // one starts its own server check.
                for (Purchase purchase : purchases) {
                    Logger.debugTagged("GooglePay", "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                    acknowledgePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Logger.debugTagged("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");
                sendPayFailToServer(billingResult.getResponseCode());
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Logger.debugTagged("GooglePay", "onPurchasesUpdated USER_CANCELED:");
                // The page hears about the cancel first; if the failure report is then accepted it
                // also receives false, so it can see 2 followed by false.
                String javaScript = "javascript:" + callbackName + "(" + codeTwo + ")";
                webView.loadUrl(javaScript);
                sendPayFailToServer(billingResult.getResponseCode());
            } else {
                AppUtil.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
                sendPayFailToServer(billingResult.getResponseCode());
                String javaScript = "javascript:" + callbackName + "(" + codeOne + ")";
                webView.loadUrl(javaScript);
            }
        }


    }


    /**
     * Refilled by querySubscriptions with the PURCHASED subscriptions whose SKUs include oldSKU;
     * launchSubscriptionFlow replaces a plan only when exactly one auto-renewing entry is present.
     */
    private List<Purchase> ownedPurchases = new LinkedList<>();

    /**
     * Cancels any poll left from an earlier attempt, then queries owned subscriptions; the SKU
     * lookup and purchase follow in the callback whether or not this query succeeded.
     */
    private void querySubscriptions(String orderId, String productId,String accountId, String profileId, int is_up,String tokenNow
            ,String oldSKU) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        Logger.debugTagged("GooglePay", "begin  queryPurchasesAsync:");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult  billingResult,
                                              List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Logger.debugTagged("GooglePay", "queryPurchasesAsync Purchase size:" + list.size());
                            if (ownedPurchases.size() >= 0) {
                                ownedPurchases.clear();
                            }
                            for (Purchase purchase : list
                            ) {
                                Logger.debugTagged("GooglePay", "purchase sku:" + purchase.getSkus() + " state:" + purchase.getPurchaseState() + "  isAutoRenewing:" + purchase.isAutoRenewing() + " oldSku:" + oldSKU);

                                // A purchase is added once for each SKU equal to oldSKU; e.g. a
                                // PURCHASED purchase for [old] is added, while a PENDING one for
                                // the same SKU is not.
                                for (String sku : purchase.getSkus()
                                ) {
                                    if (sku.equals(oldSKU) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        ownedPurchases.add(purchase);
                                    }
                                }
                            }

                        }
                        Logger.debugTagged("GooglePay", "end  queryPurchasesAsync");
                        querySkuDetailsAndBuy(orderId, productId,accountId, profileId, is_up,tokenNow,oldSKU);
                    }
                });

    }


    /**
     * Looks up details for the single product id as a subscription and launches one billing flow
     * for each detail returned; a failed lookup is only logged.
     */
    private void querySkuDetailsAndBuy(String orderId, String productId, String accountId, String profileId, int is_up,String tokenNow
            ,String oldSKU) {
        List<String> skuList = new ArrayList<> ();
        skuList.add(productId);
        Logger.debugTagged("GooglePay", "begin  querySkuDetailsAsync skuList:" + skuList.toString());
        SkuDetailsParams.Builder  params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build() ,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult  billingResult,
                                                 List<SkuDetails> skuDetailsList) {

                        Logger.debugTagged("GooglePay", "onSkuDetailsResponse skuDetailsList :" + skuDetailsList.toString() + " billingResult   " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails skuDetail: skuDetailsList) {
                                Logger.debugTagged("GooglePay", "use sku to subscribe");
                                launchSubscriptionFlow(skuDetail, accountId, profileId, is_up,tokenNow,oldSKU);
                            }
                        } else {
                            Logger.debugTagged("GooglePay", "onSkuDetailsResponse fail responcode:" + billingResult.getResponseCode());
                        }
                        Logger.debugTagged("GooglePay", "end  querySkuDetailsAsync");
                    }
                });
    }

    /**
     * Counts server answers that still show payment in progress, shared by checkPaymentStatus and
     * checkPaymentResult. The first pending answer (count 0) starts the 10-second poll; the
     * seventh (count above 6) stops it, resets the count and reports failure code 100. With the
     * first check at time zero, that happens at about the 60-second tick.
     */
    private int searchCount = 0;
    /**
     * Queries by order id, passing 4 and the user token. A negative payResult means payment is
     * still in progress and feeds the retry count; 1 means paid, which stops the poll and sends
     * true; other values change nothing.
     */
    private void checkPaymentStatus() {
        PayApi.queryPayResult(mOrderId, 4, userToken,
                new PayApi.OnPayStatusListener() {
                    @Override
                    public void onResult(int result, int payResult, String result_msg) {
                        if (ResultUtils.isSuccess(result)) {
                            if (payResult < 0) {
                                // 小于零说明仍在支付中，定时重新查询
                                if (searchCount == 0) {
                                    startPolling(true);
                                }
                                searchCount++;
                                Logger.debugTagged("GooglePay", "---searchCount:" + searchCount);
                                if (searchCount > 6) {
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                    }
                                    Logger.debugTagged("GooglePay", "---google pay retry fail :" + searchCount);
                                    searchCount = 0;
                                    sendPayFailToServer(100);
                                }
                            } else if (payResult == 1) {
                                // 等于1代表支付成功
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                }
                                String javaScript = "javascript:" + callbackName + "(" + "true" + ")";
                                webView.loadUrl(javaScript);
                                Logger.debugTagged("GooglePay", "---google pay success !");
                            }

                        }
                    }
                });

    }

    /**
     * useCheckStatus picks which query each tick repeats: checkPaymentStatus when true,
     * checkPaymentResult when false. Ticks run on the Timer's own worker thread, not the UI
     * thread.
     */
    private void startPolling(final boolean useCheckStatus) {
        TimerTask pollTask = new TimerTask() {
            @Override
            public void run() {
                if (useCheckStatus) {
                    checkPaymentStatus();
                } else {
                    checkPaymentResult();
                }

            }
        };
        pollTimer = new Timer();

        //第二个参数延迟多少时间后开始循环执行run函数
        //第三个参数，循环执行run函数的周期间隔时间设定
        pollTimer.schedule(pollTask, 10000, 10000);
    }


    /**
     * Reports the failure code for the current order, either a billing response code or 100 when
     * polling ran out; the page receives false only when the server accepts the report.
     */
    private void sendPayFailToServer(int code) {
        PayApi.sendPayFailure(mOrderId, code, new PayApi.OnResultListener() {
            @Override
            public void onResult(int ret, String result_msg) {
                if (ResultUtils.isSuccess(ret)) {
                    Logger.debugTagged("GooglePay", "sendPayFail2Server ok");
                    String javaScript = "javascript:" + callbackName + "(" + "false" + ")";
                    webView.loadUrl(javaScript);
                } else {
                    Logger.debugTagged("GooglePay", "sendPayFail2Server fail");
                }
            }
        });
    }

    /**
     * Requires subscription support on the device, otherwise it toasts and returns. is_up picks
     * the mode: 0 buys new with account and profile ids, 1 upgrades charging the prorated price
     * now, 2 upgrades with time proration, and any other value downgrades. Upgrades and downgrades
     * need exactly one PURCHASED, auto-renewing owned subscription.
     */
    private void launchSubscriptionFlow(SkuDetails skuDetails, String accountId, String profileId, int is_up,String tokenNow
            ,String oldSKU) {
        BillingFlowParams  billingFlowParams = null;
        int responseCode;
        Logger.debugTagged("GooglePay", "is_up:" + is_up+ "  skuDetails:" + skuDetails.toString() );

        Logger.debugTagged("GooglePay", "token from server:" + (TextUtils.isEmpty(tokenNow) ? "empty" : "***"));

        int billingClientResponseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
            Logger.debugTagged("GooglePay","code:" + billingClientResponseCode);
            Toast.makeText(context, "not support billclient feature", Toast.LENGTH_SHORT).show();
            return;
        }

        if (is_up == 0) {
            Logger.debugTagged("GooglePay", "is_up==0 begin to buy a  subscribe ");
            //第一次购买
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();
        }
        else if (is_up != 1 && is_up != 2) {
            // 降级
            if(ownedPurchases.size()==0 ){
                // There is nothing to downgrade, so the page gets codeTwo and no flow starts.
                AppUtil.showShortToast("no subscribe to be downgrade.");
                String javaScript = "javascript:" + callbackName + "(" + codeTwo + ")";
                webView.loadUrl(javaScript);

                return;
            }
            Logger.debugTagged("GooglePay", "heldSubscriptions size:" + ownedPurchases.size());

            // More than one match, or one that is not renewing, stops here with only a toast.
            if(ownedPurchases.size()!=1 || ownedPurchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED || !ownedPurchases.get(0).isAutoRenewing() ){
                Toast.makeText(context, "this subscribe cannot be downgrade", Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.debugTagged("GooglePay", "is_up==-1 begin to downgrade a  subscribe");


            // The old subscription's token ties the new SKU to it; DEFERRED keeps the current plan
            // until its period ends.
            BillingFlowParams.SubscriptionUpdateParams  billingAddParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(ownedPurchases.get(0).getPurchaseToken())
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)
                            .build();

            // create the builder
            if (!accountId.isEmpty() && !profileId.isEmpty()) {
                // Account and profile ids are attached only when both are non-empty; otherwise the
                // flow carries the update params alone.
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .setSubscriptionUpdateParams(billingAddParams)
                        .build();
            } else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setSubscriptionUpdateParams(billingAddParams)
                        .build();
            }
        } else {
            // Example: is_up 1 keeps IMMEDIATE_AND_CHARGE_PRORATED_PRICE, while is_up 2 switches
            // to IMMEDIATE_WITH_TIME_PRORATION, which credits the remaining time instead of
            // charging now.
            int replaceSkusProrationMode;
            replaceSkusProrationMode = BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;//立即升级 金额立即补齐
            if (is_up != 1) {
                replaceSkusProrationMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
            }
            // There is nothing to upgrade, so the page gets codeTwo and no flow starts.
            if (ownedPurchases.size() == 0) {
                AppUtil.showShortToast("no subscribe to be upgrade.");
                String javaScript = "javascript:" + callbackName + "(" + codeTwo + ")";
                webView.loadUrl(javaScript);
                return;
            }
            Logger.debugTagged("GooglePay", "heldSubscriptions size:" + ownedPurchases.size());

            Logger.debugTagged("GooglePay","is_up==1 begin to upgrade a  subscribe");
            Logger.debugTagged("GooglePay","getPurchaseState:"+ownedPurchases.get(0).getPurchaseState()+" isautorenew:"+ownedPurchases.get(0).isAutoRenewing());
            // Several matches, or one that is not renewing, block the upgrade with a toast.
            if(ownedPurchases.size()!=1 || ownedPurchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED || !ownedPurchases.get(0).isAutoRenewing()  ){
                Logger.debugTagged("GooglePay","no old purchase token or too more  size:" + ownedPurchases.size());
                Toast.makeText(context, "this sku cannot be upgrade", Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.debugTagged("GooglePay", " upgrade ProrationMode:IMMEDIATE_AND_CHARGE_PRORATED_PRICE");


            BillingFlowParams.SubscriptionUpdateParams  billingAddParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(ownedPurchases.get(0).getPurchaseToken())
                            .setReplaceSkusProrationMode(replaceSkusProrationMode)
                            .build();

            // create the builder
            if (!accountId.isEmpty() && !profileId.isEmpty()) {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .setSubscriptionUpdateParams(billingAddParams)
                        .build();
            } else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setSubscriptionUpdateParams(billingAddParams)
                        .build();
            }

        }



        // launchBillingFlow only opens the purchase screen; its code is logged here, and the real
        // outcome arrives later through the PurchasesUpdatedListener.
        if (billingFlowParams != null) {
            BillingResult  responseB = billingClient.launchBillingFlow(activity, billingFlowParams);
            responseCode = responseB.getResponseCode();
            Logger.debugTagged("GooglePay", "responseCode:" + responseCode);
        } else {
            Logger.debugTagged("GooglePay", "billingFlowParams is  null :");
            String javaScript = "javascript:" + callbackName + "(" + codeTwo + ")";
            webView.loadUrl(javaScript);
        }
    }




    /**
     * Unlike checkPaymentStatus, any non-negative payResult here counts as paid: the poll stops
     * and the page gets true. Negative results use the same searchCount limit and failure report.
     */
    private void checkPaymentResult() {
        PayApi.queryOrderStatus(mOrderId, new PayApi.OnPayStatusListener() {
            @Override
            public void onResult(int result, int payResult, String result_msg) {
                if (ResultUtils.isSuccess(result)) {
                    if (payResult < 0) {
                        if (searchCount == 0) {
                            startPolling(false);
                        }
                        searchCount++;
                        Logger.debugTagged("GooglePay", "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                            }
                            Logger.debugTagged("GooglePay", "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            sendPayFailToServer(100);
                        }
                    } else {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }
                        String javaScript = "javascript:" + callbackName + "(" + "true" + ")";
                        webView.loadUrl(javaScript);
                        Logger.debugTagged("GooglePay", "---google pay success !");
                    }
                }
            }
        });
    }


    /**
     * Both views must exist, yet only the WebView's visibility changes.
     */
    private void setWebVisible(boolean b) {
        if (webView != null && progressBar != null) {
            webView.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Passes data as the argument to the page's callback function.
     */
    private void callJs(String data ){
        String javaScript = "javascript:" + callbackName + "("+ data + ")";
        webView.loadUrl(javaScript);
    }

    /**
     * Only the title stack is emptied; the WebView's own back history is left as it is.
     */
    private void loadUrlClearHistory(String url) {
        history.clear();
        webView.clearView();
        webView.loadUrl(url);
    }

    /**
     * Replaces the browser's alert, confirm and prompt with app dialogs, and uses load progress
     * and titles to decide when to show the page or errorView.
     */
    class BrowserChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Literal backslash-n sequences in the message become real line breaks. Returning true
            // means this dialog owns the result, so confirm must be called before the page's
            // script can continue.
            DialogUtils.showMessageWithButtonListener(getActivity(), message.replace("\\n", "\n"),
                    R.string.ok, false, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            DialogUtils.showMessageDialog(context, message.replace("\\n", "\n"), R.string.no, R.string.yes, false,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // The no button (negative) cancels; any other choice confirms.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                result.cancel();
                            } else {
                                result.confirm();
                            }
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                final JsPromptResult result) {
            // The listeners share this EditText so the positive button can return its text;
            // cancelling the dialog in any other way cancels the prompt.
            final EditText input = new EditText(context);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result.confirm(input.getText().toString());
                    } else {
                        result.cancel();
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            };

            DialogUtils.showEditDialog(context, input, message, defaultValue, R.string.ok, R.string.cancel, true,
                    clickListener, cancelListener);
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            // A script timeout still reveals the page; returning false lets the long script keep
            // running.
            setWebVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // The page is shown once progress reaches 75 percent, before onPageFinished.
            if (75 <= newProgress) {
                setWebVisible(true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.debugTagged(logTag, "onReceivedTitle:" + title);
            if (!TextUtils.isEmpty(title)) {
                // Below API 23 there is no onReceivedHttpError, so a title containing 404, 500 or
                // Error is taken to mean an error page.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadSuccess = false;
                    }
                }
                try {
                    // When the variant-six check is true, the title set in initViews stays instead
                    // of the page title; exceptions from setTitle are ignored.
                    if (!AppConfig.isProductVariantSix()) {
                        setTitle(title);
                    }
                } catch (Exception e) {
                }
            }
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser callback still pending from before is answered with null first, since each
            // WebView callback expects exactly one value.
            if (PaymentWebFragment.this.filePathCallback != null) {
                PaymentWebFragment.this.filePathCallback.onReceiveValue(null);
                PaymentWebFragment.this.filePathCallback = null;
            }
            PaymentWebFragment.this.filePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered; the pick comes back through onActivityResult with request
            // code 2.
            intent.setType("image/*");
            try {
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no app able to pick files, the stored callback is dropped and false tells
                // the WebView that no chooser was shown.
                PaymentWebFragment.this.filePathCallback = null;
                AppUtil.showShortToast("Cannot Open File Chooser");
                return false;
            }
            return true;
        }
    }

    /**
     * Tracks load success and navigation for the page, shows errorView on failures, and decides
     * which links leave the WebView.
     */
    class PageViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);

            // Rebuilding the menu refreshes back and forward visibility after each navigation.
            getActivity().invalidateOptionsMenu();
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Logger.debugTagged(logTag, "onReceivedHttpError url = " + request.getUrl());
            // Compares against the fragment's url field, so errors on subresources and on later
            // pages are ignored here.
            if (!request.getUrl().toString().equals(url)) {
                return;
            }
            int code = errorResponse.getStatusCode();
            Logger.debugTagged(logTag, "onReceivedHttpError code = " + code);
            if ((404 == code) || (500 == code)) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Errors on images, scripts and other subresources are ignored; only a failed main
            // page shows the error view.
            if (request.isForMainFrame()) {
                Logger.debugTagged(logTag, "onReceivedError =M:");
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debugTagged(logTag, "onPageFinished =isLoadSuccess:" + loadSuccess);
            // 页面加载完成 根据失败的标志位确定是否显示网页或显示提示
            if (loadSuccess) {
                // On success the menu is rebuilt, images are turned on, the bar runs from its
                // current value to full and the page is shown.
                getActivity().invalidateOptionsMenu();
                Logger.logLocation();

                // 取消阻止图片
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }

                startLoadingAnimation();
                setWebVisible(true);
                if (null != urlView) {
                    urlView.setVisibility(View.GONE);
                }
                // 標題獲取
                String title = view.getTitle();
                // Example: a 25-character title becomes its first 18 characters plus ..., 21 in
                // all; titles of 20 or fewer characters stay whole.
                if (title != null && title.length() > 20) {
                    title = title.substring(0, 18) + "...";
                }
                // 保存历史记录
                HistoryEntry entry = new HistoryEntry(url, title);
                // HistoryEntry equality uses only the url, so revisiting a page already on the
                // stack does not push it again.
                if (url != null && !history.contains(entry)) {
                    history.push(entry);
                }
            } else {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }

            // Type 7 shows the header strip on the bundle's subscribe, manage, explore and root
            // routes, and the toolbar everywhere else.
            if (businessType == 7) {
                if (webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/subscribe") ||
                        webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/manage") ||
                        webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/explore") ||
                        webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/")) {
                    getToolbar().setVisibility(View.GONE);
                    headLine.setVisibility(View.VISIBLE);
                } else {
                    getToolbar().setVisibility(View.VISIBLE);
                    headLine.setVisibility(View.GONE);
                }
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debugTagged(logTag, "onPageStarted url=" + url);
            // Pages reached later can still connect billing; initBillingClient returns early once
            // the client is ready.
            if(url.contains("androidsubscribe") || url.contains("subscribe-plan-android") || url.contains("subscribe-plan-maxc-android") ){
                initBillingClient();
            }

            // 加载前，在异常到来之前认为是成功的
            loadSuccess = true;
            // The page stays hidden until progress reaches 75 percent or the load finishes.
            setWebVisible(false);
            errorView.setVisibility(View.GONE);
            // 设置最大值方便显示
            progressBar.setMax(1000);
            // With a max of 1000, the animation started here runs 0 to 800 over 10 s, and
            // onPageFinished then finishes from wherever it stopped to 1000.
            startProgressBarAnimation(progressBar);
            if (null != urlView) {
                urlView.setText(url);
                urlView.setVisibility(View.VISIBLE);
            }
            // Type 10 switches the title between billing history and payment management based on
            // the url.
            if (businessType == 10) {
                if (url.contains("billinghistory")) {
                    setTitleRes(R.string.txt_pay_mana_his);
                } else if (url.contains("paymentmanagement")) {
                    setTitleRes(R.string.txt_pay_mana);
                }

            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debugTagged(logTag, "onReceivedError =errorCode:" + errorCode);
            // On API 23 and up the request-based overload handles errors, and its super call may
            // forward main-frame errors here, so this returns early to avoid handling them twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            loadSuccess = false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, which then fails like other errors.
            handler.cancel();
        }

        /**
         * Returning true keeps the WebView from loading the url. In order: tel: links open the
         * dialer, URLs containing an externalHosts entry open externally, and type 5 sends each
         * url other than its listed home pages to WebNavigator; all others load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debugTagged(logTag, "shouldOverrideUrlLoading url:" + url);
            // 电话
            if (url != null && url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            for (String host : externalHosts) {
                if (url != null && url.contains(host)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
            if (businessType == 5 && !url.equals(ApiEndpoints.cloudIndexUrl())
                    && !url.equals(ApiEndpoints.discoveryUrl()) && !url.equals(AppConfig.shopUrl) && !url.equals("https://www.vendor.example/store")
                    && !url.equals(ApiEndpoints.propagandaUrl()) && !url.equals(ApiEndpoints.dealsUrl())) {
                WebNavigator.openWebUrl(context, url);
                return true;
            }
            return false;
        }

    }

    /**
     * Entry of the title stack. equals compares urls only and also matches a bare url String,
     * which lets history.contains skip duplicates.
     */
    class HistoryEntry {
        public String url;
        public String title;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof HistoryEntry) {
                return url.equals(((HistoryEntry) o).url);
            } else if (o instanceof String) {
                return o.equals(url);
            }
            return false;
        }
    }

    /**
     * JsBridge's constructor takes the context, WebView, starting url and this fragment as its
     * source.
     */
    public class NativeApiBridge extends JsBridge {
        public NativeApiBridge(Context context, WebView webView, String url, Object source) {
            super(context, webView, url, source);
        }

        @JavascriptInterface
        public void callPhone(String phone) {
            // dialPhone moves to the UI thread itself, so this call may come from the bridge
            // thread.
            PaymentWebFragment.this.dialPhone(phone);
        }

        @JavascriptInterface
        @Override
        public void close() {
            // Closes the whole fragment, not one step of web history.
            goBack();
        }

        /**
         * Stores the callback name, order id and token in fields shared with the billing and
         * polling callbacks, then starts the chain querySubscriptions, querySkuDetailsAndBuy,
         * launchSubscriptionFlow.
         */
        @Override
        public void do_payment(String access_token, String order_id, String prd_id,String account_id, String profile_id, int is_up,
                               String tokenNow,  String oldSKU,String callback) {
            Logger.debugTagged("GooglePay", "*****subscribe begin*****");
            Logger.debugTagged("GooglePay", "order id:" + order_id + " prd_id:" + prd_id + " account_id:" + account_id + " profile_id:" + profile_id
                    + "is_up:" + is_up + "  callback:" + callback);

            callbackName = callback;
            mOrderId = order_id;
            userToken = tokenNow;
            // billingClientReady is set asynchronously by the connection callback, so a call made
            // right after the page loads can still find it false.
            if(billingClientReady){
                querySubscriptions(order_id, prd_id,account_id, profile_id, is_up,tokenNow,oldSKU);
                //第一订阅 getSkuDetail 升级订阅获取 purchaseToken
            }else{
                Toast.makeText(context,"bBillingClient not Ready",Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onEventReceived(EventMessage event) {

        super.onEventReceived(event);
        // Event 419 only raises the flag; the url is rewritten later when the fragment resumes or
        // becomes visible.
        switch (event.what) {
            case 419: {
                needTokenRefresh = true;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The url is rewritten but not reloaded here; the next loadUrlClearHistory uses it.
        // Example: tokenid=old99 becomes tokenid= followed by the current token.
        if (needTokenRefresh && url.contains("tokenid")) {
            url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager2.getToken());
            needTokenRefresh = false;
        }
        // webView is null before initViews and after onDestroyView, hence the check.
        if(webView != null) {
            if (!isVisibleToUser) {
                webView.onPause();
            } else {
                webView.onResume();
            }
        }
    }

    /**
     * Starts from progress, the value the 10-second animation last reached, and runs linearly to
     * 1000 in 500 ms, hiding the bar at the end. Example: stopped at 640, the bar covers the last
     * 360 steps in half a second.
     */
    private void startLoadingAnimation() {
        animator = ValueAnimator.ofInt(progress, 1000);
        animator.setInterpolator( new LinearInterpolator());
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Saving each frame's value in progress lets a later animation start from this
                // point.
                progress = (int)((Integer)animation.getAnimatedValue());
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Simulated progress: 0 to 800 over 10 s, slowing down, and it never hides the bar itself; if
     * the page is slower, the bar waits at 800 until startLoadingAnimation takes over.
     */
    private void startProgressBarAnimation(final ProgressBar progressBar) {
        animator = ValueAnimator.ofInt(0, 800);
        long delay = 10 * 1000;
        animator.setDuration(delay);
        animator.setInterpolator( new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores its value in progress, which startLoadingAnimation continues
                // from.
                progress = (int)((Integer)animation.getAnimatedValue());
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                PaymentWebFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator  animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

}
