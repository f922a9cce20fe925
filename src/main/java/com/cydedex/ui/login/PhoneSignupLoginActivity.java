/*
 * Runs the phone-number sign-up and login screen. initViewsAndEvents first picks a country, then
 * binds views, sets their starting states and wires listeners, in that order. Each edit in the
 * four text fields copies their trimmed values into the phoneNumber, password, confirmPassword and
 * verifyCode fields through readInputs; onSendCodeClick and onSubmitClick are empty hooks here.
 * The country picker is started with request code 2, and its choice is saved under
 * "key_country_id", which loadDefaultCountry reads on the next launch. startCountDown drives the
 * send-code button label through one shared CountdownTimer until second 60 resets it.
 */
package com.cydedex.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneSignupLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so a SIM country code written here by loadDefaultCountry stays for later instances
     * in the same process; "US" is used only when no SIM code was ever found.
     */
    protected static String defaultRegion = "US";

    // 选择国家代码
    protected InputEditTextView countryInput;
    // 手机号输入框
    protected PhoneNumEditText   phoneInput;
    // 密码输入框
    protected InputEditTextView  passwordInput;
    // 确认密码输入框
    protected InputEditTextView  confirmPasswordInput;
    // 忘记密码
    protected TextView           forgetPwdText;
    // 验证码输入框
    protected ViewGroup verifyCodeLayout;
    protected InputEditTextView  verifyCodeInput;
    // 发送验证码
    protected TextView           verifyCodeButton;
    // 登录注册按钮
    protected LoadingBtn         submitButton;
    // 协议html
    protected TextView          protocolText;
    // 登录方式
    protected TextView emailLoginText;
    // scrollview
    protected ScrollView scrollView;

    // input fields
    protected CountryCodeItem selectedCountry;
    /**
     * Null until the first text change runs readInputs, which is why startWithPhoneNum swaps a
     * null phone number for "".
     */
    protected String          phoneNumber;
    protected String          password;
    protected String          confirmPassword;
    protected String          verifyCode;

    /**
     * Created lazily by startCountDown, so resetVerifyButton and isCountingDown must handle null.
     */
    private CountdownTimer timer;

    /**
     * Treats second as elapsed seconds and shows the remainder: at 15 the button reads "45"; at 60
     * or later resetVerifyButton restores the normal label.
     */
    private CountdownTimer.TimerCallback timerListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int second) {
            if (60 <= second) {
                resetVerifyButton();
            } else {
                verifyCodeButton.setText("" + (60 - second));
            }
        }
    };

    protected boolean isCountingDown() {
        // True only when a timer exists and still holds timerListener.
        return timer != null && timer.hasCallback(timerListener);
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
        return;
    }

    public void loadDefaultCountry() {
        // A non-empty SIM country code replaces defaultRegion; an empty one leaves the previous
        // value.
        if (!TextUtils.isEmpty(AppUtils.getSimCountryCode(this))) {
            defaultRegion = AppUtils.getSimCountryCode(this);
        }
        // A country saved from the picker outranks the SIM or default region.
        String regionId = AppSettings.getString("key_country_id", defaultRegion);

        // findCountryByRegion falls back to a US item when no entry matches, and bindViews reads
        // selectedCountry.mCode right after.
        selectedCountry = findCountryByRegion(regionId);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_phone_signup_login);
        // Must run before bindViews, which builds the phone prefix from selectedCountry.
        loadDefaultCountry();
        bindViews();
        setupViewStates();
        bindListeners();
    }

    /**
     * Does nothing here; onClick calls it for btn_verify_code.
     */
    protected void onSendCodeClick() {
    }

    /**
     * Does nothing here; onClick calls it for btn_submit.
     */
    protected void onSubmitClick() {
    }

    protected void startCountDown() {
        if (null == timer) {
            timer = new CountdownTimer();
        }

        // A countdown already running for this listener is cancelled first, so a new request
        // starts the count again from the beginning.
        if (timer.hasCallback(timerListener)) {
            timer.cancel(timerListener);
        }

        // Only resetVerifyButton enables the button again, at second 60 or on destroy.
        verifyCodeButton.setEnabled(false);
        timer.start(timerListener, 1000L);

    }

    private void startWithPhoneNum(Intent intent) {
        // The sub page gets the phone number typed so far; onActivityResult here acts only on
        // request code 2, so the result of request code 1 is ignored.
        String phone = phoneNumber;
        if (phone == null) phone = "";
        intent.putExtra("cur_phone_num", phone);
        // request code 1: phone based sub page
        startActivityForResult(intent, 1);
    }

    /**
     * All four values are trimmed, so input made only of spaces becomes an empty string.
     */
    protected void readInputs() {
        phoneNumber = phoneInput.getNonSeparatorText().trim();
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();
        verifyCode = verifyCodeInput.getText().toString().trim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 2: country code picker
        if (2 == requestCode) {
            // A cancelled picker, or a result without the extra, leaves the current country
            // unchanged.
            if (Activity.RESULT_OK == resultCode && data.hasExtra("result_country_code_item")) {
                selectedCountry = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
                // Saved so loadDefaultCountry picks the same country on the next launch.
                AppSettings.getInstance().putString("key_country_id", selectedCountry.mRegion);
                // The prefix follows the country's dialing code, for example code "1" gives "+1 ".
                phoneInput.setPreString("+" + selectedCountry.mCode + " ");
                countryInput.setText(selectedCountry.mCountry);
                countryInput.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iet_country: {
                openCountryCodeList();
            }
            break;
            case R.id.btn_verify_code: {
                onSendCodeClick();
            }
            break;
            case R.id.btn_submit: {
                onSubmitClick();
            }
            break;
            case R.id.login_with_email:
                readyGoThenKill(EmailLoginActivity.class);
                break;
            case R.id.tv_forgetpwd:
                openPhoneResetPwd();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared timer and restores the button when the screen goes away.
        resetVerifyButton();
    }

    protected void bindViews() {
        // mImmersionBar comes from the base class and may be null here.
        if (null != mImmersionBar) {
            mImmersionBar.statusBarDarkFont(true).init();
        }

        countryInput = (InputEditTextView) findViewById(R.id.iet_country);
        phoneInput = (PhoneNumEditText) findViewById(R.id.ce_phone_num);
        passwordInput = (InputEditTextView) findViewById(R.id.pe_pwd);
        confirmPasswordInput = (InputEditTextView) findViewById(R.id.ce_pwd);
        forgetPwdText = (TextView) findViewById(R.id.tv_forgetpwd);
        verifyCodeLayout = (ViewGroup) findViewById(R.id.ll_verify_code);
        verifyCodeInput = (InputEditTextView) findViewById(R.id.ce_verify_code);
        verifyCodeButton = (TextView) findViewById(R.id.btn_verify_code);
        submitButton = (LoadingBtn) findViewById(R.id.btn_submit);
        protocolText = (TextView) findViewById(R.id.tv_protocol);
        emailLoginText = (TextView) findViewById(R.id.login_with_email);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Shows the country chosen by loadDefaultCountry; onActivityResult repeats these three
        // steps after a new pick.
        phoneInput.setPreString("+" + selectedCountry.mCode + " ");
        countryInput.setText(selectedCountry.mCountry);
        countryInput.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
    }

    public void bindListeners() {
        countryInput.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        emailLoginText.setOnClickListener(this);

        phoneInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
        verifyCodeInput.addTextChangedListener(textWatcher);

        // The inner EditText gets its own listener so a tap on it also opens the picker.
        countryInput.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryCodeList();
            }
        });
    }

    protected void setupViewStates() {
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());

        // Both buttons start disabled; the code here enables verifyCodeButton only through
        // resetVerifyButton.
        verifyCodeButton.setEnabled(false);
        submitButton.setEnabled(false);

        passwordInput.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordInput.setTypeface(Typeface.SANS_SERIF);

        // The country can't be typed; it is only chosen through the picker.
        countryInput.getEditText().setFocusable(false);
        countryInput.getEditText().setEnabled(false);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any change in any of the four fields reads all of them again.
            readInputs();
        }
    };

    /**
     * Restores the send-code button's colour selector, label and enabled state after a countdown
     * ends or the screen is destroyed.
     */
    protected void resetVerifyButton() {
        if (timer != null) {
            timer.cancel();
        }
        verifyCodeButton.setTextColor(getResources().getColorStateList(R.color.color_selector_orange_gray));
        verifyCodeButton.setText(R.string.txt_start_get_it_again);
        verifyCodeButton.setEnabled(true);
    }

    private void openCountryCodeList() {
        Intent intent = new Intent(this, CountryCodeActivity.class);
        startActivityForResult(intent, 2);
    }

    public CountryCodeItem findCountryByRegion(String region) {
        CountryCodeItem result = null;
        // The country list is read from the Chinese or the English raw file, whichever
        // AppUtils.isChinese selects.
        JSONObject json = AppUtils.isChinese() ? JsonUtil.readRawResource(this, R.raw.country_list_zh) : JsonUtil.readRawResource(this, R.raw.country_list_en);
        try {
            JSONArray array = json.getJSONArray("data");
            // The loop doesn't stop at a match, so if several entries share a region the last one
            // wins.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String objRegion = obj.getString("region");
                // The region must match exactly, case included.
                if (objRegion.contentEquals(region)) {
                    String code = obj.getString("code");
                    String country = obj.getString("country");
                    result = new CountryCodeItem(objRegion, code, country);
                }
            }
        } catch (JSONException e) {
            // A parse error is only printed; the method then returns whatever was matched before
            // it, or the US fallback.
            e.printStackTrace();
        }

        if (result != null) {
            return result;
        } else {
            return new CountryCodeItem("US", "1", AppUtils.isChinese() ? "美国" : "United States");
        }
    }

    protected void navigateAfterLogin() {
        // RESULT_OK is set before finish so the activity that started this screen sees the login
        // as successful.
        setResult(Activity.RESULT_OK);
        // The intro guide is shown only when the config asks for it and the build is not a custom
        // brand; otherwise the main screen opens.
        if (AppConfig.shouldShowAppGuide() && !AppConfig.isCustomBrand()) {
            startActivity(new Intent(this, IntroduceActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    protected void openPhoneResetPwd() {
        Intent intent = new Intent(this, PhoneResetPwdActivity.class);
        startWithPhoneNum(intent);
    }

    public void showMessage(String message) {
        showToast(message);
    }
}
