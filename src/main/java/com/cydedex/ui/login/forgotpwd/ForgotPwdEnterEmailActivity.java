/*
 * Handles the first step of an email password reset. requestResetEmail checks that the field is
 * filled and holds a valid address, then asks LoginManager2 to email a code. When that succeeds it
 * opens ForgotPwdEnterCodeActivity with the email and returned token and finishes itself. The next
 * button is enabled whenever the field isn't blank; the address format is checked only on submit.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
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

public class ForgotPwdEnterEmailActivity extends BaseActivity2 implements View.OnClickListener{

	private InputEditTextView usernameInput;
	private LoadingBtn        nextButton;
	private TextView tipsText;

	private boolean isFieldEmpty(EditText editText){
		return TextUtils.isEmpty(editText.getText().toString().trim());
	}

	private void initViews(){

		tipsText = (TextView) findViewById(R.id.tv_forget_tips);

		usernameInput = (InputEditTextView) findViewById(R.id.itv_forget_username);
		usernameInput.addTextChangedListener(usernameWatcher);
		usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The Done key hides the keyboard and submits only when the field isn't blank;
				// otherwise it returns false for default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputManager = (InputMethodManager) v.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);

					if (inputManager.isActive()) {
						inputManager.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);
					}
					if (updateNextState()) {
						handled = true;
						requestResetEmail();
					}
				}
				return handled;
			}
		});

		nextButton = (LoadingBtn) findViewById(R.id.forget_next);
		nextButton.setOnClickListener(this);
		// Must follow the lookups of tipsText and nextButton, because updateNextState uses both.
		updateNextState();
	}

	private TextWatcher usernameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateNextState();
		}
	};

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.login_fragment_forgetpwd_enter_email);
		setTitle(R.string.title_start_forgetpwd);
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forget_next: {
				requestResetEmail();
			}
			break;
		}
	}

	protected void requestResetEmail() {
		// Checks run in order: empty field first, then address format, each reported by a toast.
		if (isFieldEmpty(usernameInput.getEditText())) {
			showToast(getString(R.string.txt_start_register_email_not_null));
		} else if (!AppUtils.isValidEmail(usernameInput.getText().toString())) {
			showToast(getString(R.string.txt_start_account_error_email_addr));
		} else {
			// The loading state starts only when the request is actually sent; the response stops
			// it in both outcomes.
			if (LoginManager2.requestEmailVerifyCode(usernameInput.getText().toString(), new LoginManager2.VerifyIdResponseListener() {
				@Override
				public void onVerifyIdResponse(int errCode, String token) {
					nextButton.stopLoading();
					if (ResultUtils.isSuccess(errCode)) {
						// The field is read again when the response arrives, so the next screen
						// gets the text shown at that moment.
						ForgotPwdEnterCodeActivity.launchActivity(ForgotPwdEnterEmailActivity.this, usernameInput.getText().toString(), token);
						// Finishing here keeps the back key from returning to this step.
						finish();
					} else {
						showToast(ResultUtils.getErrorMessage(errCode));
					}

				}
			})) {
				nextButton.startLoading();
			}
		}
	}

	public boolean updateNextState(){
		// The tips text is made visible on every check, including the first from initViews.
		tipsText.setVisibility(View.VISIBLE);
		if (isFieldEmpty(usernameInput.getEditText())) {
			nextButton.setEnabled(false);
			return false;
		} else {
			nextButton.setEnabled(true);
			return true;
		}
	}
}
