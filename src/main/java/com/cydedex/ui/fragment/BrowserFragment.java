/*
 * Shows a web page in a WebView and bridges it to native screens, dialogs and a subscription
 * purchase flow. The integer business type from the fragment arguments decides the title, toolbar,
 * menu and back behavior. BrowserWebViewClient and WebChromeClientEx share the loadSuccess flag:
 * each page start resets it, error callbacks clear it, and onPageFinished reads it to show either
 * the page or the error view and to record history. A purchase starts when the page calls
 * do_payment on the NativeAPI bridge. The code then queries owned subscriptions, then SKU details,
 * and launches the billing flow. Updates are acknowledged and the order is polled through PayApi,
 * and the page's named JavaScript callback hears the outcome. The billing client has to be
 * connected first, through initBillingClient on subscription URLs, or do_payment only shows a
 * toast.
 */
package com.cydedex.ui.fragment;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.common.web.JsBridge;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.payment.PayApi;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate fills url and businessType from the arguments, and almost every later callback reads
 * them, so both must be set before the view callbacks run.
 */
public class BrowserFragment extends com.cydedex.library.base.BaseFragment {
    private final String logTag = "Webview";
    /**
     * Shared by both progress animations on a scale of 0 to 1000, set in onPageStarted.
     * animateProgress moves it toward 800 while loading, and animateLoadingBar carries on from
     * wherever it stopped up to 1000.
     */
    private int progress = 0;
    /**
     * Holds one entry per distinct finished URL, so onBackPressed can restore the previous page's
     * title. loadUrlClearHistory empties it, and each web back step pops it.
     */
    private final Stack<HistoryEntry> historyStack = new Stack<>();
    private TextView urlTextView = null;
    private Activity activity;
    private WebView webView;
    private ProgressBar progressBar;
    private BillingClient billingClient;
    private LinearLayout errorView;
    /**
     * Set only in do_payment, and only to a name that passes isJsFunctionName, otherwise null.
     * Every payment result is reported by building a javascript: URL around this name.
     */
    private String jsCallbackName;
    /**
     * Both fields are volatile because do_payment writes them and billing, network and Timer
     * callbacks read them, and those can run on different threads.
     */
    private volatile String orderId;
    private volatile String paymentToken;
    /**
     * Created by startPolling. It is cancelled when polling reaches a result or gives up, when a
     * new owned-subscription query begins, and in onDestroy.
     */
    private Timer searchTimer;

    private String pageTitle = null;
    private String url = null;
    /**
     * Set by event 419. onResume and setUserVisibleHint consume it by swapping the tokenid value
     * in url for the current login token.
     */
    private boolean needsReload = false;
    private int businessType = 0;
    /**
     * Reset to true at each page start and set false by any main-frame error, HTTP 404/500 on the
     * initial URL, or an error-looking title before API 23.
     */
    private boolean loadSuccess = true;

    /**
     * A single reference reused by both progress animations; each start overwrites it with the
     * newest animator.
     */
    private ValueAnimator progressAnimator;

    /**
     * Pending file-chooser callbacks: the single-Uri one uses request code 1 and the array one
     * uses request code 2. onActivityResult delivers each one once and then nulls it, so the next
     * chooser can open.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageLollipop;

    /**
     * Becomes true only when onBillingSetupFinished reports OK, and false on a failed setup or a
     * disconnect. do_payment refuses to start while it is false.
     */
    public boolean billingReady = false;
    /**
     * Rebuilt on each owned-subscription query from purchased items whose SKU matches the old SKU.
     * An upgrade or downgrade needs exactly one such entry that is auto-renewing.
     */
    private List<Purchase> heldSubscriptions = new LinkedList<>();

