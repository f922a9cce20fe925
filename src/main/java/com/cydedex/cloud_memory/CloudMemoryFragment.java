/*
 * Shows a web page in a WebView created in code. initViews reads the title and URL from the
 * fragment arguments, back presses walk the page history first, and onDestroy releases the view.
 */
package com.cydedex.cloud_memory;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydedex.library.base.BaseFragment;

/**
 * The cloud storage page ("load_url", titled "load_title") in a web view. Back goes back in the
 * page's history before leaving.
 */
public class CloudMemoryFragment extends BaseFragment {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // initViews uses webView, so it depends on this view having been created first.
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link clicks inside this view instead of opening them in
        // another app.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    protected void initViews() {
        String title = stringFromArguments("load_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // With an empty or missing URL nothing is loaded and the view stays blank.
        String url = stringFromArguments("load_url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // Clearing the field after destroy lets the null check in onBackPressed skip the
            // released view.
            webView = null;
        }
        super.onDestroy();
    }
}
