/*
 * Shows the Google Assistant integration screen, whose link button opens a fixed Google Home
 * linking deep link with ACTION_VIEW.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;

public class GoogleHomeActivity extends BaseActivity2 {
    private void openGoogleHomeLink(View view) {
        Uri uri = Uri.parse("https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=YOUR_AGENT_ID");
        // The intent is started from an Activity context, so no new-task flag is set here, unlike
        // the Alexa pages.
        this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
        setContentView(R.layout.activity_google);
        setTitle(getResources().getString(R.string.txt_interation_google_assistant));
        findViewById(R.id.btn_link).setOnClickListener((view) -> {
            openGoogleHomeLink(view);
        });
    }
}
