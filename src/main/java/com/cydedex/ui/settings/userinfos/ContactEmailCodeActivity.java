/*
 * Two steps set the contact email. sendCode checks the typed address, asks for a code and, on
 * success, keeps the returned verifyId together with the address the code went to, starts a
 * 60-second resend countdown and re-checks submit. submitCode sends that id with the typed code;
 * on success codeEmail, not whatever the field holds now, is written into the login info and
 * persisted, event 421 is posted and the page closes. Submit is enabled only while a verifyId
 * exists and the code field is not blank.
 */
package com.cydedex.ui.settings.userinfos;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.LoginInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * Sets the contact email: a code is sent to the address typed, and the code typed back confirms
 * it. On success the address is kept in the login info and event 421 has the contact email page
 * reload.
 */
public class ContactEmailCodeActivity extends BaseActivity implements View.OnClickListener {

    private InputEditTextView emailInput;
    private InputEditTextView codeInput;
    private TextView sendCodeView;
    private LoadingBtn submitButton;
    /**
     * Started only after a successful send and cancelled in onDestroy, so onTick never touches the
     * views of a closed page.
     */
    private CountDownTimer resendTimer;
    /** From the send-code reply; the code is checked against it. */
    private String verifyId;
    /** The address the code went to. */
    private String codeEmail;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contact_email_code);
        setTitle(R.string.contactemail);
        emailInput = (InputEditTextView) findViewById(R.id.iet_email);
        codeInput = (InputEditTextView) findViewById(R.id.iet_code);
        sendCodeView = (TextView) findViewById(R.id.tv_sendcode);
        submitButton = (LoadingBtn) findViewById(R.id.lb_submit);
        sendCodeView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // No verifyId exists yet, so there is nothing to check a code against.
        submitButton.setEnabled(false);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked on every edit of the code field; the trim means spaces alone keep
                // submit off.
                updateSubmitState();
            }
        });
        // Prefilled with the current contact email; sending still needs a valid address.
        emailInput.setText(LoginManager2.getContactEmail());

        // Sending again waits 60 s, counted down on the send view.
        resendTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder: 42,300 ms left shows the resend label
                // followed by "(42s)".
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                sendCodeView.setText(R.string.txt_edit_verification_resend);
                sendCodeView.setEnabled(true);
            }
        };
    }

    private void updateSubmitState() {
        // Both are needed: a code typed before any successful send leaves submit off.
        submitButton.setEnabled(!TextUtils.isEmpty(verifyId)
                && !TextUtils.isEmpty(codeInput.getText().toString().trim()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sendcode:
                sendCode();
                break;
            case R.id.lb_submit:
                submitCode();
                break;
        }
    }

    private void sendCode() {
        final String email = emailInput.getText().toString().trim();
        if (!AppUtils.isValidEmail(email)) {
            showToast(R.string.txt_start_account_error_email_addr);
            return;
        }
        // Disabled while the request runs so a second tap can't send twice; it comes back on
        // failure or in the timer's onFinish.
        sendCodeView.setEnabled(false);
        LoginManager2.requestContactEmailVerify(email, new LoginManager2.VerifyIdListener() {
            @Override
            public void onVerifyId(int result, String id) {
                if (ResultUtils.isSuccess(result) && !TextUtils.isEmpty(id)) {
                    verifyId = id;
                    // Kept apart from the field, so editing the address after sending doesn't
                    // change what is saved on success.
                    codeEmail = email;
                    resendTimer.start();
                    updateSubmitState();
                } else {
                    sendCodeView.setEnabled(true);
                    showToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private void submitCode() {
        String code = codeInput.getText().toString().trim();
        submitButton.startLoading();
        LoginManager2.verifyCode(verifyId, code, new LoginManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                // Loading stops first, whichever way the result goes.
                submitButton.stopLoading();
                if (ResultUtils.isSuccess(result)) {
                    LoginInfo info = LoginManager2.getLoginInfo();
                    if (info != null) {
                        // Updated in memory with contact_status 1 and then persisted; with no
                        // login info, only the event, the toast and finish happen.
                        info.contact_email = codeEmail;
                        info.contact_status = 1;
                        LoginManager2.persistLoginInfo(null);
                    }
                    // Has the contact email page reload.
                    EventBus.post(new EventMessage(421));
                    showToast(R.string.tip_operation_success);
                    finish();
                } else {
                    showToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer may still be counting; without the cancel, onTick would go on setting text on
        // this page's view.
        resendTimer.cancel();
    }
}
