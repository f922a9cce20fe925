/*
 * Collects an email address and a password typed twice, enables the submit button only while the
 * passwords and the agreement checkbox pass their checks, and then asks LoginManager2 for an email
 * verify ID. The shared inputWatcher runs on every edit of the three inputs. It sets the two error
 * labels and calls updateSubmitState several times. updateSubmitState reads the password label's
 * visibility, so calls made after the label changes see the new state, while the first call in
 * each pass sees the previous one. A successful request stores the email, password and ID in a
 * RegisterAccountData and opens VerifyCodeFragment through StandardActivity. An event whose what
 * equals 321 closes the screen.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.e.c_2;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.RegisterAccountData;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.VerifyCodeFragment;

/**
 * Email Registration Screen
 *
 */
public class EmailRegisterActivity extends BaseActivity2 implements View.OnClickListener {

    protected InputEditTextView emailInput;       // Email input field (with validation)
    protected InputEditTextView passwordInput ;   // Password input field (with validation)
    protected InputEditTextView repasswordInput;  // Re-enter password (with validation)

    protected TextView privacyText;    // Privacy policy notice
    protected LoadingBtn submitButton;         // Verification submit button with progress state
    /**
     * Agreement text with two underlined anchors. It replaces privacyText's text only when
     * AppConfig.isAgreementLinkEnabled() is true; otherwise the layout's own text stays.
     */
    String agreementHtml = "By continuing, I agree to ACME's<br><u><a href=\"http://www.vendor.example/index.php?c=wap&id=67\">Terms of Service</a></u> and <u><a href=\"http://www.vendor.example/index.php?c=wap&id=66\">Privacy Notice</a></u>.";

    private CheckBox agreeCheckBox;               // "I agree to term" checkbox
    private TextView passwordErrorText;     // Password rule warning text
    private TextView repasswordErrorText;   // Repeat password error text

    /**
     * Text change listener for input fields.
     * Validates all input values and updates submit button state.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {

            // This call uses the error label as the previous edit left it; the branches below call
            // it again after they change the label.
            updateSubmitState();
            //-----------------------
            final String passwordText = passwordInput.getEditText().getText().toString();

            // An empty password leaves passwordErrorText exactly as it was.
            if(!TextUtils.isEmpty(passwordText)){

                // The checks run in order. Failing isValidPassword shows the require message.
                // Passing it and then hasNoValidChars clears the error. Otherwise the password
                // must contain special characters and pass hasNoValidCharsOrSymbols, or the
                // invalid symbol message shows.
                if(AppUtils.isValidPassword(passwordText)) {

                    if(AppUtils.hasNoValidChars(passwordText)){
                        passwordErrorText.setVisibility(View.GONE);
                        updateSubmitState();
                    } else {

                        // ✅ 否则判断是否包含特殊字符
                        boolean palinTest=AppUtils.containsSpecialChars(passwordText);
                        if(palinTest){
                            if(AppUtils.hasNoValidCharsOrSymbols(passwordText)){
                                // Hiding the label does not refresh the button here; the confirm
                                // step below may do so.
                                passwordErrorText.setVisibility(View.GONE);
                            }else{
                                passwordErrorText.setVisibility(View.VISIBLE);
                                passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                                updateSubmitState();
                            }
                        }else{
                            //不包含特殊字符就显示错误提示
                            passwordErrorText.setVisibility(View.VISIBLE);
                            passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                            updateSubmitState();
                        }
                    }

                }else{
                    passwordErrorText.setVisibility(View.VISIBLE);
                    passwordErrorText.setText(R.string.txt_start_register_repwd_require);
                    updateSubmitState();
                }
            }

            //-----------------------
            final String rePasswordText = repasswordInput.getEditText().getText().toString();

            // The confirm text is only compared with a password that passes isValidPassword. An
            // empty confirm field or an invalid password goes to the else branch, which only
            // recomputes the button.
            if(!TextUtils.isEmpty(rePasswordText) && AppUtils.isValidPassword(passwordText)){
                if(rePasswordText.equals(passwordText)){

                    repasswordErrorText.setVisibility(View.GONE);
                    // This refreshes the button only when email, password and confirm are all
                    // non-blank after trimming. Its return value is not used here.
                    checkAllFieldsFilled();

                }else{

                    // On a mismatch the label shows, and the button keeps the state set by the
                    // earlier calls.
                    repasswordErrorText.setVisibility(View.VISIBLE);

                }
            }else{
                updateSubmitState();
            }


            final String password_value = passwordInput.getEditText().getText().toString();
            final String rePassword_value = repasswordInput.getEditText().getText().toString();
            if (password_value != null &&rePassword_value != null) {

                // This runs last in every pass. Whenever c_2.do_ returns false for the two
                // passwords, it forces the button off and overrides any enable made above.
                if(!c_2.do_(password_value, rePassword_value) ) {

                    submitButton.setEnabled(false);
                    return;
                }
            }

        }
    };

    /**
     * Open VerifyCodeFragment and pass verification info.
     *
     * @param verify_id verification code response ID
     */
    private void goToRegisterFragment(String verify_id) {
        RegisterAccountData register_data = new RegisterAccountData();

        // login_type 1 marks this email flow. The email and password are both trimmed before they
        // are stored.
        register_data.login_type = 1;
        register_data.email = emailInput.getText().toString().trim();
        register_data.password = passwordInput.getText().toString().trim();
        register_data.verify_id = verify_id;

        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("register_account_data", register_data);
        // The verify ID goes both inside register_data and as its own extra, and the fragment
        // class itself is passed as an extra as well.
        intent.putExtra("register_verify_id", verify_id);
        intent.putExtra("extra_fragment", VerifyCodeFragment.class);
        startActivity(intent);
    }

