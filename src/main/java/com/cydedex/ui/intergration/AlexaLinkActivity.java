/*
 * Shows and toggles the Alexa account link. Each onResume queries the link status,
 * handleLinkStatus sets linked from the response, and refreshButtons swaps the two status views
 * and the button text. The button does nothing until that first refresh. After it, a press unlinks
 * when linked, or else fetches a URL from AlexaAccountManager and opens either the app's install
 * page or the app itself.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.alexa.AlexaAccountManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

public class AlexaLinkActivity extends BaseActivity2 {
    /**
     * linked mirrors the last status received. refreshed stays false until refreshButtons first
     * runs.
     */
    private boolean linked = false;
    private boolean refreshed = false;
    private LoadingBtn linkButton;

    private void onLinkClicked(View view) {
        // Presses made before the first status response are ignored, so the default linked=false
        // is never acted on.
        if (!refreshed) return;
        if (linked) {
            AlexaAccountManager.getInstance().unlink((code, data) -> handleUnlinkResult(code, data));
        } else {
            // The presence of the Amazon app decides which URL is requested: the install URL when
            // it is absent, the open URL when it is present.
            if (!AmazonAppHelper.isAmazonAppInstalled(this)) {
                AlexaAccountManager.getInstance().getInstallUrl(s -> openAmazonInstallPage(s));
            } else {
                AlexaAccountManager.getInstance().getOpenUrl(s -> openAmazonAppPage(s));
            }
        }
    }

    private void handleLinkStatus(int code, JSONObject data) {
        try {
            // Expects data.accountLink.status. An exact "LINKED" sets linked and any other value
            // clears it. A missing key or null data throws, is swallowed and leaves linked as it
            // was, and the views refresh either way.
            if (data.getJSONObject("data")
                    .getJSONObject("accountLink")
                    .getString("status")
                    .contentEquals("LINKED")) {
                linked = true;
            } else {
                linked = false;
            }
        } catch (Exception e) {}
        refreshButtons();
    }

    private void handleUnlinkResult(int code, JSONObject data) {
        // A failed unlink leaves both the flag and the views unchanged.
        if (!ResultUtils.isSuccess(code)) {
            return;
        }
        linked = false;
        refreshButtons();
    }

    private void openAmazonInstallPage(String url) {
        Log.e("aaa", "未安装   " + url);
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK opens the target page in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }

    private void openAmazonAppPage(String url) {
        Log.e("aaa", "已安装   " + url);
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }

    public void refreshButtons() {
        // Setting this flag is what enables onLinkClicked.
        refreshed = true;
        if (linked) {
            findViewById(R.id.mView_unlink).setVisibility(View.GONE);
            findViewById(R.id.mView_linked).setVisibility(View.VISIBLE);
            linkButton.setText(getResources().getString(R.string.txt_interation_alexa_unlink));
        } else {
            findViewById(R.id.mView_unlink).setVisibility(View.VISIBLE);
            findViewById(R.id.mView_linked).setVisibility(View.GONE);
            linkButton.setText(getResources().getString(R.string.txt_interation_alexa_link));
        }
    }

    public void bindClickListeners() {
        findViewById(R.id.btn_link).setOnClickListener((view) -> {
            onLinkClicked(view);
        });
    }

    public void initView() {
        linkButton = (LoadingBtn)findViewById(R.id.btn_link);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstance) {
        setContentView(R.layout.activity_alexa);
        setTitle("Alexa");
        // Both calls only look up views in the layout set just above, so they can run in either
        // order after setContentView.
        bindClickListeners();
        initView();
    }

    public void queryLinkStatus() {
        AlexaAccountManager.getInstance().getLinkStatus((code, data) -> handleLinkStatus(code, data));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is queried again on every resume, so the views update after the user returns
        // from the external page or app.
        queryLinkStatus();
    }
}
