/*
 * Runs the email sign-up screen with its own back button. It validates the password pair and an
 * agreement checkbox, sends the email and an encoded password to LoginManager2.loginWithEmail, and
 * on success stores the account data in SmartzState before opening VerifyEmailActivity. Two flags
 * carry the button state. inputWatcher sets inputsValid on each edit, the checkbox listener sets
 * policyAccepted, and updateSubmitButton enables the button only when both are true. After that,
 * both listeners force the button off whenever c_2.do_ returns false for the two passwords. A
 * global layout listener hides the policy row and submit button while the visible window is more
 * than 240 pixels shorter than at start.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.e.c_2;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.RegisterAccountData;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.smartz.SmartzState;
import com.cydedex.ui.smartz.VerifyEmailActivity;

import org.json.JSONObject;

/**
 * 新邮箱注册页面
 */
public class EmailRegisterActivitySmartz extends BaseActivity implements View.OnClickListener {

    protected EditText emailInput;
    protected EditText passwordInput ;
    protected EditText repasswordInput;
    protected TextView privacyText;
    protected LoadingBtn submitButton;
    private CheckBox agreeCheckBox;
    private TextView passwordErrorText;
    private TextView repasswordErrorText;
    /**
     * Only inputWatcher writes inputsValid, and only the checkbox listener writes policyAccepted.
     * Both start false, so the button stays disabled until each has been set.
     */
    private boolean inputsValid,policyAccepted;
    View rootView;
    /**
     * The visible display height, measured once in initViewsAndEvents, is the baseline for the
     * keyboard check.
     */
    private int initialWindowHeight;
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // This call sees inputsValid from the previous edit; the flag is recomputed below.
            updateSubmitButton();
            //-----------------------
            final String passwordText = passwordInput.getText().toString();

            if(!TextUtils.isEmpty(passwordText)){

                if(AppUtils.isValidPassword(passwordText)) {
                    // When hasNoValidChars is true, the error is hidden but inputsValid is set
                    // false. The confirm step below can still set it true, because the label is
                    // hidden.
                    if(AppUtils.hasNoValidChars(passwordText)){
                        inputsValid = false;
                        passwordErrorText.setVisibility(View.GONE);
                        updateSubmitButton();
                    } else {

                        boolean palinTest=AppUtils.containsSpecialChars(passwordText);
                        if(palinTest){
                            if(AppUtils.hasNoValidCharsOrSymbols(passwordText)){
                                inputsValid = true;
                                passwordErrorText.setVisibility(View.GONE);
                            }else{
                                inputsValid = false;
                                passwordErrorText.setVisibility(View.VISIBLE);
                                passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                                // The button is disabled directly and then through
                                // updateSubmitButton, which also sees inputsValid as false.
                                submitButton.setEnabled(false);//密码不符合规范  按钮禁用
                                updateSubmitButton();
                            }
                        }else{
                            //不包含特殊字符就显示错误提示
                            inputsValid = false;
                            passwordErrorText.setVisibility(View.VISIBLE);
                            passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                            submitButton.setEnabled(false);
                            updateSubmitButton();
                        }
                    }
                }else{
                    inputsValid = false;
                    passwordErrorText.setVisibility(View.VISIBLE);
                    passwordErrorText.setText(R.string.txt_start_register_repwd_require);
                    submitButton.setEnabled(false);
                    updateSubmitButton();
                }
            }

            //-----------------------
            final String rePasswordText = repasswordInput.getText().toString();

            // This step overwrites inputsValid. It becomes true when the confirm text matches a
            // password that passes isValidPassword and shows no error above, false when either is
            // empty or the password fails, and stays unchanged on a mismatch.
            if(!TextUtils.isEmpty(rePasswordText) && AppUtils.isValidPassword(passwordText) && passwordErrorText.getVisibility() != View.VISIBLE){
                if(rePasswordText.equals(passwordText)){

                    repasswordErrorText.setVisibility(View.GONE);
                    inputsValid = true;
                    // Called for its side effect: when all three fields are non-blank it refreshes
                    // the button, and with inputsValid now true and the box ticked, that enables
                    // it.
                    checkAllFieldsFilled();

                }else{

                    // The button is not refreshed on a mismatch; only the label changes.
                    repasswordErrorText.setVisibility(View.VISIBLE);

                }
            }else{
                inputsValid = false;
                updateSubmitButton();
            }


