/*
 * Checks the code the user types against accountData.verify_id through LoginManager2. On success
 * it saves the code and the consent checkbox into the account data and moves on to
 * RegisterBaseInfoFragment with it. A 60-second countdown keeps the resend button disabled.
 * Resending asks for a new verify id for accountData.email and restarts the countdown.
 */
package com.cydedex.ui.login.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class VerifyCodeFragment extends RegisterBaseFragment implements View.OnClickListener{
	
	private LoadingBtn nextButton;
	private Button resendButton;
	private CheckBox agreeCheckBox;
	private CountDownTimer resendTimer;
	private InputEditTextView verifyCodeView;
	
	/**
	 * Only ever enables the next button; an empty code is caught again in submitVerifyCode.
	 */
	private TextWatcher codeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String code = verifyCodeView.getEditText().getText().toString().trim();
			if (!TextUtils.isEmpty(code)) {
				nextButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * Both the id and the code must be non-empty, or a toast appears and nothing is sent. On a
	 * success result the code and keep_informed (1 when the checkbox is ticked, else 0) are stored
	 * before navigation. Any other result shows its error message and stays on this screen.
	 */
	private void submitVerifyCode(final String verifyId, final String verifyCode)
	{
		if (TextUtils.isEmpty(verifyId) || TextUtils.isEmpty(verifyCode)) 
		{
			AppUtil.showShortToast("param cannot be empty");
			return;
		}
		
		LoginManager2.verifyAccount( verifyId, verifyCode, new LoginManager2.ResultCallback() 
		{
			@Override
			public void onResult(int code) 
			{
				if (ResultUtils.isSuccess(code)) {
				    Logger.info("result:" + code);
				    accountData.verify_code = verifyCode;
				    accountData.keep_informed = agreeCheckBox.isChecked() ? 1 : 0;
					gotoRegisterInfo();
				}else{
					showToast(ResultUtils.getErrorMessage(code));
				}
			}
		});
	}
	
	private void gotoRegisterInfo()
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("register_account_data", accountData);
		startFragment(RegisterBaseInfoFragment.class, bundle);
	}
	
	private void setupCodeViews()
	{
		resendButton = (Button)findView(R.id.bt_resend);
		resendButton.setOnClickListener(this);
		
		verifyCodeView = (InputEditTextView)findView(R.id.it_verify_code);
		verifyCodeView.setTypeface(Typeface.SANS_SERIF);
		verifyCodeView.addTextChangedListener( codeWatcher );
		
		nextButton = (LoadingBtn)findView(R.id.verify_submit);
		nextButton.setOnClickListener(this);

		nextButton.setEnabled(false);
		// Both buttons start disabled: next waits for a typed code, and resend waits for the
		// countdown to finish.
		resendButton.setEnabled(false);
		
		agreeCheckBox = (CheckBox) findView(R.id.cb);
		
		// Counts down 60 s in 1 s ticks. The label shows whole seconds by integer division, so
		// 59500 ms left reads (59s).
		resendTimer = new CountDownTimer(60*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				resendButton.setText(getString(R.string.txt_edit_verification_resend) + "(" +  millisUntilFinished / 1000 + "s" + ")");
			}
			
			@Override
			public void onFinish() 
			{
				resendButton.setText(R.string.txt_edit_verification_resend);
				resendButton.setEnabled(true);
			}
		}.start();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup contianer) 
	{
		return inflater.inflate(R.layout.fragment_register_verification, null);
	}

	@Override
	protected void initData( Bundle savedInstanceState )
	{
	}

	@Override
	protected void initView()
	{
		setTitle(R.string.title_start_register);
		setupCodeViews();
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.verify_submit: {
			String code = verifyCodeView.getEditText().getText().toString().trim();
			// Uses accountData.verify_id, which each successful resend replaces, rather than the
			// verifyId field read from the arguments.
			submitVerifyCode(accountData.verify_id, code);
			break;
		}
		case R.id.bt_resend: {
			// Disabling next means a new code must be typed before submitting. The request is
			// asynchronous, so the countdown restarts at once rather than after the new id
			// arrives.
			resendButton.setEnabled(false);
			nextButton.setEnabled(false);
			requestVerifyId();
			if (resendTimer != null) {
				resendTimer.start();
			}
			break;
		}
		default:
			break;
		}
	}
	
	private void requestVerifyId() 
	{
		// On failure the previous verify_id is kept and the error message is shown.
		LoginManager2.requestEmailVerifyId(accountData.email, new LoginManager2.VerifyIdListener() 
		{
			@Override
			public void onVerifyId(int result, String verify_id) 
			{
				if (ResultUtils.isSuccess(result)) {
					Logger.info("verify_id:" + verify_id);
					accountData.verify_id = verify_id;
				} else {
					showToast(ResultUtils.getErrorMessage(result));
				}
			}
		});
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Cancelling stops the ticks from updating the button after the fragment is destroyed.
		if (resendTimer != null) {
			resendTimer.cancel();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
