/*
 * Builds a dialog whose content is a WebView, loading the given URL with JavaScript on and 60% of
 * the screen height tall, with a 40dp close mark pinned to its top end corner. The window gets a
 * transparent background and 85% of the screen width. cancelable controls both back-key and
 * outside-touch cancelling, while the close mark always dismisses. Everything is built once in the
 * constructor; show() displays the dialog and returns it so the caller can attach listeners.
 */
package com.cydedex.support.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog over the home page showing a web page (a promotion or the cloud service offer) with a
 * close button in its corner. show() returns the dialog so the caller can follow its dismissal.
 */
public class HomeWebCustomDlg {

    private final Dialog dialog;

    public HomeWebCustomDlg(Activity activity, String url, boolean cancelable) {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout content = new FrameLayout(activity);

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The height is fixed from the screen, not from the page, so a long page scrolls inside
        // the WebView.
        content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6f)));

        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        close.setTextColor(Color.GRAY);
        close.setGravity(Gravity.CENTER);
        int size = (int) (40 * density);
        content.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));

        dialog = new Dialog(activity);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Only the width is fixed here; WRAP_CONTENT lets the height follow the content.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
