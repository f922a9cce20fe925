package com.cydedex.common.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object a web page reaches as window.NativeAPI. close() ends the hosting activity;
 * do_payment is left to the page's host.
 */
public abstract class JsBridge {

    protected final Context context;
    protected final WebView webView;
    protected final String url;
    protected final Object source;

    public JsBridge(Context context, WebView webView, String url, Object source) {
        this.context = context;
        this.webView = webView;
        this.url = url;
        this.source = source;
    }

    @JavascriptInterface
    public void close() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @JavascriptInterface
    public abstract void do_payment(String accessToken, String orderId, String productId, String accountId,
                                    String profileId, int isUpgrade, String token, String oldSku, String callback);
}
