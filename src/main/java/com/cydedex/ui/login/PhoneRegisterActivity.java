/*
 * Runs the phone-number sign-up screen on top of the shared phone sign-up/login screen, hiding the
 * confirm-password and forgot-password views and enabling buttons as the inputs change. Submitting
 * takes one of two paths, chosen by a boolean resource. The first checks whether the number is
 * taken and, if it is free, opens a second step in StandardActivity hosting
 * RegisterBaseInfoFragment. The second registers directly and navigates as after a login. The
 * send-code response supplies verifyId, which is carried into the second step.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.RegisterAccountData;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;

/**
 * 手机注册Activity
 */
public class PhoneRegisterActivity extends PhoneSignupLoginActivity {

    /**
     * Stays empty until a successful code request stores the server's verify_id, so submitting
     * before any code request forwards the empty string.
     */
    String verifyId = "";

    @Override
    protected boolean isBindEventBusHere() {
        // Returning true subscribes this screen to the event bus, which is what lets
        // onEventComming see messages.
        return true;
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        hideView(confirmPasswordInput);
        hideView(forgetPwdText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_start_register);
    }

    @Override
    protected void readInputs() {
        super.readInputs();
        // Both the phone number and the password must be non-empty before either button can
        // enable; for example, with both filled, no code entered and a countdown running, both
        // buttons stay disabled.
        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password)) {
            verifyCodeButton.setEnabled(!isCountingDown());
            if (!TextUtils.isEmpty(verifyCode)) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        } else {
            verifyCodeButton.setEnabled(false);
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected void onEventComming(EventMessage bean) {
        super.onEventComming(bean);
        // A message whose what equals 321 finishes this screen; other values are only handled by
        // the parent.
        if (bean.what == 321) {
            finish();
        }
    }

    @Override
    protected void onSubmitClick() {
        if (AppUtil.getBoolRes(R.bool.is_use_new_register_page)) {
            submitButton.startLoading();
            // stopLoading runs first on every path; status 0 continues, status 1 reports the
            // number as used, any other status gives a generic failure, and a failed call shows
            // the server's error text.
            LoginManager2.checkPhoneStatus(selectedCountry.mCode, phoneNumber, (rc, status) -> {
                submitButton.stopLoading();
                if (ResultUtils.isSuccess(rc)) {
                    if (status == 0) {
                        // The country region is saved only once the number is known to be free,
                        // just before the next step opens.
                        AppSettings.putString("key_country_id", selectedCountry.mRegion);
                        openRegisterBaseInfo();
                    } else if (1 == status) {
                        showToast(getString(R.string.txt_start_register_the_account_has_been_used));
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                } else {
                    showToast(ResultUtils.getErrorMessage(rc));
                }
            });
        } else {
            submitButton.startLoading();
            // The older path sends the code and password straight to registration and saves the
            // country region only on success.
            LoginManager2.registerWithPhone(selectedCountry.mCode, phoneNumber, verifyCode, password, true, (result, data) -> {
                submitButton.stopLoading();
                if (ResultUtils.isSuccess(result)) {
                    AppSettings.putString("key_country_id", selectedCountry.mRegion);
                    AppUtil.showShortToastRes(R.string.tip_start_account_register_success);
                    navigateAfterLogin();
                } else {
                    showMessage(ResultUtils.getErrorMessage(result));
                }
            });
        }
    }

    /**
     * Copies the current inputs and the stored verifyId into RegisterAccountData; this screen is
     * not finished, so it stays beneath the next step.
     */
    private void openRegisterBaseInfo() {
        RegisterAccountData data = new RegisterAccountData();
        data.login_type = 2;
        data.phone_region = selectedCountry.mCode;
        data.phone_number = this.phoneNumber;
        data.password = this.password;
        data.verify_id = verifyId;
        data.verify_code = this.verifyCode;
        Intent i = new Intent(this, StandardActivity.class);
        i.putExtra("register_account_data", data);
        // The fragment class travels as an extra so StandardActivity knows which page to host.
        i.putExtra("extra_fragment", RegisterBaseInfoFragment.class);
        startActivity(i);
    }

    @Override
    protected void onSendCodeClick() {
        super.onSendCodeClick();
        // After the parent's behaviour runs, this requests a code with 1 as the third argument,
        // while the reset screen passes 2.
        LoginManager2.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNumber, 1, (rc, data) -> {
            if (ResultUtils.isSuccess(rc)) {
                try {
                    // verify_id is read from the top level of the response; if it is absent the
                    // exception is ignored, verifyId keeps its previous value, and the countdown
                    // still starts.
                    verifyId = data.getString("verify_id");
                } catch (Exception e) {
                }
                startCountDown();
            }
        });

    }
}
