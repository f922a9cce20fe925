/*
 * Shows a brand-dependent splash screen, then decides whether to enter the main flow or the start
 * page. A Handler routes message 1 to navigateNext and message 2 to StartActivity. A task posted
 * from initViewsAndEvents checks the stored login, the network, the token and auto-login to pick
 * the message. When auto-login starts, this activity (as a ResponseListener) gets onResponse,
 * which sends 1 or 2. Every route is delayed by splashDelay, and onDestroy clears any pending
 * messages.
 */
package com.cydedex.ui.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.LoginInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

/**
 * <p>The splash page to display APP logo and slogan.</p>
 */
public class Splash extends BaseActivity implements LoginManager2.ResponseListener {

    private TextView sloganView;
    private TextView copyRightView;
    private TextView secondaryCopyRightView;

    /**
     * The delay, in milliseconds, applied to every navigation message.
     */
    private final int splashDelay = 500;

    // 1: go on to the main flow, 2: go to the start page
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            Logger.info("msg = " + msg.what);
            // Any what value other than 1 or 2 is ignored.
            switch (msg.what){
                case 1:
                    navigateNext();
                    break;
                case 2:
                    readyGoThenKill(StartActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle bundle) {

        Logger.logLocation();

        // With no stored login, hosts come from the bundled default config; with one, the current
        // host config is left as it is.
        LoginInfo loginInfo = LoginManager2.getOrLoadLoginInfo();
        if (loginInfo == null) {
            // load default host config
            ApiEndpoints.loadHostConfig(JsonUtil.readRawResource(this, R.raw.default_host));
        }

        ScreenUtil.init(this);
        if (AppConfig.isPrimaryBrand() || AppConfig.isAlternateSplashBrand()) {
            // Android requires window features to be requested before setContentView, which is why
            // this precedes the layout choice below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (AppConfig.isAlternateSplashBrand()) {
            setContentView(R.layout.activity_splash_evdavel);
        } else {
            setContentView(R.layout.activity_splash);
        }
        mImmersionBar.statusBarDarkFont(true, 0.2f).init();

        sloganView = (TextView) findViewById(R.id.tv_smart_home_life);
        copyRightView = (TextView) findViewById(R.id.tv_copy_right);
        secondaryCopyRightView = (TextView) findViewById(R.id.tv_copy_right_cydedex);

        if (AppConfig.isPrimaryBrand()) {
            copyRightView.setVisibility(View.GONE);
        } else {
            if (!AppConfig.isPartnerBrand() && !AppConfig.isSecondPartnerBrand()) {
                secondaryCopyRightView.setVisibility(View.GONE);
                copyRightView.setVisibility(View.VISIBLE);
            }
        }

        if (AppConfig.usesCustomSlogan()) {
            sloganView.setText("meKeep");
        }

        // A service build hides every branding view, including the logo, overriding the visibility
        // choices above.
        if (AppConfig.isServiceBuild()) {
            sloganView.setVisibility(View.GONE);
            secondaryCopyRightView.setVisibility(View.GONE);
            copyRightView.setVisibility(View.GONE);
            findViewById(R.id.mIv_log).setVisibility(View.GONE);
        }

        // Posting defers the login check until this setup has returned and the looper runs the
        // task.
        handler.post(new Runnable() {

            @Override
            public void run() {

                LoginInfo loginInfo = LoginManager2.getOrLoadLoginInfo();

                // A missing login or an empty stored password goes to the start page. Otherwise,
                // with the network up and a valid token the main flow follows, with no network the
                // start page follows, and when auto-login does not start the start page follows.
                if (loginInfo == null || TextUtils.isEmpty(loginInfo.password())) {
                    handler.sendEmptyMessageDelayed(2, splashDelay);
                } else {
                    //Network is available?
                    if (AppUtils.isNetworkConnected(Splash.this)) {
                        if (LoginManager2.hasValidToken()) {
                            handler.sendEmptyMessageDelayed(1, splashDelay);
                        } else {
                            // When autoLoginWithStoredInfo returns true, no message is queued here.
                            if (!LoginManager2.autoLoginWithStoredInfo(Splash.this)) {
                                handler.sendEmptyMessageDelayed(2, splashDelay);
                            }
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(2, splashDelay);
                    }
                }

            }
        });
    }

    private void navigateNext() {
        if (AppConfig.shouldShowAppGuide() && !AppConfig.isGuideExcludedBrand() && !AppConfig.isProductVariantSix()) {
            readyGoThenKill(IntroduceActivity.class);
        } else {
            readyGoThenKill(MainActivity.class);
        }
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing all callbacks and messages keeps a queued navigation from firing after the
            // screen is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        AppLifecycleHelper.onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onResponse(int rc, JSONObject json) {
        // A successful auto-login leads to the main flow, and any failure leads to the start page,
        // both after the same delay.
        if (ResultUtils.isSuccess(rc)) {
            handler.sendEmptyMessageDelayed(1, splashDelay);
        } else {
            handler.sendEmptyMessageDelayed(2, splashDelay);
        }
    }

}