    /**
     * Initialize and bind UI elements and listeners.
     */
    private void bindViews() {
        // Email input
        emailInput = findViewById(R.id.register_edit_email);
        // All three inputs share one inputWatcher, so an edit to any of them revalidates both
        // passwords and the button.
        emailInput.addTextChangedListener(inputWatcher);

        agreeCheckBox = findViewById(R.id.mCheckBox);

        // Password input
        passwordInput = findViewById(R.id.register_edit_password);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(inputWatcher);

        // Confirm password
        repasswordInput = findViewById(R.id.register_edit_repassword);
        repasswordInput.setTypeface(Typeface.SANS_SERIF);
        repasswordInput.addTextChangedListener(inputWatcher);

        // Agree term checkbox
        agreeCheckBox.addTextChangedListener(inputWatcher);

        passwordErrorText =  findViewById(R.id.txt_pwd_wrong);
        repasswordErrorText = findViewById(R.id.txt_repwd_wrong);

        privacyText = findViewById(R.id.tv_privacy_policy);
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Submit button
        submitButton = findViewById(R.id.register_submit);
        // The button starts disabled; updateSubmitState is the only place in this class that
        // enables it.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        agreeCheckBox.setOnClickListener(this);

        // When the flag is on, the HTML is parsed on the UI thread and set as the text.
        // LinkMovementMethod makes its anchors respond to taps.
        if (AppConfig.isAgreementLinkEnabled()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    privacyText.setText(Html.fromHtml(agreementHtml));
                    privacyText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        }else{
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        }



        // Listen for checkbox toggle
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches recompute the button. When the box is ticked, checkAllFieldsFilled
                // runs first and may refresh the button once more.
                if (isChecked && checkAllFieldsFilled()) {
                    updateSubmitState();
                }else{
                    updateSubmitState();
                }

                final String password_value = passwordInput.getEditText().getText().toString();
                final String rePassword_value = repasswordInput.getEditText().getText().toString();
                if (password_value != null &&rePassword_value != null) {

                    // The same final override as in the watcher: when c_2.do_ returns false for
                    // the passwords, the button goes off no matter what the checkbox did.
                    if(!c_2.do_(password_value, rePassword_value) ) {

                        submitButton.setEnabled(false);
                        return;
                    }
                }
            }
            });
    }

    /**
     * Update the submit button state based on input validity and checkbox.
     */
    private void updateSubmitState() {

        final String password_value = passwordInput.getEditText().getText().toString();
        final String rePassword_value = repasswordInput.getEditText().getText().toString();
        // The button is enabled only when four things hold: c_2.do_ is true for the two
        // passwords, c_2.if_ is false for them joined together, the box is ticked, and no password
        // error is shown. The email text is not consulted.
        boolean isSpaceChar=c_2.if_(password_value+rePassword_value);
        // Example: with the box ticked and the password label hidden, the outcome depends only on
        // the two c_2 results. Unticking the box disables the button whatever they return.
        if (     c_2.do_(password_value, rePassword_value)    && !isSpaceChar && agreeCheckBox.isChecked() && passwordErrorText.getVisibility() != View.VISIBLE){
            submitButton.setEnabled(true);
        }else{
            submitButton.setEnabled(false);
        }
    }

    /**
     * Check if a given field is filled.
     */
    private boolean isFieldFilled(EditText fieldText) {
        // The text is trimmed first, so a field holding only spaces counts as empty.
        return !TextUtils.isEmpty(fieldText.getText().toString().trim());
    }

    /**
     * Click listener for view components.
     */
    @Override
    public void onClick(View v) {
        // Other views that use this listener, such as the checkbox, are ignored here.
        if (v.getId() == R.id.register_submit) {
            onSubmit();
        }
    }

    /**
     * Handle submission logic after validating password confirmation.
     */
    public void onSubmit() {
        // contentEquals compares the raw, untrimmed texts. A mismatch shows a toast and sends no
        // request.
        if (!passwordInput.getText().toString().contentEquals(repasswordInput.getText().toString())) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading state is cleared at the top of the callback, so it stops on both success and
        // failure.
        submitButton.startLoading();
        LoginManager2.requestEmailVerifyId(emailInput.getEditText().getText().toString().trim(), new LoginManager2.VerifyIdListener() {
            @Override
            public void onVerifyId(int resultCode, String verifyId) {
                submitButton.stopLoading();
                if (ResultUtils.isSuccess(resultCode)) {
                    // A success that carries an empty verifyId does nothing further, and the
                    // screen stays as it is.
                    if (!TextUtils.isEmpty(verifyId)) {
                        goToRegisterFragment(verifyId);
                    }
                } else {
                    showToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    /**
     * Set transition animation mode.
     */
    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    /**
     * Initialize the activity layout and components.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_register_email);
        setTitle(R.string.title_start_register);
        bindViews();
    }

    /**
     * Handle custom EventBus message.
     */
    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Only an event whose what equals 321 finishes this screen; every event is passed to the
        // superclass first.
        if (event.what == 321) {
            finish();
        }
    }

    /**
     * Enable EventBus for this screen.
     */
    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * Validate that all required fields are non-empty.
     */
    public boolean checkAllFieldsFilled() {
        // Returns true and refreshes the button only when all three fields are non-blank. The
        // checkbox is not consulted here.
        if (isFieldFilled(emailInput.getEditText())
                && isFieldFilled(passwordInput.getEditText())
                && isFieldFilled(repasswordInput.getEditText())
                ) {
            updateSubmitState();
            return true;
        }
        return false;
    }
}
