/*
 * Reuses the registration screen for password reset: input checks and button enabling are
 * inherited, while the country prefix is shown, the protocol text is hidden and the password hint
 * asks for a new password. Sending a code and submitting are overridden without calling the
 * parent, so the reset code's verify_id is kept in resetVerifyId and the inherited verifyId goes
 * unused. Submitting validates the password locally, then calls resetPassword and closes on
 * success.
 */
package com.cydedex.ui.login;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.PermissionUtil;

/**
 * 根据手机号重置密码Activity
 */
public class PhoneResetPwdActivity extends PhoneRegisterActivity {

    private String resetVerifyId = "";

    @Override
    protected void bindViews() {
        super.bindViews();
        // The prefix is built from the selected country's code, so code 86 shows "+86 ".
        phoneInput.setPreString("+" + selectedCountry.mCode + " ");
        countryInput.setText(selectedCountry.mCountry);
        countryInput.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
        hideView(protocolText);
        passwordInput.setHint(R.string.txt_editpwd_hint_new_pwd);
        // Requests the permission numbered 8, with request code 0, only when it is not already
        // granted.
        if (!PermissionUtil.hasPermission(this, 8)) {
            PermissionUtil.requestPermission(this, 8, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_start_forgetpwd);
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this screen, replacing the parent's back handling.
        closeActivity();
    }

    /**
     * 关闭当前页面
     */
    private void closeActivity() {
        finish();
    }

    @Override
    protected void onSendCodeClick() {
        // Passes 2 as the third argument where registration passes 1.
        LoginManager2.requestPhoneVerifyCode("" + selectedCountry.mCode, phoneNumber, 2, (rc, data) -> {

            if (ResultUtils.isSuccess(rc)) {
                // The countdown starts before parsing, so if data.verify_id cannot be read,
                // resetVerifyId keeps its previous value.
                startCountDown();
                try {
                    data = data.getJSONObject("data");
                    resetVerifyId = data.getString("verify_id");
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onSubmitClick() {
        // The raw field text is validated before any loading or network call; an invalid password
        // only shows a toast.
        if (!AppUtils.isValidPassword(passwordInput.getEditText().getText().toString())) {
            AppUtil.showShortToastRes(R.string.txt_account_error_psd);
            return;
        }
        submitButton.startLoading();
        LoginManager2.resetPassword(resetVerifyId, selectedCountry.mCode, phoneNumber, verifyCode, password, rc -> {
            submitButton.stopLoading();
            if (ResultUtils.isSuccess(rc)) {
                AppUtil.showShortToastRes(R.string.tip_start_reset_pwd_success);
                closeActivity();
            } else {
                showMessage(ResultUtils.getErrorMessage(rc));
            }
        });
    }
}
