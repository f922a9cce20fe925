/*
 * Hosts the entry screen shown before sign-in: a cycling welcome background and panels that route
 * the user to email, phone, business or social login and registration screens. initViewsAndEvents
 * sets the layout, looks up views, wires clicks, loads the slide animations and, when an email or
 * phone number is already stored, opens the matching login screen at once. switchPanel slides one
 * container out and another in, and back presses run the same swaps in reverse. The background
 * loops between startScaleAnimation, the handler and startBackgroundFade from onResume until
 * onPause or onDestroy drops the queued message. A child screen returning RESULT_OK closes this
 * one.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.settings.test.TestModeActivity;

import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 背景图片
     */
    private ImageView backgroundImage;
    /**
     * Number of completed fades. Modulo 3 it picks the image on startBgImage, and index + 1 picks
     * the one waiting on backgroundImage.
     */
    private int welcomeIndex;
    /**
     * Holds one image in single-welcome builds and three otherwise. The fade and scale loop only
     * runs in the three-image case, so the modulo-3 indexing never reaches past a one-element
     * array.
     */
    private BitmapDrawable[] welcomeDrawables;
    private int[] welcomeImageIds;

    private ImageView startBgImage;
    /**
     * 登录/注册面板 视图
     */
    private View loginOrRegisterContainer;

    private LoadingBtn loginButton, registerButton;

    private View loginContainer;
    private View registerContainer;
    //本品牌三方登陆界面
    private View thirdPartyLoginContainer;


    private TextView phoneLoginButton, emailLoginButton, loginCancelButton;
    private TextView registerPhoneButton, registerEmailButton, registerCancelButton;

    private Animation slideInAnimation, slideOutAnimation;
    private ScaleAnimation scaleAnimation;
    private AlphaAnimation fadeAnimation;

    private TextView loginCancel2Button, businessLoginButton, personalLoginButton;
    private View businessPersonalContainer;

    /**
     * onActivityResult does not check these codes, because RESULT_OK from either request closes
     * this screen.
     */
    private final int loginRequestCode = 1, registerRequestCode = 2;
    private Dialog progressDialog = null;
    private SocialUser pendingSocialUser = null;
    /**
     * Built without a looper argument, so it binds to the thread creating the activity.
     * startScaleAnimation posts an empty message 3 s ahead, and handling it starts the fade, which
     * keeps the background loop going.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            startBackgroundFade();
        }
    };

    /**
     * Handles the server's answer to a social login. The progress dialog is closed first. Success
     * goes to MainActivity and closes this screen, code 1003 offers a forced login, code 1004
     * shows an unsupported-feature toast, and any other result shows the error text for that code.
     */
    final LoginManager2.ResponseListener loginCallback = new LoginManager2.ResponseListener() {

        @Override
        public void onResponse(int result, JSONObject data) {
            dismissProgressDialog();

            if (ResultUtils.isSuccess(result)) { // 成功！
                // 跳转到主界面并关闭StartActivity
                readyGoThenKill(MainActivity.class);
            } else if (ResultUtils.isCode1003(result)) {
                // 强制下线，登录之前其他地方主动登录了。
                showForceOfflineDialog();
            } else if (ResultUtils.isCode1004(result)) {
                AppUtil.showShortToastRes(R.string.txt_this_feature_no_supported);
            } else {
                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
            }
        }

    };


    /**
     * Stored login info is cleared before the dialog appears, so no session is left whichever
     * button is pressed. OK resends pendingSocialUser, and any other choice exits the app.
     */
    private void showForceOfflineDialog() {
        LoginManager2.clearLoginInfo(StartActivity.this);
        DialogUtils.showResDialogNoTitle(StartActivity.this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //确定要继续登录，
                if (which == DialogInterface.BUTTON_POSITIVE) {// 强制登录，
                    loginWithSocialUser(pendingSocialUser);
                } else { // 退出app。
                    AppLifecycleHelper.exitApp(getApplicationContext());
                }
            }
        });
    }

    /**
     * Maps a clicked id to the container to hide and the one to show. The id must be one of the
     * six cases below, otherwise both views stay null and the first startAnimation call throws.
     * Both slide animations must already be loaded by initAnimationsAndAutoLogin. Example:
     * login_tv_cancel slides the login options out and the login/register chooser back in.
     */
    private void switchPanel(int containerId) {
        View hideView = null;
        View showView = null;
        switch (containerId) {
            case R.id.btn_register:
                hideView = loginOrRegisterContainer;
                showView = registerContainer;
                break;
            case R.id.btn_login:
                // With business login on, the login button first shows the business/personal
                // chooser instead of the login options.
                if (AppConfig.hasBusinessLogin()) {
                    hideView = loginOrRegisterContainer;
                    showView = businessPersonalContainer;
                } else {
                    hideView = loginOrRegisterContainer;
                    showView = loginContainer;
                }
                break;
            case R.id.login_personal:
                hideView = businessPersonalContainer;
                showView = loginContainer;
                break;
            case R.id.register_tv_cancel:
                hideView = registerContainer;
                showView = loginOrRegisterContainer;
                break;
            case R.id.login_tv_cancel:
                hideView = loginContainer;
                showView = loginOrRegisterContainer;
                break;
            case R.id.login_tv_cancel2:
                hideView = businessPersonalContainer;
                showView = loginOrRegisterContainer;
                break;

        }
        hideView.startAnimation(slideOutAnimation);
        showView.startAnimation(slideInAnimation);
        hideView.setVisibility(View.GONE);
        showView.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        backgroundImage = findViewById(R.id.background);
        startBgImage = findViewById(R.id.start_bg_view);

        loginOrRegisterContainer = findViewById(R.id.container_login_or_register);
        // In the direct-login layout the two buttons are searched in the whole layout; otherwise
        // the search is limited to the chooser container.
        if (AppConfig.isDirectLoginLayout()) {
            loginButton = findViewById(R.id.btn_login);
            registerButton = findViewById(R.id.btn_register);
        } else {
            loginButton = loginOrRegisterContainer.findViewById(R.id.btn_login);
            registerButton = loginOrRegisterContainer.findViewById(R.id.btn_register);
        }
        loginContainer = findViewById(R.id.container_login);//登陆
        thirdPartyLoginContainer = findViewById(R.id.third_loging_container);//我们品牌三方登陆页面
        phoneLoginButton = loginContainer.findViewById(R.id.login_tv_phone);
        emailLoginButton = loginContainer.findViewById(R.id.login_tv_email);
        loginCancelButton = loginContainer.findViewById(R.id.login_tv_cancel);
        registerContainer = findViewById(R.id.container_register);
        registerPhoneButton = registerContainer.findViewById(R.id.register_tv_phone);
        registerEmailButton = registerContainer.findViewById(R.id.register_tv_email);
        registerCancelButton = registerContainer.findViewById(R.id.register_tv_cancel);
        // The business/personal views are only looked up when business login is on. Later uses sit
        // behind the same check or are reachable only from those views' own buttons.
        if (AppConfig.hasBusinessLogin()) {
            businessPersonalContainer = findViewById(R.id.container_login_business_personal);
            loginCancel2Button = businessPersonalContainer.findViewById(R.id.login_tv_cancel2);
            businessLoginButton = businessPersonalContainer.findViewById(R.id.login_business);
            personalLoginButton = businessPersonalContainer.findViewById(R.id.login_personal);
        }

        // Single-image builds put the same picture on both views and never rotate it. The register
        // text is also turned white here.
        if (AppConfig.isProductVariantSix() || AppConfig.isSingleWelcomeBuild()) {
            welcomeDrawables = new BitmapDrawable[]{
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1)};
            backgroundImage.setBackground(welcomeDrawables[0]);
            startBgImage.setBackground(welcomeDrawables[0]);
            registerButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            welcomeDrawables = new BitmapDrawable[]{
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_2),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_3)};
            // With welcomeIndex 0, (0 + 1) % 3 = 1 puts the second image behind and the first
            // image in front, so the first fade reveals the next picture.
            backgroundImage.setBackground(welcomeDrawables[(welcomeIndex + 1) % 3]);

            startBgImage.setBackground(welcomeDrawables[welcomeIndex % 3]);
            // 暂存图片ID
            welcomeImageIds = new int[]{
                    R.drawable.ic_welcome_1,
                    R.drawable.ic_welcome_2,
                    R.drawable.ic_welcome_3
            };
        }

    }

    /**
     * The user is stored before the request so the forced-login retry in showForceOfflineDialog
     * can send it again.
     */
    private void loginWithSocialUser(SocialUser socialUser) {
        pendingSocialUser = socialUser;
        LoginManager2.loginWithSocialUser(socialUser, loginCallback);
    }

    /**
     * 设置点击监听
     */
    private void setClickListeners() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // In the direct-login layout only the two main buttons react, and the panel buttons get no
        // listener.
        if (!AppConfig.isDirectLoginLayout()) {
            phoneLoginButton.setOnClickListener(this);
            registerPhoneButton.setOnClickListener(this);
            emailLoginButton.setOnClickListener(this);
            loginCancelButton.setOnClickListener(this);
            registerEmailButton.setOnClickListener(this);
            registerCancelButton.setOnClickListener(this);
        }

        if (AppConfig.hasBusinessLogin()) {
            businessLoginButton.setOnClickListener(this);
            personalLoginButton.setOnClickListener(this);
            loginCancel2Button.setOnClickListener(this);
        }
        // Taps on this view feed the hidden test-mode counter in onLogoTapped.
        findViewById(R.id.iv_smart_home_life).setOnClickListener(this);
        // The third-party entries open the social sign-in screen (extra_login_type 1 Facebook, 2 Google).
        thirdPartyLoginContainer.findViewById(R.id.third_login_facebook).setOnClickListener(this);
        thirdPartyLoginContainer.findViewById(R.id.third_login_google).setOnClickListener(this);
    }

    /**
     * 启动背景透明渐变动画
     */
    private void startBackgroundFade() {
        // Same early exit as startScaleAnimation, so the loop never starts in one-image builds.
        if (AppConfig.isProductVariantSix() || AppConfig.isSingleWelcomeBuild()) {
            return;
        }
        // Takes startBgImage from opaque to clear over 1 s and keeps the clear end state until the
        // next animation replaces it.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The old back image moves to the front and the next one loads behind. At index 1
                // the front shows image 2 and the back image 3. At index 2 the front shows image 3
                // and the back wraps to image 1. Restarting the zoom continues the loop.
                welcomeIndex++;
                backgroundImage.setBackground(welcomeDrawables[(welcomeIndex + 1) % 3]);
                startBgImage.setBackground(welcomeDrawables[welcomeIndex % 3]);
                startScaleAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Clears the running zoom so only the fade drives the view. Cancel followed by start plays
        // the fade from its first frame.
        startBgImage.clearAnimation();
        startBgImage.setAnimation(fadeAnimation);
        fadeAnimation.cancel();
        fadeAnimation.start();
    }

    private int tapCount = 0;

    // 连续点击10次后弹出测试模式密码输入框
    public void onLogoTapped() {
        // Taps are counted with no time window, so any tenth tap opens the dialog and resets the
        // count to 0.
        tapCount++;
        if (tapCount >= 10) {
            tapCount = 0;
            EditText inputTxt = new EditText(mContext);
            // When the stored test-mode flag is set, the field is prefilled with the expected
            // password, so OK passes at once.
            boolean isTestMode = AppSettings.getBoolean("key_is_mode_vertify", false);
            String inputContent = isTestMode ? "cydedex123" : "";
            // Only the button callback acts, and the dismiss listener does nothing.
            DialogUtils.showEditDialog(mContext, inputTxt
                    , "请输入密码"
                    , inputContent
                    , R.string.ok
                    , R.string.cancel, false, (dialog, which) -> {
                        checkTestPassword(inputTxt, dialog, which);
                    }, dialog -> {
                    });
        }
    }

    /**
     * TestModeActivity opens only when OK is pressed and the typed text matches the fixed password
     * exactly. A wrong entry shows a toast, and cancel does nothing.
     */
    private void checkTestPassword(EditText inputTxt, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String inputTxtStr = inputTxt.getText().toString();
            if (inputTxtStr.contentEquals("cydedex123")) {
                startActivity(new Intent(StartActivity.this, TestModeActivity.class));
            } else {
                Toast.makeText(StartActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startScaleAnimation() {
        if (AppConfig.isProductVariantSix() || AppConfig.isSingleWelcomeBuild()) {
            return;
        }
        // Zooms startBgImage from 100% to 110% around its centre over 4 s.
        scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(4000);
        startBgImage.clearAnimation();
        startBgImage.setAnimation(scaleAnimation);
        scaleAnimation.cancel();
        scaleAnimation.start();
        // The message arrives after 3 s, so the fade takes over one second before the zoom would
        // end.
        handler.sendEmptyMessageDelayed(0, 3000);
    }


    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the base class's onCreate, so this start-up step precedes everything the
        // base does.
        AppLifecycleHelper.prepareStart();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout must be set before initView looks views up, and initView must run before the
        // listeners and panel code use its fields.
        setContentView(R.layout.login_activity_start);
        // A missing network only shows a toast, and the screen still loads.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtil.showShortToastRes(R.string.tip_network_unavailable);
        }
        initView();
        setClickListeners();
        initAnimationsAndAutoLogin();
    }

    private void initAnimationsAndAutoLogin() {
        // The logged-out flag is set every time this screen is built.
        AppSettings.putBoolean("key_is_log_out", true);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra_show_toast_info")) {
            Toast.makeText(this, intent.getStringExtra("extra_show_toast_info"), Toast.LENGTH_LONG).show();
        }

        // These must be loaded before any switchPanel call, including the two below.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_500);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_500);
        // Social-login entries appear only when the app-level flag is set, and are hidden by
        // default.
        if (CydedexApp.getBooleanValue("key_is_support_third_login", false)) {
            thirdPartyLoginContainer.setVisibility(View.VISIBLE);
        } else {
            thirdPartyLoginContainer.setVisibility(View.GONE);
        }

        String storedEmail = LoginManager2.getLoginEmail();
        String storedPhone = LoginManager2.getPhoneNumber();
        // A stored, valid email wins over a stored phone number. The matching login screen opens
        // at once, and the panels reset to the chooser beneath it. With neither stored, the user
        // picks from the chooser.
        if (!TextUtils.isEmpty(storedEmail) && AppUtils.isValidEmail(storedEmail)) {
            readyGoForResult(EmailLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        } else if (!TextUtils.isEmpty(storedPhone)) {
            readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
            switchPanel(R.id.login_tv_cancel);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from any child screen closes this one, and any other result leaves it open.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While a sub-panel is open, back slides it away and returns to the chooser instead of
        // leaving. The default back handling runs only while the chooser is visible.
        if (loginOrRegisterContainer.getVisibility() != View.VISIBLE) {
            if (registerContainer.getVisibility() == View.VISIBLE) {
                switchPanel(R.id.register_tv_cancel);
            }
            if (loginContainer.getVisibility() == View.VISIBLE) {
                switchPanel(R.id.login_tv_cancel);
            }
            if (AppConfig.hasBusinessLogin() && businessPersonalContainer.getVisibility() == View.VISIBLE) {
                switchPanel(R.id.login_tv_cancel2);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The direct layout opens email login straight away. The listed brand and build
                // variants also skip the options panel, while the rest go through switchPanel to
                // the business/personal chooser or the login options.
                if (AppConfig.isDirectLoginLayout()) {
                    readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                } else {
                    if (AppConfig.isProductVariantSix() || AppConfig.isSingleWelcomeBuild() || AppConfig.isPartnerBrand() || AppConfig.isOemBrand() || AppConfig.isServiceBuild()) {
                        readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                        switchPanel(R.id.login_tv_cancel);
                    } else {
                        switchPanel(v.getId());
                    }
                }
                break;
            case R.id.btn_register:
                Log.e("aaa", "注册===");
                // Both layouts open a registration screen. In the classic one the panels also
                // reset to the chooser behind it.
                if (AppConfig.isDirectLoginLayout()) {
                    readyGoForResult(EmailRegisterActivitySmartz.class, registerRequestCode);
                } else {
                    readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
                    switchPanel(R.id.register_tv_cancel);
                }
                break;
            case R.id.login_tv_cancel:
            case R.id.register_tv_cancel:
                switchPanel(v.getId());
                break;
            case R.id.register_tv_email:
                readyGoForResult(EmailRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            case R.id.register_tv_phone:
                readyGoForResult(PhoneRegisterActivity.class, registerRequestCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            case R.id.login_tv_email:
                readyGoForResult(EmailLoginActivity.class, loginRequestCode);
                switchPanel(R.id.login_tv_cancel);
                break;
            case R.id.login_tv_phone:
                readyGoForResult(PhoneLoginActivity.class, loginRequestCode);
                switchPanel(R.id.login_tv_cancel);
                break;
            case R.id.iv_smart_home_life:
                onLogoTapped();
                break;
            case R.id.login_business:
                readyGoForResult(EmailBusinessLoginActivity.class, loginRequestCode);
                break;
            case R.id.login_personal:
                switchPanel(v.getId());
                break;
            case R.id.login_tv_cancel2:
                switchPanel(v.getId());
                break;
            case R.id.third_login_facebook:
            case R.id.third_login_google:
                Bundle extras = new Bundle();
                // The pressed entry becomes extra_login_type, which ThirdPartyLoginActivity reads
                // to pick the provider.
                extras.putInt("extra_login_type", v.getId() == R.id.third_login_facebook ? 1 : 2);
                readyGoForResult(ThirdPartyLoginActivity.class, loginRequestCode, extras);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels both background animations and drops any queued message, so the fade loop cannot
        // restart after the activity is gone.
        if (scaleAnimation != null) {
            scaleAnimation.cancel();
            scaleAnimation = null;
        }
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the queued message halts the background loop while paused. onResume restarts it
        // with a fresh zoom.
        handler.removeCallbacksAndMessages(null);
        // Status-bar icons turn dark while paused and back to light in onResume.
        mImmersionBar.statusBarDarkFont(true, 0.2f).init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScaleAnimation();
        mImmersionBar.statusBarDarkFont(false, 0.2f).init();
    }

    /**
     * The reference is nulled after dismissing, so a second call does nothing.
     */
    protected void dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
