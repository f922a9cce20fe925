/*
 * Shows a web page inside a WebView on a tab of the home screen, with JavaScript and DOM storage
 * turned on, and drives a progress bar from page load events. createContentView builds and
 * configures the WebView and starts the first load. initViews then clears pending push
 * notifications and looks up the WebView and the progress bar through findView. The page callbacks
 * hide the page's live chat element by script, and the Back key walks the WebView history before
 * handing Back to the activity.
 */
package com.cydedex.ui.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.service.PushNotifier;

public class HomeStoreFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Assigned in createContentView from the inflated view, then again in initViews through
     * findView; the key listener and the load below use it.
     */
    private WebView webView;
    /**
     * Assigned only in initViews, yet both the WebChromeClient and WebViewClient callbacks read
     * it, so those callbacks depend on initViews having run before the first load event.
     */
    private ProgressBar progressBar;

    @Override
    protected void initData(Bundle savedInstanceState) {


    }




    @Override
    protected void initViews() {
        // Clears push notifications through the shared PushNotifier instance each time this tab
        // sets up its views.
        PushNotifier.getInstance().clearNotifications(getContext());

        webView=(WebView)findView(R.id.webview);
        progressBar=(ProgressBar)findView(R.id.progressBar1);

    }




    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.fragment_home_store, parent, false);
        webView=(WebView)view.findViewById(R.id.webview);
        // JavaScript must be on for the javascript: URLs run in onPageStarted and onPageFinished;
        // DOM storage lets the page use localStorage and sessionStorage.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {  //参数newProgress：当前加载网页的进度0~100
                if(newProgress == 100){  //加载网页完成，隐藏进度条
                    progressBar.setVisibility(View.GONE);
                }else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        // The client set here replaces the plain one set just above. Because it is still a
        // WebViewClient, links open inside this WebView, and the bar is shown on page start and
        // hidden on finish.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                progressBar.setVisibility(View.GONE);
                // Sets the element with id w-livechat to display none. At page start the element
                // may not be in the DOM yet, where the script fails inside the page and hides
                // nothing, so the same script runs again once loading is done.
                HomeStoreFragment.this.webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                progressBar.setVisibility(View.VISIBLE);
                HomeStoreFragment.this.webView.loadUrl("javascript:(function() { document.getElementById('w-livechat').style.display='none';})()");
            }

        });
        webView.loadUrl("https://www.shop.example");
        // On key down, Back steps back in the WebView history if there is one, otherwise passes
        // Back to the hosting activity. Example: after the start page and two followed links, two
        // presses return to the start page and a third leaves the tab.
        webView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
                        if (webView.canGoBack()){
                            webView.goBack();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                }
                // Only back key events are consumed; other keys reach the page.
                return  keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return view;
    }

    // a tab of the home: no Back
    @Override
    protected boolean isNeedBack() {
        return false;
    }
}
