/*
 * Shows the main popup's picture from PopInfo. A tap on the picture opens the popup's link in a
 * BrowserFragment inside WebActivity. Every click, on the picture or the close button, dismisses
 * the dialog.
 */
package com.cydedex.ui.homedevice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.PopInfo;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;

/**
 * The home page's subscription offer (the startup info's main popup): its picture; a tap on it
 * opens the offer's page, the close button just closes.
 */
public class SubscribeDialog extends Dialog implements View.OnClickListener {

    public SubscribeDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subscribe);
        SimpleDraweeView image = (SimpleDraweeView) findViewById(R.id.iv_subscribe);
        String url = PopInfo.getMainPopup().url;
        // With no url, no picture is loaded, but the image view still takes taps.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(url), image);
        }
        image.setOnClickListener(this);
        findViewById(R.id.iv_subscribe_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_subscribe) {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            // The link is read from PopInfo at tap time, not when the dialog was created.
            intent.putExtra("load_url", PopInfo.getMainPopup().link);
            getContext().startActivity(intent);
        }
        // Reached for both clickable views, so opening the link also closes the dialog.
        dismiss();
    }
}
