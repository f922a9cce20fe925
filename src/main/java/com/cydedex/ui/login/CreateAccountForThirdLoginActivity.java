/*
 * Lets a user who signed in through a third-party provider attach an email and password to that
 * account. bindViews hooks one TextWatcher to both fields, so updateSubmitState enables the submit
 * button only while both trimmed fields hold text. On click, submitRegistration checks the email
 * and password format locally, then calls LoginManager2.changeEmail while the button shows
 * loading. Success sets RESULT_OK and hands off to MainActivity; failure shows the message
 * ResultUtils maps from the code. initViewsAndEvents must set the layout before bindViews looks up
 * the views.
 */
package com.cydedex.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;

/**
 * 创建用于第三方登录的帐号
 */
public class CreateAccountForThirdLoginActivity extends BaseActivity2 implements View.OnClickListener {

    private Toolbar toolbar;
    protected InputEditTextView emailEdit;
    protected InputEditTextView passwordEdit;
    protected LoadingBtn submitBtn;
    protected TextView privacyPolicyText;
    /**
     * Hold the trimmed values read by submitRegistration. email is stored before it is validated;
     * password is stored only once the email has passed.
     */
    private String email;
    private String password;

    /**
     * Shared by both fields. Only afterTextChanged acts, re-evaluating the submit button after
     * each edit to either field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    };

    /**
     * Whitespace-only input counts as empty: "  " trims to "" and returns false.
     */
    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * RESULT_OK is set before leaving, so a caller that started this screen for a result sees
     * success.
     */
    private void goToMain() {
        setResult(RESULT_OK);
        readyGoThenKill(MainActivity.class);
    }

    private void bindViews() {
        emailEdit = (InputEditTextView) findViewById(R.id.register_edit_email);
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit = (InputEditTextView) findViewById(R.id.register_edit_password);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.addTextChangedListener(textWatcher);
        privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        submitBtn = (LoadingBtn) findViewById(R.id.register_submit);
        // Starts disabled because the watcher fires only on edits. Without this, untouched empty
        // fields would leave the button in its layout state.
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, so a bad email is reported even when the
     * password is also bad. Both values are trimmed, so surrounding spaces in a password are
     * dropped before the format check and before sending.
     */
    private void submitRegistration() {
        email = emailEdit.getText().toString().trim();
        if (!AppUtils.isValidEmail(email)) {
            showToast(getString(R.string.txt_start_account_error_email_addr));
            return;
        }
        password = passwordEdit.getText().toString().trim();
        if (!AppUtils.isValidPasswordFormat(password)) {
            showToast(getString(R.string.txt_account_error_psd));
            return;
        }
        // The button stays in its loading state until the callback runs. stopLoading is called
        // before branching, so both outcomes restore it.
        submitBtn.startLoading();
        LoginManager2.changeEmail(email, password, new LoginManager2.ResultCallback() {
            @Override
            public void onResult(int retCode) {
                submitBtn.stopLoading();
                if (ResultUtils.isSuccess(retCode)) {
                    goToMain();
                } else {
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
        setContentView(R.layout.activity_create_account_for_third_party_login);
        setTitle(R.string.txt_create_account);
        bindViews();
    }

    @Override
    public void onClick(View v) {
        // Only the submit button registers this listener; any other id falls through with no
        // effect.
        switch (v.getId()) {
            case R.id.register_submit:
                submitRegistration();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's navigation icon calls finish directly in bindViews. This handles the
            // action-bar home item by going through onBackPressed instead.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the same boolean it applies to the button, so a caller can refresh the button and
     * test the form in one call.
     */
    public boolean updateSubmitState() {
        if (isNotEmpty(emailEdit.getEditText()) && isNotEmpty(passwordEdit.getEditText())) {
            submitBtn.setEnabled(true);
            return true;
        } else {
            submitBtn.setEnabled(false);
            return false;
        }
    }
}
