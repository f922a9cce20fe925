/*
 * Signs a user in with email and password, then routes to the next screen based on brand and guide
 * settings. The shared TextWatcher calls checkInputs on each edit, so the login button is enabled
 * only while both trimmed fields hold text. The Done key runs the same check and logs in directly.
 * doLogin reloads host endpoints from a bundled raw resource, then calls
 * LoginManager2.loginWithEmailPassword. Success also requires that the stored login info loads; if
 * it does not, the whole login is retried while retryCount allows. A result that
 * ResultUtils.isCode1003 accepts clears the saved login and offers to log in again or leave.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.UserInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;
import com.cydedex.ui.smartz.SmartzHomeActivity;

import org.json.JSONObject;

/**
 * 邮箱登录
 */
public class EmailLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private TextView phoneLoginText;
    private InputEditTextView passwordEdit;
    private InputEditTextView emailEdit;
    private TextView forgotPwdText;
    private LoadingBtn loginBtn;
    /**
     * Counts retries, not taps. Its start value of 2 allows two retries, so at most three login
     * calls before an error toast. Nothing in this class resets it, so a later tap starts with
     * whatever retries are left.
     */
    private int retryCount = 2;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            checkInputs();
        }
    };

    /**
     * Stored login info is cleared before the dialog appears, so it is gone whichever button is
     * chosen. The positive button reruns doLogin with the fields' current text; any other button
     * closes the screen.
     */
    private void showForceOfflineDialog() {
        LoginManager2.clearLoginInfo(this);
        DialogUtils.showResDialogNoTitle(this, R.string.title_dlg_force_offline, R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doLogin();
                } else {
                    finish();
                }
            }
        });
    }


    /**
     * A field holding only spaces is treated as empty.
     */
    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * Both fields are read untrimmed; checkInputs trims only for its emptiness test.
     */
    protected void doLogin() {
        final String account = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        loginBtn.startLoading();

        //初始化服务地址map
        JSONObject record = JsonUtil.readRawResource(this, R.raw.default_host);

        Log.e("bbb", "initHostMaps 0");
        ApiEndpoints.loadHostConfig(record);

        LoginManager2.loginWithEmailPassword(account, password, new LoginManager2.ResponseListener() {

            @Override
            public void onResponse(int retCode, JSONObject body) {
                if (ResultUtils.isSuccess(retCode)) {// 先判断登录是否已成功
                    if (LoginManager2.getOrLoadLoginInfo() != null) { // 再判断登录信息是否获取成功
                        // Resets the saved profile to an empty string and records the typed
                        // account under key_user_account.
                        PreferenceHelper2.putString("key_user_profile", "");
                        PreferenceHelper2.putString("key_user_account", account);
                        boolean showAppGuide = AppConfig.shouldShowAppGuide();
                        // Smartz brand path: set this username's first-run flag to false, open
                        // either the intro guide or SmartzHomeActivity, then start a cloud status
                        // fetch with no callback. Other brands open the guide only when it is
                        // enabled and the app is not product variant six; otherwise they open
                        // MainActivity.
                        if (AppConfig.isSmartzBrand()) {
                            UserInfo user = LoginManager2.getOrLoadLoginInfo().user;
                            if (user != null) {
                                if (!TextUtils.isEmpty(user.username)) {
                                    String username = user.username;
                                    // The key is the prefix plus the username; for user "u1" it is
                                    // "key_user_fristu1".
                                    PreferenceHelper2.getInstance().putBoolean("key_user_frist" + username, false);
                                }
                            }
                            if (showAppGuide) {
                                startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(EmailLoginActivity.this, SmartzHomeActivity.class));
                            }
                            LoginManager2.fetchCloudStatus(null);
                        } else {
                            if (showAppGuide && !AppConfig.isProductVariantSix()) {
                                startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                            } else {
                                startActivity(new Intent(EmailLoginActivity.this, MainActivity.class));
                            }
                        }
                        // Runs after whichever screen was started, so Back does not return to
                        // login.
                        finish();
                    } else {
                        // 登录信息未取到时重试
                        if (retryCount-- > 0) {
                            // retryCount-- compares before it decrements: the values 2 and 1 each
                            // retry, while 0 gives up and leaves it at -1. Each retry reruns the
                            // whole login with the button still loading.
                            doLogin();
                        } else {
                            loginBtn.stopLoading();
                            showToast(ResultUtils.getErrorMessage(-1));
                        }
                    }

                } else if (ResultUtils.isCode1003(retCode)) {
                    // Every failure path stops loading first, so the button can be tapped again.
                    loginBtn.stopLoading();
                    showForceOfflineDialog();
                } else {
                    loginBtn.stopLoading();
                    showToast(ResultUtils.getErrorMessage(retCode));
                }
            }
        });
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        LoginManager2.clearSessionCallbacks();
        setContentView(R.layout.login_activity_email);
        setTitle(R.string.title_start_login);
        emailEdit = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordEdit = (InputEditTextView) findViewById(R.id.login_edit_password);
        emailEdit.setText(LoginManager2.getSavedAccount());
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        forgotPwdText = (TextView) findViewById(R.id.login_text_forgetpwd);
        loginBtn = (LoadingBtn) findViewById(R.id.login_btn_submit);
        phoneLoginText = (TextView) findViewById(R.id.login_with_phone);
        passwordEdit.setOnEditorActionListener(this);
        forgotPwdText.setOnClickListener(this);
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        // The email prefill above ran before the watcher was attached, so it never called
        // checkInputs. The button therefore starts disabled until the next edit.
        loginBtn.setEnabled(false);
        loginBtn.setOnClickListener(this);
        phoneLoginText.setOnClickListener(this);
        // Focuses the inner EditText and forces the keyboard visible, so the email can be typed at
        // once.
        EditText editText = emailEdit.getEditText();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Phone login is hidden for product variant six and for any email-only brand, edition or
        // variant. Otherwise the link switches to PhoneLoginActivity.
        if (AppConfig.isProductVariantSix() || AppConfig.isEmailOnlyBrand()
                || AppConfig.isEmailOnlyEdition() || AppConfig.isEmailOnlyVariant()) {
            phoneLoginText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_text_forgetpwd:
                Intent intent = new Intent(this, ForgotPwdEnterEmailActivity.class);
                // The trimmed email is passed as currentEmail only when it is non-blank, so an
                // empty field adds no extra.
                if (!TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
                    intent.putExtra("currentEmail", emailEdit.getText().toString().trim());
                }
                startActivity(intent);
                break;
            case R.id.login_btn_submit:
                doLogin();
                break;
            case R.id.login_with_phone:
                readyGoThenKill(PhoneLoginActivity.class);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //隐藏输入法键盘
            InputMethodManager inputMgr = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr.isActive()) {
                inputMgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            // Done submits only when checkInputs passes, and returning true then consumes the
            // action. A blank field returns false and leaves default handling in place.
            if (checkInputs()) {
                doLogin();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same boolean it applies to the login button, which is how onEditorAction decides
     * whether to submit.
     */
    public boolean checkInputs() {
        if (isNotEmpty(emailEdit.getEditText()) && isNotEmpty(passwordEdit.getEditText())) {
            loginBtn.setEnabled(true);
            return true;
        } else {
            loginBtn.setEnabled(false);
            return false;
        }
    }
}