            final String password_value = passwordInput.getText().toString();
            final String rePassword_value = repasswordInput.getText().toString();
            if (password_value != null &&rePassword_value != null) {

                // This runs last in each pass. When c_2.do_ returns false for the two passwords,
                // the button is forced off even if both flags are true.
                if(!c_2.do_(password_value, rePassword_value) ) {

                    submitButton.setEnabled(false);
                    return;
                }
            }

        }
    };

    /**
     * Example: valid inputs with the box unticked give inputsValid true and policyAccepted false,
     * so the button is disabled.
     */
    private void updateSubmitButton(){
        if (!inputsValid || !policyAccepted){
            submitButton.setEnabled(false);
        }else{
            submitButton.setEnabled(true);
        }
    }
    private void goToVerify(String verify_id) {

        // Registration data is handed over through the static SmartzState.accountData instead of
        // Intent extras. prepareRegisterData runs before any field is written.
        SmartzState.prepareRegisterData();
        RegisterAccountData registerData = SmartzState.accountData;
        registerData.login_type = 1;
        registerData.email = emailInput.getText().toString().trim();
        SmartzState.accountData.password = passwordInput.getText().toString().trim();
        SmartzState.accountData.verify_id = verify_id;

        startActivity(new Intent(this, VerifyEmailActivity.class));
        // This screen finishes once verification opens, so going back from there does not return
        // to it.
        finish();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // Email input
        emailInput = findViewById(R.id.register_edit_email);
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
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        agreeCheckBox.setOnClickListener(this);

        // The back icon routes through onClick, which finishes the screen.
        findViewById(R.id.mIv_back).setOnClickListener(this);

        privacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Listen for checkbox toggle
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // policyAccepted follows the box state, and the text watcher never sets it.
                if (isChecked) {
                    // Setting the flag before updateSubmitButton lets the same call see the new
                    // checkbox state.
                    policyAccepted = true;
                    updateSubmitButton();
                }else{
                    policyAccepted = false;
                    updateSubmitButton();
                }

                final String password_value = passwordInput.getText().toString();
                final String rePassword_value = repasswordInput.getText().toString();
                if (password_value != null &&rePassword_value != null) {

                    // The same final override as in the watcher: a false c_2.do_ result disables
                    // the button even right after a tick enabled it.
                    if(!c_2.do_(password_value, rePassword_value) ) {

                        submitButton.setEnabled(false);
                        return;
                    }
                }
            }
        });
    }

    /**
     * 预注册结果处理
     * @param status
     */
    private void handleRegisterResult(int status, JSONObject response) {
        Log.e("aaa", "预先注册  " + status + "    " + response.toString());
        // The loading state is stopped before the outcome is handled, on every path.
        submitButton.stopLoading();
        if (ResultUtils.isSuccess(status)) {
            try {
                // getString throws when verify_id is absent, which leads to the catch and the
                // generic failure toast. An empty ID opens nothing.
                String verifyId = response.getString("verify_id");
                if (!TextUtils.isEmpty(verifyId)) {
                    goToVerify(verifyId);
                }
            } catch (Exception er) {
                showToast(getString(R.string.tip_failed));
            }
        } else {
            // Five server codes map to a toast; any other failure status shows no message.
            switch (status) {
                case 100000009: //Email格式不正确
                    showToast(getResources().getString(R.string.txt_activity_regist_email_invalid));
                    break;
                case 100000024: // 该邮箱不存在
                    showToast(getResources().getString(R.string.txt_activity_regist_email_not_exist));
                    break;
                case 100000011://邮箱已经注册
                    showToast(getResources().getString(R.string.txt_activity_regist_email_register));
                    break;
                case 100000010://密码规则错误
                    showToast(getResources().getString(R.string.txt_activity_regist_pwd_rule3));
                    break;
                case 100000034://邮件发送失败，请稍后重试
                     showToast(getResources().getString(R.string.txt_activity_regist_email_send_failed));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Check if a given field is filled.
     */
    private boolean isFieldFilled(EditText fieldText) {
        return !TextUtils.isEmpty(fieldText.getText().toString().trim());
    }

    /**
     * Handle submission logic after validating password confirmation.
     */
    public void onSubmit() {
        if (!passwordInput.getText().toString().contentEquals(repasswordInput.getText().toString())) {
            Toast.makeText(this, R.string.txt_more_modify_pwd_confirm_pwd_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (emailInput.getText() != null) {
            String mailbox = emailInput.getText().toString().trim();
            if (TextUtils.isEmpty(mailbox)) {
                Toast.makeText(this, getResources().getString(R.string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            } else if (!mailbox.contains("@") || mailbox.length() < 5) {
                //邮箱 含＠必须且长度>=5
                Toast.makeText(this, getResources().getString(R.string.txt_activity_regist_email_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        submitButton.startLoading();
        Log.e("aaa", "发送验证码   000a");
        // The trimmed email and the trimmed confirm field, passed through
        // FileNameUtil.encodePassword, are sent. The reply goes to handleRegisterResult.
        LoginManager2.loginWithEmail(emailInput.getText().toString().trim(), FileNameUtil.encodePassword(repasswordInput.getText().toString().trim()), (status, response) -> handleRegisterResult(status, response));
    }

    /**
     * Validate that all required fields are non-empty.
     */
    public boolean checkAllFieldsFilled() {
        // Refreshes the button through the two flags only when all fields are non-blank; the
        // return value reports the same condition.
        if (isFieldFilled(emailInput)
                && isFieldFilled(passwordInput)
                && isFieldFilled(repasswordInput)
                ) {
            updateSubmitButton();
            return true;
        }
        return false;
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
        setContentView(R.layout.login_activity_register_email_smartz);
        bindViews();

        // The decor view's visible frame is measured once, after bindViews, and every later layout
        // pass compares against that height.
        rootView = getWindow().getDecorView();

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        initialWindowHeight = r.height(); // 记录第一次的高度
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int visibleHeight = r.height();
                    // 如果高度差 > 240，认为键盘弹出
                    if (visibleHeight < initialWindowHeight - 240) {
                        // Example: with a starting height of 1800, a visible height below 1560
                        // hides the policy row and submit button, and 1560 or more shows them
                        // again.
                        findViewById(R.id.mRl_policy).setVisibility(View.GONE);
                        findViewById(R.id.register_submit).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mRl_policy).setVisibility(View.VISIBLE);
                        findViewById(R.id.register_submit).setVisibility(View.VISIBLE);
                    }
                }catch (Exception er){
                }
            }
        });
    }

    /**
     * Click listener for view components.
     */
    @Override
    public void onClick(View v) {
        // The checkbox also uses this listener, but it falls to default and does nothing here.
        switch (v.getId()){
            case R.id.mIv_back:
                finish();
                break;
            case R.id.register_submit:
                onSubmit();
                break;
            default:
        }
    }
    /**
     * Handle custom EventBus message.
     */
    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // An event whose what equals 321 finishes the screen after the superclass has handled it.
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
}
