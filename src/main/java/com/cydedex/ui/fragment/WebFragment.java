/*
 * Shows a web page titled "Revenue" in a WebView. createView inflates the layout, enables
 * JavaScript and DOM storage, then loads the 'url' string taken from the host activity's intent
 * extras. The click, preference and initData callbacks are empty.
 */
package com.cydedex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class WebFragment extends BaseFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ProgressBar progressBar;

    public WebView webView;

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findView(R.id.progressBar1);
        setTitle("Revenue");

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_web_mroms, container, false);

        webView = rootView.findViewById(R.id.webview);
        // Settings are applied before loadUrl, so the first page already runs with JavaScript and
        // DOM storage.
        initWebView();

        // The host intent must carry extras or this line throws; a missing 'url' key only skips
        // loading.
        String url = this.getActivity().getIntent().getExtras().getString("url");
        if (url != null) {
            Log.d("alex", "url is in webmroms  " + url);
            webView.loadUrl(url);
        }
        return rootView;
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


    }


}
