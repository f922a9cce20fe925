/*
 * Handles the email verification step of registration. When the CodeView is completely filled, the
 * code is verified with the stored verify_id; on success the account is marked type 1 and
 * ActivateAccountActivity opens. While the activity is started, a java.util.Timer also tries an
 * email and password login every second; when that works it stops polling, sets type 0 and opens
 * the same activity. A 60-second CountDownTimer shows the remaining seconds on the resend text,
 * and cooldownRunning shares that state with the code field's text watcher. The submit button
 * requests a new code and restarts the countdown.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ResultUtils;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.vertify.CodeView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VerifyEmailActivity extends BaseActivity implements View.OnClickListener {


    private LoadingBtn submitButton;
    private CodeView codeView;
    private TextView emailText;
    private CountDownTimer countDownTimer;
    private InputEditTextView verifyCodeInput;
    private TextView resendText;
    /**
     * True while the 60-second countdown runs; the text watcher reads it so that typing cannot
     * enable submit during the cooldown.
     */
    private boolean cooldownRunning;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_a);
        resendText = findViewById(R.id.bt_resend);
        verifyCodeInput = (InputEditTextView) findViewById(R.id.it_verify_code);
        Typeface typeface = Typeface.SANS_SERIF;
        verifyCodeInput.setTypeface(typeface);
        verifyCodeInput.addTextChangedListener(textWatcher);

        submitButton = (LoadingBtn) findViewById(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        findViewById(R.id.mIv_back).setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.mTvEmail);
        if (SmartzState.accountData.email != null) {
            emailText.setText(SmartzState.accountData.email);
        }
        codeView = (CodeView) findViewById(R.id.mCodeView);
        codeView.setOnAllFilledListener(code ->
                onCodeFilled(code)
        );
        // 60000 ms in total, ticking every 1000 ms. Example: with 42500 ms left the text shows
        // 42s, because integer division drops the remainder.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendText.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                resendText.setText("0s");
                cooldownRunning = false;
                // Submit is enabled when the countdown ends, whether or not the code field has any
                // text.
                submitButton.setEnabled(true);
            }
        };
        // The countdown starts as the screen opens, so the first resend is possible only after 60
        // seconds.
        cooldownRunning = true;
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_submit:
                // The button is disabled and the cooldown flagged before the request is sent, so
                // repeated taps cannot start more requests during the countdown.
                submitButton.setEnabled(false);
                cooldownRunning = true;
                requestVerifyCode();
                // countDownTimer is null once the polling login has succeeded or the activity has
                // been destroyed; start() on an existing timer restarts it from 60 seconds.
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
                break;
            case R.id.mIv_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = verifyCodeInput.getEditText().getText().toString().trim();
            // Any non-blank text enables the button once the cooldown has finished. Clearing the
            // field afterwards does not disable it again.
            if (!TextUtils.isEmpty(code) && !cooldownRunning) {
                submitButton.setEnabled(true);
            }
        }
    };

    /**
     * （自动）验证码已填写完毕，进行验证
     */

    private void onCodeFilled(String code) {
        // Uses the verify_id stored in SmartzState, which handleRegisterResult replaces after each
        // successful resend.
        String verify_id = SmartzState.accountData.verify_id;
        verifyCode(verify_id, code);
    }

    private void verifyCode(String verify_id, String verify_code) {
        // Both values are required; if either is empty, a toast is shown and nothing is sent.
        if (TextUtils.isEmpty(verify_id) || TextUtils.isEmpty(verify_code)) {
            AppUtil.showShortToast("param cannot be empty");
            return;
        }
        // The lambda captures both values, so the success handler stores exactly the id and code
        // that were verified.
        LoginManager2.verifyEmailCode(verify_id, verify_code, (resultCode, json) -> onVerifySuccess(verify_code, verify_id, resultCode, json));
    }

    private void onVerifySuccess(String verify_code, String verify_id, int code_, JSONObject json) {
        Log.e("aaa", "onHttpResult  " + json.toString());
        if (ResultUtils.isSuccess(code_)) {
            SmartzState.accountData.verify_code = verify_code;
            SmartzState.accountData.verify_id = verify_id;
            // Type 1 makes ActivateAccountActivity take its login branch rather than verifying the
            // code a second time.
            SmartzState.accountData.type = 1;
            startActivity(new Intent(VerifyEmailActivity.this, ActivateAccountActivity.class));
            finish();
        } else {
            showToast(ResultUtils.getErrorMessage(code_));
        }
    }

    private void requestVerifyCode() {
        Log.e("aaa", "发送验证码   003");
        // The password goes through FileNameUtil.encodePassword here, while the polling login
        // below sends the stored password unchanged.
        LoginManager2.loginWithEmail(SmartzState.accountData.email, FileNameUtil.encodePassword(SmartzState.accountData.password),
                (code_, json) -> {
                    handleRegisterResult(code_, json);
                });
    }

    private void handleRegisterResult(int code_, JSONObject json) {
        Log.e("aaa", "预先注册  " + json.toString());
        if (ResultUtils.isSuccess(code_)) {
            try {
                // A missing verify_id key throws and shows the failure toast; an empty value keeps
                // the previous id.
                String verify_id = json.getString("verify_id");
                if (!TextUtils.isEmpty(verify_id)) {
                    SmartzState.accountData.verify_id = verify_id;
                }
            } catch (Exception e) {
                showToast(getResources().getString(R.string.tip_failed));
            }
        } else {
            showToast(ResultUtils.getErrorMessage(code_));
        }
    }

    /**
     * Shared by onStart, onStop and the login callback, and each of them cancels and nulls the
     * pair.
     */
    TimerTask pollTask;
    Timer pollTimer;

    @Override
    protected void onStart() {
        super.onStart();
        // tries to log in once a second while the activity is started
        if (pollTimer == null) pollTimer = new Timer();
        if (pollTask == null) {
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    autoLogin();
                }
            };
        }
        // The first run comes after a 1-second delay. run executes on the Timer's own background
        // thread, not on the main thread.
        pollTimer.schedule(pollTask, 1000, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping while hidden ends the polling, and the next onStart begins it again.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    private void autoLogin() {
        // The host configuration is reloaded from the raw resource on every tick, before each
        // login attempt.
        ApiEndpoints.loadHostConfig(JsonUtil.readRawResource(this, R.raw.default_host));
        LoginManager2.loginWithEmailPassword(
                SmartzState.accountData.email,
                SmartzState.accountData.password,
                new LoginManager2.ResponseListener() {
                    @Override
                    public void onResponse(int code, JSONObject json) {
                        Log.e("aaa", "登陆结果   " + json.toString());
                        if (ResultUtils.isSuccess(code)) {
                            // Polling stops only when the login succeeds and login info is
                            // available; on any other outcome the response is logged and the next
                            // tick tries again.
                            if (LoginManager2.getOrLoadLoginInfo() != null) {
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }
                                if (pollTask != null) {
                                    pollTask.cancel();
                                    pollTask = null;
                                }
                                // Nulling countDownTimer here also means later responses cannot
                                // open ActivateAccountActivity a second time. Type 0 makes
                                // ActivateAccountActivity verify the stored id and code.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                    SmartzState.accountData.type = 0;
                                    startActivity(new Intent(VerifyEmailActivity.this, ActivateAccountActivity.class));
                                }
                            }
                        }
                    }
                });
    }
}
