/*
 * Handles the second step of an email password reset. The email and token arrive as extras from
 * launchActivity; the user enters the emailed code and a new password, and submitReset sends them
 * with the token through LoginManager2.verifyPhoneCode, moving to EmailLoginActivity on success. A
 * 60-second CountDownTimer started on open keeps the resend button disabled; a resend via sendCode
 * stores the new token and restarts the countdown. updateSubmitState sets whether the submit
 * button is enabled on each valid password edit.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;

public class ForgotPwdEnterCodeActivity extends BaseActivity2 implements View.OnClickListener {

	private LoadingBtn submitButton;
	private InputEditTextView codeInput;
	private InputEditTextView newPasswordInput;
	private TextView msgText;
	private TextView tipsText;
	private TextView sendCodeButton;
	private String email;
	/**
	 * Replaced after each successful resend, so submitReset always sends the latest token.
	 */
	private String token;

	private CountDownTimer countDownTimer;

	/**
	 * Input made only of spaces counts as empty.
	 */
	private boolean isFieldEmpty(EditText editText){
		return TextUtils.isEmpty(editText.getText().toString().trim());
	}

	/**
	 * Accepts 8 to 15 characters after trimming, inclusive: 7 fails, 15 passes.
	 */
	private boolean isPasswordValid(EditText editText) {
		String psw = editText.getText().toString().trim();
		if (psw.length() >= 8 && psw.length() <= 15) {
			return true;
		}
		return false;
	}

	private void sendCode() {

		// Without an email no request is made.
		if (TextUtils.isEmpty(email)) {
			return;
		}

		LoginManager2.requestEmailVerifyCode(email, new LoginManager2.VerifyIdResponseListener() {
			@Override
			public void onVerifyIdResponse(int errCode, String token) {
				submitButton.stopLoading();
				if (ResultUtils.isSuccess(errCode)) {
					// The new token replaces the one from the extras.
					ForgotPwdEnterCodeActivity.this.token = token;
					if (countDownTimer != null) {
						// On failure the countdown is not restarted; instead the button is enabled
						// at once for a retry.
						countDownTimer.start();
					}
				} else {
					showToast(ResultUtils.getErrorMessage(errCode));
					sendCodeButton.setEnabled(true);
				}
			}
		});
	}

	public static void launchActivity(Context context, String email, String token) {
		Intent intent = new Intent(context, ForgotPwdEnterCodeActivity.class);
		// These extra keys must match the ones read in initViewsAndEvents.
		intent.putExtra("extra_email", email);
		intent.putExtra("extra_token", token);
		context.startActivity(intent);
	}

	private void initViews(){

		tipsText = (TextView) findViewById(R.id.tv_forget_tips);
		tipsText.setText(getString(R.string.txt_start_login_forget_tips_2, email));

		msgText = (TextView) findViewById(R.id.tv_msg);

		sendCodeButton = (TextView) findViewById(R.id.tv_sendcode);
		sendCodeButton.setOnClickListener(this);
		// Starts disabled; the countdown's onFinish enables it after 60 seconds.
		sendCodeButton.setEnabled(false);

		codeInput = (InputEditTextView) findViewById(R.id.iet_forget_code);

		newPasswordInput = (InputEditTextView) findViewById(R.id.iet_forget_new_pwd);
		newPasswordInput.addTextChangedListener(passwordWatcher);
		newPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The Done key hides the keyboard and submits only when updateSubmitState allows
				// it; otherwise it returns false so the key gets its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputManager = (InputMethodManager) v.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);

					if (inputManager.isActive()) {
						inputManager.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);
					}
					if (updateSubmitState()) {
						handled = true;
						submitReset();
					}
				}
				return handled;
			}
		});

		submitButton = (LoadingBtn) findViewById(R.id.forget_sumbit);
		submitButton.setOnClickListener(this);
		// Must follow the lookups of tipsText and submitButton, because updateSubmitState uses
		// both.
		updateSubmitState();

		// Runs 60000 ms with a tick every 1000 ms; the label shows whole seconds left, so 42500 ms
		// reads "(42s)".
		countDownTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				sendCodeButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + (millisUntilFinished / 1000) + "s)");
			}

			@Override
			public void onFinish() {
				sendCodeButton.setText(getString(R.string.txt_edit_verification_resend));
				sendCodeButton.setEnabled(true);
			}
		};
		// Starts at once because the email step has already requested a code before opening this
		// screen.
		countDownTimer.start();
	}

	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String newPassword = newPasswordInput.getEditText().getText().toString();
			// The hint shows while the password fails AppUtils.isValidPassword; the submit state
			// is checked again only once it passes.
			if (!AppUtils.isValidPassword(newPassword)) {
				msgText.setVisibility(View.VISIBLE);
			} else {
				updateSubmitState();
				msgText.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.login_fragment_forgetpwd_enter_code);
		setTitle(R.string.title_start_forgetpwd);
		email = getIntent().getStringExtra("extra_email");
		token = getIntent().getStringExtra("extra_token");
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (countDownTimer != null) {
			// Cancelled so ticks stop changing the button after the screen is gone.
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.forget_sumbit: {
				submitReset();
			}
			break;
			case R.id.tv_sendcode: {
				// The button is disabled before the request, so repeated taps wait for the
				// countdown's onFinish, or for a failed request, which enables it again.
				sendCodeButton.setEnabled(false);
				sendCode();
			}
			break;
		}
	}

	public boolean updateSubmitState(){
		tipsText.setVisibility(View.VISIBLE);
		// Disabled only when both fields are empty; an empty code with a valid password still
		// enables the button, and submitReset then reports the missing code.
		if (isFieldEmpty(codeInput.getEditText()) && isFieldEmpty(newPasswordInput.getEditText())) {
			submitButton.setEnabled(false);
			return false;
		} else {
			// This length check of 8 to 15 characters is separate from AppUtils.isValidPassword,
			// which the watcher and submitReset use.
			if (!isPasswordValid(newPasswordInput.getEditText())) {
				submitButton.setEnabled(false);
				return false;
			} else {
				submitButton.setEnabled(true);
				return true;
			}
		}
	}

	protected void submitReset(){
		// Checks run in order: empty code first, then password validity, each reported by a toast.
		if (isFieldEmpty(codeInput.getEditText())) {
			showToast(getString(R.string.txt_verification_code_not_null));
		} else if (!AppUtils.isValidPassword(newPasswordInput.getEditText().getText().toString())) {
			showToast(getString(R.string.txt_account_error_psd));
		} else {
			// The loading state starts only when verifyPhoneCode returns true; the result callback
			// always stops it again.
			if(LoginManager2.verifyPhoneCode(email, codeInput.getText().toString(), token, newPasswordInput.getText().toString(), new LoginManager2.ResultCallback() {
				@Override
				public void onResult(int errCode) {
					submitButton.stopLoading();
					if (ResultUtils.isSuccess(errCode)) {
						readyGoThenKill(EmailLoginActivity.class);
					} else {
						showToast(ResultUtils.getErrorMessage(errCode));
					}
				}
			})){
				submitButton.startLoading();
			}
		}
	}
}
