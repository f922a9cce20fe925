/*
 * Turns the PhoneSignupLoginActivity form into a phone and password login. bindViews hides the
 * verification code, protocol text and password input, leaving the confirm password input as the
 * password field. readInputs and updateLoginButtonState enable submit only when phoneNumber and
 * confirmPassword are non-empty, and the keyboard's Done action can submit as well. onSubmitClick
 * calls LoginManager2.loginWithPhonePassword. If the call succeeds but no login info can be
 * loaded, it retries up to two more times. A status accepted by ResultUtils.isCode1003 clears
 * stored login info and asks whether to log in again.
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONObject;

public class PhoneLoginActivity extends PhoneSignupLoginActivity implements TextView.OnEditorActionListener {

    /**
     * This counter is shared across every onSubmitClick and decremented after each comparison, so
     * a value of 2 allows two retries. This class never resets it.
     */
    private int retryCount = 2;

    private void showForceOfflineDialog() {
        // Login info is cleared before the dialog shows. The positive button calls onSubmitClick
        // again; any other button finishes the screen.
        LoginManager2.clearLoginInfo(this);
        DialogUtils.showResDialogNoTitle(
                PhoneLoginActivity.this,
                R.string.title_dlg_force_offline,
                R.string.cancel,
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            //login again.
                            onSubmitClick();
                        } else {
                            finish();
                        }
                    }
                }
        );
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // The parent's code, protocol and password views are hidden, so confirmPasswordInput
        // becomes the only password entry.
        hideView(verifyCodeLayout);
        hideView(protocolText);

        hideView(passwordInput);

        emailLoginText.setVisibility(View.VISIBLE);

        // The Done action on this field reaches onEditorAction below.
        confirmPasswordInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPasswordInput.setOnEditorActionListener(this);

        submitButton.setText(R.string.title_start_login);
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void readInputs() {
        super.readInputs();

        // Runs after the parent's readInputs. For example, a phone number with an empty password
        // keeps submit disabled.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(confirmPassword)) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager2.clearSessionCallbacks();
        setTitle(R.string.title_start_login);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden first. Submit follows only if updateLoginButtonState finds
            // both inputs filled, and only then is the action consumed.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                        0);
            }
            if (updateLoginButtonState()) {
                onSubmitClick();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setupViewStates() {
        super.setupViewStates();
    }

    @Override
    protected void onSubmitClick() {
        submitButton.startLoading();

        LoginManager2.loginWithPhonePassword(
                selectedCountry.mCode,
                phoneNumber,
                confirmPassword,
                new LoginManager2.ResponseListener() {
                    @Override
                    public void onResponse(int status, JSONObject content) {
                        if (ResultUtils.isSuccess(status)) {
                            // A success status alone is not enough: login info must also load,
                            // otherwise the request is sent again while retries remain.
                            if (LoginManager2.getOrLoadLoginInfo() != null) {
                                submitButton.stopLoading();
                                navigateAfterLogin();
                            } else {
                                // Example: starting at 2, the checks see 2 and then 1, which gives
                                // two retries, and the third failure shows the generic error for
                                // -1.
                                if (retryCount-- > 0) {
                                    onSubmitClick();
                                } else {
                                    submitButton.stopLoading();
                                    String errMsg = ResultUtils.getErrorMessage(-1);
                                    showToast(errMsg);
                                }
                            }
                        } else if (ResultUtils.isCode1003(status)) {
                            // Loading stays on while the dialog is open; its positive button
                            // restarts the login.
                            submitButton.startLoading();
                            showForceOfflineDialog();
                        } else {
                            submitButton.stopLoading();
                            String errMsg = ResultUtils.getErrorMessage(status);
                            showMessage(errMsg);
                        }
                    }
                }
        );
    }

    protected boolean updateLoginButtonState() {
        // Calls the parent's readInputs directly, skipping this class's override, then applies the
        // same non-empty rule and returns the result.
        super.readInputs();

        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(confirmPassword)) {
            submitButton.setEnabled(false);
            return false;
        } else {
            submitButton.setEnabled(true);
            return true;
        }
    }

}
