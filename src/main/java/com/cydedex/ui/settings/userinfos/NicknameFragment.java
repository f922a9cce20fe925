/*
 * Edits the user's nickname. The field is prefilled from LoginManager2.getUserInfo, and a
 * TextWatcher enables the title bar's right button only for non-blank text. Submitting, by that
 * button or the Done action, sends a new UserInfo with the trimmed nickname. On success the
 * nickname returns as the "result" extra with RESULT_OK and the fragment goes back; on failure a
 * toast shows and the screen stays. progressDialog is shared between submitNickname and its
 * callback.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.UserInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.InputEditTextView;

public class NicknameFragment extends TitleBarFragment
{
	private InputEditTextView nicknameInput;
	/**
	 * Null when no request is pending; the update callback resets it.
	 */
	Dialog progressDialog = null;
	
	@Override
	protected void onLeftClick() {
		goBack();
	}
	
	@Override
	protected void onRightClick() {
		submitNickname();
	}
	
	@Override
	protected void initViews() {
		setTitle(R.string.nickname);
		setRightEnabled(false);
		setupNicknameInput();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_reset_nickname, null);
        return view;
	}

	/**
	 * Whitespace-only text counts as empty, so "   " keeps the button disabled.
	 */
	private boolean isInputEmpty(EditText inputEditText) {
		return TextUtils.isEmpty(inputEditText.getText().toString().trim());
	}
	
	/**
	 * Attached only after the prefill in setupNicknameInput, so the stored nickname alone does not
	 * enable the button.
	 */
	private TextWatcher textWatcher = new TextWatcher (){
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		@Override
		public void afterTextChanged(Editable arg0) {
			checkInput();
		}
	};
	
	/**
	 * Returns whether the trimmed text is non-blank and sets the right button to match. The Done
	 * handler uses the result to decide whether to submit.
	 */
	public boolean checkInput() {
		if( isInputEmpty(nicknameInput.getEditText()) ) {
			setRightEnabled(false);
			return false;
		}
		setRightEnabled(true);
		return true;
	}
	
	@Override
	public boolean onBackPressed() {
		goBack();
		return true;
	}
	
	protected void submitNickname() {
		// Held as final so the callback returns exactly the value that was sent.
		final String nickname = nicknameInput.getText().toString().trim();
		UserInfo userInfo = new UserInfo();
		userInfo.nickname = nickname;
		// The loading dialog appears only when updateUserInfo returned true. The field is cleared
		// when a reply comes, so each later request shows a new one.
		if( LoginManager2.updateUserInfo(userInfo, new LoginManager2.ResultCallback() {
			
			@Override
			public void onResult(int result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				if( ResultUtils.isSuccess(result) ) {
					AppUtil.showShortToastRes(R.string.usererr_nice_success);
					Intent intent = new Intent();
					intent.putExtra("result", nickname);
					setResult(Activity.RESULT_OK, intent);
					goBack();
				} else {
					AppUtil.showShortToastRes(R.string.usererr_nice_filed);
				}
			}
		}) ) {
			// A dialog from an earlier request that is no longer showing is shown again instead of
			// creating another.
			if (progressDialog == null) {
				progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
			} else if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}
	
	private void setupNicknameInput() {
		nicknameInput = (InputEditTextView) findViewById(R.id.nicename_username);
		UserInfo userInfo = LoginManager2.getUserInfo();
		// A null user or an empty stored nickname leaves the field blank.
		if (userInfo != null && !TextUtils.isEmpty(userInfo.nickname)) {
			nicknameInput.setText(userInfo.nickname);
		}
		nicknameInput.addTextChangedListener(textWatcher);
		nicknameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:// 完成
					if (checkInput()) {
						submitNickname();
						return true;
					}
					break;
				}
				return false;
			}
		});
		// Keeps the button off after the prefill until the first edit fires the watcher.
		setRightEnabled(false);
	}
}
