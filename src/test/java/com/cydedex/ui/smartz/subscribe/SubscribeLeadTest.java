package com.cydedex.ui.smartz.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.common.web.JsBridge;
import com.cydedex.ui.media.MediaRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeLeadTest {

    @Test
    public void theTrialLeadLoadsThePlanPageAndBillingAnswersUnpaid() {
        MediaRun.homeWithCamera("subscribe@example.com", "CAMSB01", 0, "Porch");
        // what the brand's lead passes for a never-subscribed account and a mains-powered camera
        Intent lead = new Intent().putExtra("cloud_device_key", 0).putExtra("cloud_trial_key", 1);
        SubscribeLeadActivity activity = AppRunner.start(SubscribeLeadActivity.class, lead);
        WebView web = activity.findViewById(R.id.web_client);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("/application/cloud/clips-service-androidsubscribe.html?"));
        assertTrue(loaded.endsWith("&is_trial=1&switchable=1"));

        // the page asks for the plan's purchase: no store here, so nothing is bought
        JsBridge nativeApi = (JsBridge) shadowOf(web).getJavascriptInterface("NativeAPI");
        nativeApi.do_payment("t", "order-1", "plan_monthly", "acc", "prof", 0, "t", "", "onPaid");
        AppRunner.settle(500);
        assertEquals("bBillingClient not Ready", ShadowToast.getTextOfLatestToast());
        // the cloud still has the account as never subscribed
        final int[] status = {-99};
        com.cydedex.helper.LoginManager2.fetchCloudStatus(s -> status[0] = s);
        AppRunner.settle(1500);
        assertEquals(0, status[0]);
    }
}