    /**
     * The argument keys used here must match the ones onCreate reads back: load_title, load_url
     * and business_type.
     */
    public static BrowserFragment newInstance(String title, String url, int businessType) {
        final BrowserFragment fragment = new BrowserFragment();

        Bundle args = new Bundle();
        args.putString("load_title", title);
        args.putString("load_url", url);
        args.putInt("business_type", businessType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Finishes the bar once a page is done: it animates linearly from the current progress to 1000
     * in 500 ms, then hides the bar. For example, if loading stopped at 640, the bar runs 640 to
     * 1000.
     */
    private void animateLoadingBar() {
        progressAnimator = ValueAnimator.ofInt(progress, 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(500);
        // Each frame copies the animated value into the shared progress field, so a later
        // animation can start from the same point.
        progressAnimator.addUpdateListener(animation -> {
            progress = (int) animation.getAnimatedValue();

            progressBar.setProgress(progress);
            progressBar.postInvalidate();
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only this finishing animation hides the bar. The loading animation in
                // animateProgress leaves it visible until a page finishes.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        progressAnimator.start();
    }

    /**
     * shouldOverrideUrlLoading opens any URL containing one of these substrings in an external app
     * through a VIEW intent, rather than loading it in this WebView.
     */
    private static final String[] externalUrlPatterns = {"user.camcloud.example/user/login", "www.homecam.example/zplayer"};

    /**
     * Drives page-level state: swaps the page and the error view, records history, refreshes the
     * options menu, and decides which URLs leave the WebView.
     */
    class BrowserWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Invalidating the menu makes onPrepareOptionsMenu run again, which recomputes the
            // back and forward items from canGoBack and canGoForward after every navigation.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debugTagged(logTag, "onPageFinished =isLoadSuccess:" + loadSuccess);

            // A failed load still reaches onPageFinished, so the flag set by the error callbacks
            // decides here whether to reveal the page or keep the error view.
            if (loadSuccess) {
                getActivity().invalidateOptionsMenu();

                Logger.logLocation();

                // Turns automatic image loading back on if something has switched it off, so
                // images appear once the page is done.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                animateLoadingBar();
                setWebViewVisible(true);

                if (urlTextView != null) {
                    urlTextView.setVisibility(View.GONE);
                }

                // Titles longer than 20 characters are cut to 18 plus "...". For example, a
                // 25-character title becomes 21 characters, and a title of exactly 20 stays whole.
                String title = view.getTitle();
                if (title != null && title.length() > 20) {
                    title = title.substring(0, 18) + "...";
                }

                HistoryEntry entry = new HistoryEntry(url, title);
                // contains uses HistoryEntry.equals, which compares only URLs. Reloading or
                // revisiting the same URL with a new title therefore adds no second entry.
                if (url != null && !historyStack.contains(entry)) {
                    historyStack.push(entry);
                }
            } else {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            // For business type 7, the exact bundle routes #/subscribe, #/manage, #/explore and #/
            // hide the toolbar and show the header line, and every other URL does the reverse. The
            // comparison is exact, so a route with extra query text counts as "other".
            if (businessType == 7) {

                if (webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/subscribe")
                        || webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/manage") || webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/explore")
                        || webView.getUrl().equals(ApiEndpoints.bundleUrl() + "#/")) {
                    getToolbar().setVisibility(View.GONE);
                    headLineView.setVisibility(View.VISIBLE);
                } else {
                    getToolbar().setVisibility(View.VISIBLE);
                    headLineView.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debugTagged(logTag, "onPageStarted url=" + url);

            // A page whose URL names one of the subscription plans connects the billing client
            // early. initBillingClient returns at once when it is already ready.
            if (url.contains("androidsubscribe") || url.contains("subscribe-plan-android") || url.contains("subscribe-plan-maxc-android")) {
                initBillingClient();
            }

            // Each new load starts as a success, so an error from the previous page cannot hide
            // this one.
            loadSuccess = true;

            // The page stays hidden until progress reaches 75 or the page finishes. The bar's
            // maximum must be 1000 before animateProgress runs, because both animations use that
            // scale.
            setWebViewVisible(false);
            errorView.setVisibility(View.GONE);
            progressBar.setMax(1000);
            animateProgress(progressBar);

            if (urlTextView != null) {
                urlTextView.setText(url);
                urlTextView.setVisibility(View.VISIBLE);
            }

            // Business type 10 renames the action bar by URL: billing history first, then payment
            // management. Other URLs keep the current title.
            if (businessType == 10) {
                if (url.contains("billinghistory")) {
                    setActionBarTitle(R.string.txt_pay_mana_his);
                } else if (url.contains("paymentmanagement")) {
                    setActionBarTitle(R.string.txt_pay_mana);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debugTagged(logTag, "onReceivedError =errorCode:" + errorCode);

            // From API 23 on, this returns early so only the request-based overload below handles
            // errors there, and no failure is handled twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }

            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            loadSuccess = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Only main-frame failures switch to the error view. A failed image or script leaves
            // the page visible.
            if (request.isForMainFrame()) {
                Logger.debugTagged(logTag, "onReceivedError =M:");

                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            super.onReceivedHttpError(view, request, errorResponse);
            Logger.debugTagged(logTag, "onReceivedHttpError url = " + request.getUrl());

            // Here url is the fragment's field, so only HTTP errors for the initially loaded URL
            // count. Subresources and later pages are ignored.
            if (!request.getUrl().toString().equals(url)) {
                return;
            }

            int statusCode = errorResponse.getStatusCode();
            Logger.debugTagged(logTag, "onReceivedHttpError code = " + statusCode);

            // Only 404 and 500 switch to the error view. Other codes, such as 403 or 503, leave
            // the page shown.
            if (404 == statusCode || 500 == statusCode) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error aborts that request, and the user is never offered a way to
            // proceed.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debugTagged(logTag, "shouldOverrideUrlLoading url:" + url);

            if (url != null && url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call, so it
                // needs no phone permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                hostActivity.startActivity(intent);
                return true;
            }

            for (String pattern : externalUrlPatterns) {
                if (url != null && url.contains(pattern)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }

            // In business type 5 the tab keeps only its listed home, discovery, shop, store,
            // propaganda and deals pages. Any other link opens in a separate web screen, or in the
            // subscribe lead screen.
            if (businessType == 5 &&
                    !url.equals(ApiEndpoints.cloudIndexUrl()) && !url.equals(ApiEndpoints.discoveryUrl()) &&
                    !url.equals(AppConfig.shopUrl) && !url.equals("https://www.homecam.example/store")
                    && !url.equals(ApiEndpoints.propagandaUrl()) && !url.equals(ApiEndpoints.dealsUrl())) {
                // Only when isSmartzBrand is true and the URL contains both is_trial and
                // switchable does the link go to the subscribe lead screen, with the URL passed as
                // trialurl.
                if (AppConfig.isSmartzBrand() && url.contains("is_trial") && url.contains("switchable")) {
                    Intent intent = new Intent(hostActivity, SubscribeLeadActivityNew.class);
                    intent.putExtra("trialurl", url);
                    hostActivity.startActivity(intent);
                } else {
                    WebNavigator.openWebUrl(hostActivity, url);
                }
                return true;
            }

            return false;

        }


    }

    /**
     * Replaces JavaScript alert, confirm and prompt with app dialogs, reveals the page early,
     * mirrors titles into the toolbar, and routes file inputs to a system picker.
     */
    class WebChromeClientEx extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            final EditText input = new EditText(hostActivity);
            DialogUtils.showEditDialog(hostActivity, input, message, defaultValue, R.string.ok,
                    R.string.cancel, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                result.confirm(input.getText().toString());
                            } else {
                                result.cancel();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });

            return true;
        }

        @Override
        public boolean onJsTimeout() {
            // Shows the page if it was still hidden. Returning false lets the long-running script
            // keep going.
            setWebViewVisible(true);
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Two-character backslash-n sequences in the message become real line breaks. The
            // dialog cannot be dismissed without OK, and OK confirms the result so the page
            // resumes.
            DialogUtils.showMessageWithButtonListener(getActivity(), message.replace("\\n", "\n"), R.string.ok, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The negative ("no") button makes the page's confirm return false, and the other
            // button makes it return true.
            DialogUtils.showMessageDialog(hostActivity, message.replace("\\n", "\n"), R.string.no, R.string.yes, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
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
        public void onProgressChanged(WebView view, int newProgress) {
            // The page appears once loading reaches 75 percent, before onPageFinished, so users
            // see content sooner.
            if (75 <= newProgress) {
                setWebViewVisible(true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.debugTagged(logTag, "onReceivedTitle:" + title);

            if (!TextUtils.isEmpty(title)) {

                // Before API 23 there is no onReceivedHttpError, so error pages are detected by
                // title instead. For example, a title of "404 Not Found" switches to the error
                // view.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadSuccess = false;
                    }
                }

                // The toolbar follows the page title unless the product variant is six. Any
                // exception thrown while setting it is ignored.
                try {
                    if (!(AppConfig.isProductVariantSix())) {
                        setToolbarTitle(title);
                    }
                } catch (Exception e) {
                }

            }
        }

        // For 5.0
        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // If an earlier chooser request is still open, it is answered with null first so that
            // it does not stay pending, and then it is replaced.
            if (uploadMessageLollipop != null) {
                uploadMessageLollipop.onReceiveValue(null);
                uploadMessageLollipop = null;
            }

            uploadMessageLollipop = filePathCallback;

            // The picker is limited to openable images, whatever the page's input accepts. Its
            // result comes back in onActivityResult under request code 2.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            try {
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e) {
                // If no app can pick a file, the stored callback is dropped and false is returned,
                // which tells the WebView no chooser was shown.
                uploadMessageLollipop = null;
                e.printStackTrace();
                AppUtil.showShortToast("Cannot Open File Chooser");
                return false;
            }

            return true;
        }

        /**
         * These overloads are not part of the public WebChromeClient API; all three funnel into
         * this two-argument form. While one request is pending, a new one is ignored. acceptType
         * is unused, and the picker always asks for images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (uploadMessage != null)
                return;

            uploadMessage = uploadMsg;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            String imageChooserTitle = getString(R.string.title_dlg_more_feedback_select_image);

            startActivityForResult(intent, 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    @Override
    public void setActionBarTitle(int resId) {
        // Requires the host to be an AppCompatActivity; when it has no support action bar, the
        // title is left unchanged.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    private boolean purchaseInProgress = false;
    private final int flagOne = 1;
    private final int flagTwo = 2;

    /**
     * Receives every purchase update from the billing client, synchronized so overlapping updates
     * run one at a time. OK with a list acknowledges each purchase. OK with no list asks the
     * server for the order result. Cancel and error codes report failure to the server.
     */
    private synchronized void handlePurchaseUpdate(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                // With no purchase objects to acknowledge, the server is asked directly, and it
                // may start the 10-second polling.
                checkPaymentResult();
            } else {
                Logger.debugTagged("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());

                for (Purchase purchase : purchases) {
                    Logger.debugTagged("GooglePay", "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                    acknowledgePurchase(purchase);
                }

            }
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Logger.debugTagged("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");
            reportPayFailure(billingResult.getResponseCode());

        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // On cancel, the page hears 2 at once. reportPayFailure then also calls the page with
            // false if the server accepts the report, so the page can receive two callbacks.
            Logger.debugTagged("GooglePay", "onPurchasesUpdated USER_CANCELED:");

            String jsFunction = "javascript:" + jsCallbackName + "(2)";
            webView.loadUrl(jsFunction);
            reportPayFailure(billingResult.getResponseCode());

        } else {
            // Any other code shows a toast with the code and calls the page with 1. The failure
            // report may add a later false callback.
            AppUtil.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            reportPayFailure(billingResult.getResponseCode());
            String jsFunction = "javascript:" + jsCallbackName + "(1)";
            webView.loadUrl(jsFunction);
        }

    }

    /**
     * First step of a purchase. It cancels any polling left from an earlier order, then lists the
     * user's subscription purchases to find the one to replace. All other arguments pass through
     * unchanged to querySubscriptionSku.
     */
    private void queryOwnedSubscriptions(String orderId, String prd_id, String account_id, String profile_id, int is_up, String token, String oldSkuToken) {
        if (searchTimer != null)
            searchTimer.cancel();

        Logger.debugTagged("GooglePay", "begin  queryPurchasesAsync:");

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queryPurchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.debugTagged("GooglePay", "queryPurchasesAsync Purchase size:" + queryPurchases.size());
                    // The held list is emptied before refilling, so purchases from an earlier
                    // query never carry over to this order.
                    if (heldSubscriptions.size() >= 0) {
                        heldSubscriptions.clear();
                    }
                    for (Purchase purchase : queryPurchases) {
                        Logger.debugTagged("GooglePay", "purchase sku:" + purchase.getSkus() + " state:" + purchase.getPurchaseState() + "  isAutoRenewing:" + purchase.isAutoRenewing()
                            + " oldSku:" + oldSkuToken + " token:" + maskToken(purchase.getPurchaseToken()));

                        // A purchase is kept only if one of its SKUs equals oldSkuToken and its
                        // state is 1, the billing library's PURCHASED state. Pending purchases are
                        // skipped.
                        for (String skulist : purchase.getSkus()) {
                            if (skulist.equals(oldSkuToken) && purchase.getPurchaseState() == 1) {
                                heldSubscriptions.add(purchase);
                            }
                        }
                    }

                }
                Logger.debugTagged("GooglePay", "end  queryPurchasesAsync");
                // The SKU query runs whether or not the purchase query succeeded. On a failure,
                // heldSubscriptions stays empty, which blocks upgrades and downgrades later.
                querySubscriptionSku(orderId, prd_id, account_id, profile_id, is_up, token, oldSkuToken);

            }

        });

    }

    /**
     * Starts a timer whose first check runs after 10 s and then every 10 s. true polls
     * checkPaymentResult and false polls checkPaymentStatus. The task runs on the Timer's own
     * thread.
     */
    private void startPolling(final boolean callback) {
        TimerTask task = new TimerTask() {
            public void run() {
                if (callback == true)
                    checkPaymentResult();
                else
                    checkPaymentStatus();
            }
        };
        searchTimer = new Timer();
        searchTimer.schedule(task, 10000, 10000);

    }

    /**
     * History record of a URL and its shortened title. Equality looks only at the URL, and an
     * entry also equals a String holding the same URL.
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
            } else if (o instanceof HistoryEntry) {
                return this.url.equals(((HistoryEntry) o).url);
            } else if (o instanceof String) {
                return o.equals(this.url);
            }

            return false;
        }
    }

    /**
     * Runs on the UI thread. On API 23 and later, if CALL_PHONE is not granted, it requests it
     * with code 101 and stops; once granted, it opens the dialer with tel:number.
     */
    void callPhone2(String phoneNum){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String[] PERMISSIONS_STORAGE = {Manifest.permission.CALL_PHONE};

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    for (String permission:PERMISSIONS_STORAGE){
                        int permission1 = hostActivity.checkSelfPermission(permission);
                        if (permission1 != PackageManager.PERMISSION_GRANTED) {
                            hostActivity.requestPermissions(PERMISSIONS_STORAGE, 101);
                            break;
                        } else {
                            Intent itt2 = new Intent(Intent.ACTION_DIAL);
                            itt2.setData(Uri.parse("tel:"+phoneNum));
                            startActivity(itt2);

                        }
                    }
                }
            }
        });
    }

    /**
     * initView exposes this bridge to page scripts as the NativeAPI object. close and callPhone
     * are JavaScript interface methods, and do_payment overrides the JsBridge entry point that
     * starts a subscription purchase.
     */
    public class NativeApiBridge extends JsBridge {

        public NativeApiBridge(Context context, WebView webView, String token, Object object) {
            super(context, webView, token, object);
        }

        @Override
        @JavascriptInterface
        public void close() {
            // Closing from the page leaves this screen through the base fragment's goBack,
            // whatever the WebView's history holds.
            goBack();
        }

        @JavascriptInterface
        public void callPhone(String phoneNum) {
            callPhone2(phoneNum);

        }

        @Override
        public void do_payment(String status, String orderId, String prd_id, String account_id, String profile_id, int is_up, String token, String oldSkuToken,
            String callbackName) {
            Logger.debugTagged("GooglePay", "*****subscribe begin*****");
            Logger.debugTagged("GooglePay", "order id:" + orderId + " prd_id:" + prd_id + " account_id:" + account_id + " profile_id:" + profile_id + "is_up:" + is_up
                + "  callback:" + callbackName);
            // The callback name is later pasted into javascript: URLs, so only plain or dotted
            // identifiers are kept, and anything else becomes null.
            jsCallbackName = isJsFunctionName(callbackName) ? callbackName : null;
            BrowserFragment.this.orderId = orderId;
            paymentToken = token;

            // If billing is not connected, the page gets only a toast and no callback, so its own
            // state must not wait for one.
            if (billingReady == true) {
                queryOwnedSubscriptions(orderId, prd_id, account_id, profile_id, is_up, token, oldSkuToken);
            } else {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Creates and connects the billing client on the first subscription page. It also stores the
     * activity that launchBillingFlow needs. Connecting is asynchronous: billingReady turns true
     * only in onBillingSetupFinished, so a do_payment that arrives before then is refused.
     */
    private void initBillingClient() {

        activity = getActivity();

        if (billingReady == true) {
            Logger.debugTagged("GooglePay", "---init--bBillingClientReady------" + billingReady);
            return;

        } else {
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    Logger.debugTagged("GooglePay", "onPurchasesUpdated getDebugMessage:" + billingResult.getDebugMessage());
                    Logger.debugTagged("GooglePay", "onPurchasesUpdated code:" + billingResult.getResponseCode() + " mOrderId:" + orderId);
                    handlePurchaseUpdate(billingResult, purchases);
                    Logger.debugTagged("GooglePay", "*****subscribe end*****");

                }
            };

            // Every purchase result for this client arrives in purchasesUpdatedListener. Pending
            // purchases must be enabled before build, or the library will not build the client.
            billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.debugTagged("GooglePay", "BillingClient startConnection successful!");
                        billingReady = true;
                    } else {
                        Logger.debugTagged("GooglePay", "BillingClient startConnection not ok!");
                        billingReady = false;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Logger.debugTagged("GooglePay", "---onBillingServiceDisconnected--");

                    // After a disconnect, billingReady stays false until something calls
                    // initBillingClient again, for example the next subscription page start.
                    billingReady = false;
                }
            });
        }
    }

    /**
     * Second step of a purchase. It looks up the subscription details for the one product ID and
     * launches the flow for each result, which is normally one. On failure it only logs, and the
     * page gets no callback.
     */
    private void querySubscriptionSku(String orderId, String prd_id, String account_id, String profile_id, int is_up, String token, String oldSkuToken) {

        final List<String> skuList = new ArrayList<>();
        skuList.add(prd_id);

        Logger.debugTagged("GooglePay", "begin  querySkuDetailsAsync skuList:" + skuList.toString());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Logger.debugTagged("GooglePay", "onSkuDetailsResponse skuDetailsList :" + skuDetailsList.toString() + " billingResult   " + billingResult.getResponseCode());
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Logger.debugTagged("GooglePay", "use sku to subscribe");
                        launchBillingFlow(skuDetails, account_id, profile_id, is_up, token, oldSkuToken);

                    }

                } else {
                    Logger.debugTagged("GooglePay", "onSkuDetailsResponse fail responcode:" + billingResult.getResponseCode());
                }

                Logger.debugTagged("GooglePay", "end  querySkuDetailsAsync");
            }
        });

    }

    /**
     * Counts "not final yet" answers across both polling checks. After more than 6 it resets to 0
     * and the order is reported failed.
     */
    private int searchCount = 0;

    /**
     * Asks the server for this order's result. A negative status means still pending: the first
     * pending answer starts polling, and the count grows on each answer. For example, direct query
     * gives count 1, timer checks at 10 to 60 s give 2 to 7, and 7 > 6 stops it with failure code
     * 100. Status 1 means success. Any other status changes nothing, and polling continues.
     */
    private void checkPaymentResult() {
        PayApi.queryPayResult(orderId, 4, paymentToken, new PayApi.OnPayStatusListener() {
            @Override
            public void onResult(int result, int status, String paid_url) {
                if (ResultUtils.isSuccess(result)) {
                    if (status < 0) {
                        if (searchCount == 0) {
                            startPolling(true);
                        }

                        searchCount++;
                        Logger.debugTagged("GooglePay", "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            // 结束轮询
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }

                            Logger.debugTagged("GooglePay", "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            reportPayFailure(100);

                        }

                    } else if (status == 1) {
                        // 支付成功
                        // 结束轮询
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }
                        // On success the page is called with true. jsCallbackName is reused here,
                        // so it must still hold this order's callback.
                        String jsFunction = "javascript:" + jsCallbackName + "(true)";
                        webView.loadUrl(jsFunction);

                        Logger.debugTagged("GooglePay", "---google pay success !");

                    }
                }
            }
        });
    }

    /**
     * Reports a failed order and its code to the server. Only when the server accepts the report
     * is the page called with false; a failed report is only logged.
     */
    private void reportPayFailure(int responseCode) {
        PayApi.sendPayFailure(orderId, responseCode, new PayApi.OnResultListener() {
            @Override
            public void onResult(int result, String reason) {
                if (ResultUtils.isSuccess(result)) {
                    Logger.debugTagged("GooglePay", "sendPayFail2Server ok");
                    String jsFunction = "javascript:" + jsCallbackName + "(false)";
                    webView.loadUrl(jsFunction);
                } else {
                    Logger.debugTagged("GooglePay", "sendPayFail2Server fail");
                }
            }
        });
    }

    /**
     * Works like checkPaymentResult but asks for the order status. A negative status polls in the
     * same way, and any status of 0 or more counts as success and calls the page with true.
     */
    private void checkPaymentStatus() {
        PayApi.queryOrderStatus(orderId, new PayApi.OnPayStatusListener() {
            @Override
            public void onResult(int result, int status, String paid_url) {
                if (ResultUtils.isSuccess(result)) {
                    if (status < 0) {
                        if (searchCount == 0) {
                            startPolling(false);
                        }

                        searchCount++;
                        Logger.debugTagged("GooglePay", "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            // 结束轮询
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }

                            Logger.debugTagged("GooglePay", "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            reportPayFailure(100);

                        }

                    } else {
                        // 支付成功
                        // 结束轮询
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }
                        String jsFunction = "javascript:" + jsCallbackName + "(true)";
                        webView.loadUrl(jsFunction);

                        Logger.debugTagged("GooglePay", "---google pay success !");

                    }
                }
            }
        });
    }

    /**
     * Handles only purchases in state 1 (PURCHASED). An unacknowledged one is acknowledged by its
     * token, because the billing library requires every completed purchase to be acknowledged. The
     * result is only logged.
     */
    private void acknowledgePurchase(Purchase purchase) {

        Logger.debugTagged("GooglePay", "getPurchaseState:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        Logger.debugTagged("GooglePay", "acknowledgePurchase responcode:" + responseCode);
                    }
                });
            }
            // Server polling starts right after the acknowledge request without waiting for its
            // response, so the server check does not depend on the acknowledgment succeeding.
            checkPaymentStatus();
        }

    }

    /**
     * Binds views, sets titles by business type, wires back navigation and the error-view retry,
     * configures the WebView and user agent, attaches both clients and the NativeAPI bridge, and
     * connects billing when the initial URL is a subscription page.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    protected void initView() {
        titleView = (TextView)findView(R.id.common_toolbar_title);

        if (null!=immersionBar) {
            immersionBar.keyboardEnable(true,16).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean b, int i) {

                }
            }).init();
        }

        // For product variant six, every business type except 5 gets a fixed cloud title, and type
        // 8 gets the support variant. The checks for types 9, 10, 20 and 21 that follow can still
        // override it.
        if (AppConfig.isProductVariantSix() && businessType != 5) {
            Logger.debugTagged("webdev", "---mBusinessType--" + businessType);
            if (businessType == 8) {
                setActionBarTitle(R.string.title_cloud_hubbell_sopport);
            } else {
                setActionBarTitle(R.string.title_cloud_hubbell);
            }
        }

        if (businessType == 9) {
            setActionBarTitle(R.string.txt_public_msg);
        }

        if (businessType == 10) {
            setActionBarTitle(R.string.txt_pay_mana);
        }

        if (businessType == 20) {
            setActionBarTitle(R.string.help);
        }

        if (businessType == 21) {
            setToolbarTitle("Tutorial Video");
        }

        webView = (WebView)findView(R.id.web_client);
        progressBar = (ProgressBar)findView(R.id.view_loading);
        headLineView = findView(R.id.head_line);

        errorView = (LinearLayout)findView(R.id.ll_errorview);
        // Tapping the error view reloads the fragment's initial url, not the page that failed, and
        // only while the network is connected.
        errorView.setOnClickListener(view -> {
            if (AppUtils.isNetworkConnected(getContext())) {
                loadUrlClearHistory(url);
            } else {
                AppUtil.showCenteredToast("Network error");
            }
        });
        // bind back click event
        if ((businessType == 1)
            || (businessType == 3)
            || (businessType == 4 )||(businessType == 5)
                || (businessType == 7)) {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("onclick mBusinessType:" + businessType);
                    if (businessType == 1 || businessType == 4) {
                        finish();
                    } else if (businessType == 3 || businessType == 5
                            || businessType == 6 || businessType == 7) {

                        if (webView != null) {
                            if (webView.canGoBack()) {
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

        try {
            // WebView remote debugging follows a stored setting that defaults to off.
            // NoSuchMethodError is caught for platforms that lack the method.
            WebView.setWebContentsDebuggingEnabled(AppSettings.getBoolean("key_is_webview_debug", false));
        } catch (NoSuchMethodError e) {
            Logger.info("Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Pages normally bypass the cache. If there is no network when the view is set up, cached
        // pages are used and the network is tried only when no cached copy exists.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media start without a tap; the call needs API 17.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (!AppUtils.isNetworkConnected(hostActivity)) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);

        settings.setAllowFileAccessFromFileURLs(true);

        // Set user agent
        String userAgent = WebSettings.getDefaultUserAgent(hostActivity);
        // The prefix is added only for a logged-in account, as
        // User/<account>/<platform>/<version>/<build> plus a fixed payment suffix. For example,
        // with no account the string becomes "/PFV4/" followed by the default user agent, leading
        // slash included.
        String prefix = "";
        String username = LoginManager2.getAccountName();
        if (!TextUtils.isEmpty(username)) {
            prefix = "User/" + username;
            prefix += ("/" + ApiEndpoints.platformName() + "/" + CydedexApp.getVersionName() + "/" + CydedexApp.getBuildNumber());
            prefix += "/GooglePay";
        }

        userAgent = prefix + "/PF" + "V4" + "/" + userAgent;
        settings.setUserAgentString(userAgent);

        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new BrowserWebViewClient());

        // The initial url is passed as the bridge's token argument. Scripts reach the bridge as
        // window.NativeAPI.
        webView.addJavascriptInterface(new NativeApiBridge(hostActivity, webView, url, this), "NativeAPI");

        // The tokenid value is masked before the URL is logged.
        Log.d("GooglePay","mUrl:"+(url == null ? null : url.replaceAll("tokenid=\\w+", "tokenid=***")));

        // The initial URL is checked as well as page starts, so billing begins connecting before
        // the first page finishes and a purchase request is more likely to find it ready.
        if ((url != null) && (url.contains("androidsubscribe") || url.contains("clips-service-androidsubscribe") || url.contains("subscribe-plan-android") ||
                url.contains("subscribe-plan-maxc-android") )) {
            initBillingClient();
        }

    }

    private TextView titleView;
    private View headLineView;

    /**
     * Does nothing until initView has bound titleView, so titles that arrive earlier are dropped.
     */
    public void setToolbarTitle(String title) {
        if (titleView==null){
            return;
        }
        titleView.setText(title);
    }

    /**
     * Handles the "more" action sheet opened from menu item 3: index 0 reloads the page, index 1
     * opens the current URL in an external app, and the cancel button does nothing.
     */
    private ActionListSheet.ActionSheetListener mContextMenuListener = new ActionListSheet.ActionSheetListener() {

        @Override
        public void onOtherButtonClick(int index) {
            switch (index) {

                case 0:
                    webView.reload();
                    break;

                case 1:
                    openInExternalBrowser(webView.getUrl());
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDismiss(boolean isCancel) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 belongs to the legacy chooser. A cancelled pick or missing data delivers
        // null, which still resolves the callback so the page's file input is released.
        if (requestCode == 1) {

            if (uploadMessage == null)
                return;

            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;

        } else if (requestCode == 2) {

            if (uploadMessageLollipop == null)
                return;

            // Request code 2 belongs to onShowFileChooser; parseResult turns the result into a Uri
            // array, or null when cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uploadMessageLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageLollipop = null;
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the menu callbacks below are never invoked. The arguments are read
        // here, so initView and initData see them.
        setHasOptionsMenu(true);

        pageTitle = stringFromArguments("load_title");
        url = stringFromArguments("load_url");
        businessType = intFromArguments("business_type", 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {

            // Item IDs 10 back, 11 forward, 3 more and 9 discovery tip are the keys used by
            // onPrepareOptionsMenu and onOptionsItemSelected. All start as actions, and
            // onPrepareOptionsMenu decides which stay visible.
            menu.add(Menu.NONE, 10, Menu.NONE, "BACK")
                    .setIcon(R.drawable.web_browser_close_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 11, Menu.NONE, "FORWARD")
                    .setIcon(R.drawable.menu_icon_forward)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.delete))
                    .setIcon(R.drawable.menu_icon_device_setting_general)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 9, Menu.NONE,
                    getString(R.string.txt_title_discovery_private)).setIcon(R.drawable.menu_icon_discovery)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {}

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any payment polling so the Timer thread does not keep querying after the fragment
        // is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        // The billing connection is ended only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            Logger.debugTagged("GooglePay", "-----endConnection-----");
        }

    }

    @Override
    public void onDestroyView() {
        Logger.logLocation();

        // The WebView is destroyed with the view and set to null, so later calls guarded by a null
        // check, such as setWebViewVisible, do nothing.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.info("------onHiddenChanged--------------" + hidden);
        if (hidden) {
            // Pausing the WebView while the fragment is hidden stops page work such as media, and
            // showing it again resumes that work.
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Item 3 opens the refresh or open-in-browser sheet handled by mContextMenuListener.
        if (itemId == 3) {
            ActionListSheet.createBuilder(getContext(), getChildFragmentManager()).setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(R.string.browser_refresh),
                            getResources().getString(R.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel").setListener(mContextMenuListener).show();
            return true;
        } else if (itemId == 10) {
            Logger.info("--MENU_ITEM_BACK--url:" + webView.getUrl());
            // Back leaves the screen through goBack, but only while the WebView still has history;
            // otherwise the tap does nothing.
            if (webView != null && webView.canGoBack()) {
                if (webView.getUrl().contains("paymentmanagement")) {
                    goBack();
                } else {
                    goBack();
                }
            }
            return true;
        } else if (itemId == 11) {
            Logger.info("--MENU_ITEM_FORWARD--url:" + webView.getUrl());
            // Forward moves through WebView history only when a forward entry exists.
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (itemId == 9) {
            // Item 9 shows a fixed security tip dialog for the discovery live demo.
            DialogUtils.showResAlertDialog(hostActivity, R.string.txt_title_discovery_live_demo,
                    R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true, null);
            return true;
        }
        Logger.info("--else--url:" + webView.getUrl());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides back, forward and discovery first, then shows them by business type. Types 1, 3, 4
        // and 5 show back when history exists and always use the back navigation icon; only type 1
        // also gets forward and more. Type 2 shows only the discovery tip.
        super.onPrepareOptionsMenu(menu);

        MenuItem itemList = menu.findItem(3);
        MenuItem itemBack = menu.findItem(10);
        MenuItem itemForward = menu.findItem(11);
        MenuItem itemDiscovery = menu.findItem(9);

        if (itemBack != null) {
            itemBack.setVisible(false);
        }
        if (itemForward != null) {
            itemForward.setVisible(false);
        }
        if (itemDiscovery != null) {
            itemDiscovery.setVisible(false);
        }

        Logger.info("--mBusinessType--" + businessType);

        if ((businessType == 1)
            || (businessType == 3)
            || (businessType == 4)
                || (businessType == 5)) {
            if (webView.canGoBack()) {
                if (itemBack != null) {
                    itemBack.setVisible(true);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            } else {
                if (itemBack != null) {
                    itemBack.setVisible(false);
                }
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            if (businessType == 1) {
                if (webView.canGoForward()) {
                    if (itemForward != null) {
                        itemForward.setVisible(true);
                    }
                } else {
                    if (itemForward != null) {
                        itemForward.setVisible(false);
                    }
                }
                if (itemList != null) {
                    itemList.setVisible(true);
                }
            } else {
                if (itemList != null) {
                    itemList.setVisible(false);
                }

            }

        } else if (businessType == 2) {
            if (itemDiscovery != null) {
                itemDiscovery.setVisible(true);
            }
            if (itemList != null) {
                itemList.setVisible(false);
            }
            if (itemBack != null) {
                itemBack.setVisible(false);
            }
            if (itemForward != null) {
                itemForward.setVisible(false);
            }
        } else {
            if (itemList != null) {
                itemList.setVisible(false);
            }
            if (itemBack != null) {
                itemBack.setVisible(false);
            }
            if (itemForward != null) {
                itemForward.setVisible(false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Business type 5 refreshes its tab page on each resume: the home and discovery pages
        // reload when online and no token swap is pending. After event 419, the tokenid value is
        // replaced with the current login token and the page reloads. For example,
        // "tokenid=ab12&x=1" becomes "tokenid=<new>&x=1"; a value shorter than two word characters
        // is not matched.
        if (businessType == 5) {

            if (!needsReload && url.equals(ApiEndpoints.cloudIndexUrl()) &&
                    AppUtils.isNetworkConnected(getContext())) {
                loadUrlClearHistory(url);
            }

            if (needsReload && url.contains("tokenid")) {
                url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager2.getToken());
                loadUrlClearHistory(url);
                needsReload = false;
            }

            if (!needsReload && url.equals(ApiEndpoints.discoveryUrl()) &&
                    AppUtils.isNetworkConnected(getContext())) {
                Logger.info("mBusinessType:  mUrl: " + url);
                loadUrlClearHistory(url);
            }
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public boolean isOverlayMode() {
        return false;
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        // Event 419 only marks the page for a token refresh, which onResume or setUserVisibleHint
        // carries out later.
        if (event.what == 419) {
            needsReload = true;
        }
    }

    /**
     * Returning true means the fragment consumed the back press. The support success page hands
     * back to its own historyBack script. The support index leaves but returns false. Payment
     * management leaves and returns true. Otherwise the method steps back in web history and
     * restores the title of the new top history entry.
     */
    @Override
    public boolean onBackPressed() {

        Logger.debugTagged(logTag, "--onBackPressed--" + webView.getUrl());
        String currentUrl = webView.getUrl() != null ? webView.getUrl() : "";
        if (currentUrl.contains("application/user/support/success.html") && Build.VERSION.SDK_INT >= 19) {
            // evaluateJavascript needs API 19, which the condition above checks; the script's
            // return value is ignored.
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                }
            });
            return true;
        }
        if (currentUrl.contains("application/user/support/index.html")) {
            goBack();
            return false;
        } else if (currentUrl.contains("paymentmanagement")) {
            goBack();
            return true;
        }

        try {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();

                    if (!historyStack.isEmpty()) {
                        // The pop discards the page being left, so the new top of the stack, when
                        // it has a title, names the page the WebView is going back to.
                        historyStack.pop();
                        if (!historyStack.isEmpty() && !TextUtils.isEmpty(historyStack.peek().title)) {
                            setToolbarTitle(historyStack.peek().title);
                        }

                    }
                    return true;
                } else {
                    // With no web history left, business type 3 returns to the main screen. Other
                    // types return false and let the host handle back.
                    if (businessType == 3) {
                        returnToMainActivity();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during back handling counts as consumed, so the host does not also act
            // on that press.
            return true;
        }

        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.logLocation();

        if (!TextUtils.isEmpty(pageTitle)) {
            setToolbarTitle(pageTitle);
        }

        if (!TextUtils.isEmpty(url)) {
            // The first load goes through loadUrlClearHistory, so the history stack starts empty.
            loadUrlClearHistory(url);
        }

        if (businessType == 5) {
            getToolbar().setVisibility(View.GONE);
        }

        // Business type 7 hides the toolbar and gives the header line a white background through
        // immersionBar. onPageFinished then toggles the two per route.
        if (businessType == 7) {

            getToolbar().setVisibility(View.GONE);
            headLineView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            immersionBar.init();
            setTitleBarColor(headLineView,R.color.white);


        }
    }

    private void setWebViewVisible(boolean flag) {
        // Requires both views to be bound; after onDestroyView the WebView is null and this does
        // nothing.
        if (webView != null && progressBar != null) {
            webView.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    private void callJsCallback(String result) {
        // Called only with fixed literals such as "2", so the only text pasted in from the page is
        // the callback name.
        String jsFunction = "javascript:" + jsCallbackName + "(" + result + ")";
        webView.loadUrl(jsFunction);
    }

    // Accepts plain or dotted JavaScript function names only
    private static boolean isJsFunctionName(String name) {
        // The name must be an identifier, optionally dotted. For example, "app.onPay" passes,
        // while "alert(1);x" fails because "(", ";" and ")" are not allowed.
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    // Keeps payment tokens out of the log output
    private static String maskToken(String token) {
        // A null or empty token is returned as is, so the log still shows whether a token was
        // present.
        return TextUtils.isEmpty(token) ? token : "***";
    }

    /**
     * Clears only the fragment's own title history. clearView blanks the old content before the
     * new load; the WebView's own back list is left as it is.
     */
    private void loadUrlClearHistory(String url) {
        historyStack.clear();
        webView.clearView();
        webView.loadUrl(url);
    }

    /**
     * Loading animation from 0 to 800 over 10 s with deceleration, so the bar moves quickly at
     * first and never passes 80 percent by itself. animateLoadingBar completes it when the page
     * finishes.
     */
    private void animateProgress(ProgressBar mProgress) {
        progressAnimator = ValueAnimator.ofInt(0, 800);
        progressAnimator.setDuration(10000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            progress = (int) animation.getAnimatedValue();

            mProgress.setProgress(progress);
            mProgress.postInvalidate();
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The bar is shown at the start of each load; only animateLoadingBar hides it
                // again.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        progressAnimator.start();
    }

    private void openInExternalBrowser(String url) {
        // Hands the URL to whichever app handles VIEW for it, usually a browser.
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void returnToMainActivity() {
        if (null != getActivity()) {
            // Posts event 308 before bringing the main activity to the front with CLEAR_TOP. The
            // fragment's screen then finishes even when no activity is attached.
            EventBus.post(new EventMessage(308));
            final Intent nexIntent = new Intent(getActivity(), MainActivity.class);
            nexIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nexIntent);
        }
        finish();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Rewrites the token in url the same way onResume does but does not load it. Because this
        // clears needsReload, an onResume that follows sees no pending swap and skips that reload.
        if (needsReload && url.contains("tokenid")) {
            url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager2.getToken());
            needsReload = false;

        }

        if (webView != null) {
            // Pauses or resumes the WebView as the fragment's visibility hint changes, matching
            // onHiddenChanged.
            if (!isVisibleToUser) {
                webView.onPause();
            } else {
                webView.onResume();
            }
        }

    }

    /**
     * Final purchase step. is_up 0 buys a new subscription. 1 and 2 upgrade with prorated charge
     * and time proration respectively. Any other value downgrades with deferred replacement.
     * Upgrade and downgrade need exactly one held, purchased, auto-renewing subscription. The
     * launch result arrives through the purchase listener into handlePurchaseUpdate.
     */
    private void launchBillingFlow(SkuDetails skuDetails, String account_id, String profile_id, int is_up, String token, String oldSkuToken) {


        Logger.debugTagged("GooglePay", "is_up:" + is_up + "  skuDetails:" + skuDetails.toString());

        Logger.debugTagged("GooglePay", "token from server:" + maskToken(token));

            int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
            // If the device's billing does not support subscriptions, the user sees a toast and
            // the page gets no callback.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Logger.debugTagged("GooglePay", "code:" + responseCode);
                Toast.makeText(hostActivity, "not support billclient feature", Toast.LENGTH_SHORT).show();
            } else {

                BillingFlowParams billingFlowParams = null;
                if (is_up == 0) {
                    Logger.debugTagged("GooglePay", "is_up==0 begin to buy a  subscribe ");
                    // A new purchase always attaches the account and profile IDs, even when they
                    // are empty.
                    billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(account_id).setObfuscatedProfileId(profile_id).build();

                } else if (is_up == 1 || is_up == 2) {
                    if (is_up == 1) {
                        // is_up is reused to hold the billing library's proration mode constant
                        // from here on, so its original 1 or 2 is no longer available.
                        is_up = BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
                    } else {
                        is_up = BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
                    }
                    // With nothing held to replace, the page is called with 2, the same code used
                    // for a user cancel.
                    if (heldSubscriptions.size() == 0) {
                        AppUtil.showShortToast("no subscribe to be upgrade.");
                        callJsCallback("2");
                        return;
                    }
                    Logger.debugTagged("GooglePay", "heldSubscriptions size:" + heldSubscriptions.size());
                    Logger.debugTagged("GooglePay", "is_up==1 begin to upgrade a  subscribe, OldSkuPurchaseToken:" + maskToken(heldSubscriptions.get(0).getPurchaseToken()));
                    Logger.debugTagged("GooglePay", "getPurchaseState:" + heldSubscriptions.get(0).getPurchaseState() + " isautorenew:" + heldSubscriptions.get(0).isAutoRenewing());

                    // More than one match, a non-purchased state or a non-renewing subscription
                    // stops the upgrade with only a toast and no page callback.
                    if (heldSubscriptions.size() != 1 || heldSubscriptions.get(0).getPurchaseState() != 1 || heldSubscriptions.get(0).isAutoRenewing() != true) {
                        Logger.debugTagged("GooglePay", "no old purchase token or too more  size:" + heldSubscriptions.size());
                        Toast.makeText(hostActivity, "this sku cannot be upgrade", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Logger.debugTagged("GooglePay", " upgrade ProrationMode:IMMEDIATE_AND_CHARGE_PRORATED_PRICE");
                    // The account and profile IDs are attached only when both are non-empty;
                    // otherwise the flow is built without them.
                    if (!account_id.isEmpty() && !profile_id.isEmpty()) {
                        billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(account_id).setObfuscatedProfileId(profile_id)
                                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(heldSubscriptions.get(0).getPurchaseToken()).setReplaceSkusProrationMode(is_up).build())
                                .build();
                    } else {
                        billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(heldSubscriptions.get(0).getPurchaseToken()).setReplaceSkusProrationMode(is_up).build()).build();

                    }

                } else {

                    // Downgrades follow the same held-subscription rules as upgrades but always
                    // use DEFERRED, so the change takes effect when the current period renews.
                    if (heldSubscriptions.size() == 0) {
                        AppUtil.showShortToast("no subscribe to be downgrade.");
                        callJsCallback("2");
                        return;
                    }
                    Logger.debugTagged("GooglePay", "heldSubscriptions size:" + heldSubscriptions.size());
                    if (heldSubscriptions.size() != 1 || heldSubscriptions.get(0).getPurchaseState() != 1
                            || heldSubscriptions.get(0).isAutoRenewing() != true) {
                        Toast.makeText(hostActivity, "this subscribe cannot be downgrade", Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        Logger.debugTagged("GooglePay", "is_up==-1 begin to downgrade a  subscribe, old purchase token:"
                                + maskToken(heldSubscriptions.get(0).getPurchaseToken()));
                        if (!account_id.isEmpty() && !profile_id.isEmpty()) {
                            billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                    .setObfuscatedAccountId(account_id).setObfuscatedProfileId(profile_id).setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldSkuPurchaseToken(heldSubscriptions.get(0).getPurchaseToken())
                                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)
                                            .build())
                                    .build();
                        } else {
                            billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(heldSubscriptions.get(0).getPurchaseToken())
                                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED).build()).build();
                        }
                    }
                }

                if (billingFlowParams!=null) {
                    // Uses the activity stored by initBillingClient. The response code only says
                    // whether the purchase screen opened; the purchase outcome arrives later in
                    // onPurchasesUpdated.
                    responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                    Logger.debugTagged("GooglePay", "responseCode:" + responseCode);

                }else{
                    Logger.debugTagged("GooglePay", "billingFlowParams is  null :");

                    String jsFunction = "javascript:" + jsCallbackName + "(2)";
                    webView.loadUrl(jsFunction);
                }
            }

    }

}
