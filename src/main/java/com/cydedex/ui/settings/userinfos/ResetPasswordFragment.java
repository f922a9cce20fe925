/*
 * Changes the account password from three fields: current, new and confirmation. Each edit
 * refreshes the cached strings and enables the right button only when all three are non-empty. The
 * right button, or Done on the confirmation field, runs checks and shows a toast for the first
 * failure before calling resetPassword. resetPassword calls LoginManager2.changePassword and, on
 * success with a token, stores the token, persists login info and saves the encoded new password.
 * The "key_app_reset_pwd" preference is set to true before the request and back to false on
 * failure.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.widget.InputEditTextView;

/**
 * 修改账号密码的界面
 */
public class ResetPasswordFragment extends TitleBarFragment {
	private InputEditTextView currentPwdInput;
	private InputEditTextView newPwdInput;
	private InputEditTextView confirmPwdInput;
	
	/**
	 * Cached copies of the three fields. hasEmptyInput refreshes them on each edit and the Done
	 * handler refreshes them too; onRightClick reads them without rereading the views.
	 */
	private String currentPwd;
	private String newPwd;
	private String confirmPwd;
	
	/**
	 * Local codes used only to choose a message in showError.
	 */
	private final int errCurrentEmpty = 0x1001;
	private final int errNewEmpty = 0x1002;
	private final int errConfirmEmpty = 0x1003;
	
	private final int errCurrentMismatch = 0x1004;
	private final int errConfirmMismatch = 0x1005;
	private final int errPwdFormat = 0x1006;
	private final int errSameAsOld = 0x1007;
	
	private Dialog progressDialog = null;

	@Override
	protected void onLeftClick() {
		goBack();
	}

	@Override
	protected void onRightClick() {
		// Checks run in order and stop at the first failure. They check the format of new and
		// confirm, then that new equals confirm, then that the encoded current password matches
		// the stored one ignoring case, and last that current differs from confirm. Example: with
		// the correct current password "a1b2c3" also typed as new and confirm, and a valid format,
		// the first three checks pass and the last shows errSameAsOld.
		String mCurrentUserPwd = LoginManager2.getPassword();
		// The stored password is compared in encoded form, so the typed current password is
		// encoded the same way first.
		String oldPwd = FileNameUtil.encodePassword(currentPwd);
		if (!AppUtils.isValidPassword(newPwd) || !AppUtils.isValidPassword(confirmPwd)) {// 格式错误
			showError(errPwdFormat);
		} else if (!newPwd.equals(confirmPwd)) { // 新密码与确认密码不相符
			showError(errConfirmMismatch);
		} else if (!oldPwd.equalsIgnoreCase(mCurrentUserPwd)) {// 当前密码与账号当前密码不一致
			showError(errCurrentMismatch);
		} else if (currentPwd.equals(confirmPwd)) { //当前密码与确认密码相同
			showError(errSameAsOld);
		} else {
			resetPassword(currentPwd, newPwd);
		}
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.txt_editpwd_reset);
		setRightEnabled(false);
	}
	
	@Override
	protected void initViews() {
		currentPwdInput = (InputEditTextView) findViewById(R.id.edit_current_pwd);
		newPwdInput = (InputEditTextView) findViewById(R.id.edit_new_pwd);
		confirmPwdInput = (InputEditTextView) findViewById(R.id.edit_confirm_pwd);
		
		currentPwdInput.addTextChangedListener(textWatcher);
		newPwdInput.addTextChangedListener(textWatcher);
		confirmPwdInput.addTextChangedListener(textWatcher);
		// Only the confirmation field handles the Done action.
		confirmPwdInput.setOnEditorActionListener(editorListener);
		currentPwdInput.setTypeface(Typeface.SANS_SERIF);
		newPwdInput.setTypeface(Typeface.SANS_SERIF);
		confirmPwdInput.setTypeface(Typeface.SANS_SERIF);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Submit is enabled as soon as all three fields are non-empty; content checks wait
			// until submit.
			if (hasEmptyInput()) {
				setRightEnabled(false);
			} else {
				setRightEnabled(true);
			}
		}
	};

	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
			if(keyCode == EditorInfo.IME_ACTION_DONE) {
				// Hides the keyboard first, whether or not the checks below pass.
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive())
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

				currentPwd = currentPwdInput.getText().toString();
				newPwd = newPwdInput.getText().toString();
				confirmPwd = confirmPwdInput.getText().toString();
				
				// For empty fields, returning false leaves the editor's default Done handling in
				// place.
				if (TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
					setRightEnabled(false);
					return false;
				}

				setRightEnabled(true);
				if (!AppUtils.isValidPassword(newPwd) || !AppUtils.isValidPassword(confirmPwd)) {
					showError(errPwdFormat);
					return false;
				}

				if (!newPwd.equals(confirmPwd)) { // 新密码与确认密码不相符
					showError(errConfirmMismatch);
					return false;
				} else if (currentPwd.equals(confirmPwd)) { //当前密码与确认密码相同
					showError(errSameAsOld);
					return false;
				}
				
				// API 服务修改用户账号密码
				resetPassword(currentPwd, newPwd);
				return true;
			}

			return false;
		}
	};

	/**
	 * Besides the check, this refreshes the cached field strings, which onRightClick relies on.
	 */
	private boolean hasEmptyInput() {
		currentPwd = currentPwdInput.getText().toString();
		newPwd = newPwdInput.getText().toString();
		confirmPwd = confirmPwdInput.getText().toString();
		
		if (TextUtils.isEmpty(currentPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) 
			return true;

		return false;
	}

	/**
	 * Turns a local error code into its string resource and shows it as a short toast.
	 */
	private void showError(int errorCode) {
		String msg = "";
		switch (errorCode) {
		case errCurrentEmpty:
			msg = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_empty);
			break;
		case errNewEmpty:
			msg = getResources().getString(R.string.txt_more_modify_pwd_new_pwd_empty);
			break;
		case errConfirmEmpty:
			msg = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_empty);
			break;

		case errCurrentMismatch:
			msg = getResources().getString(R.string.txt_more_modify_pwd_current_pwd_not_match);
			break;

		case errConfirmMismatch:
			msg = getResources().getString(R.string.txt_more_modify_pwd_confirm_pwd_not_match);
			break;

		case errPwdFormat:
			msg = getResources().getString(R.string.txt_more_modify_pwd_pwd_error);
			break;

		case errSameAsOld:
			msg = getResources().getString(R.string.errcode_100000030);
			break;
		default:
			break;
		}

		AppUtil.showShortToast(msg);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_reset_account_pwd, null);

		return v;
	}
	
	/**
	 * API服务修改账号密码
	 * @param oldPwd 	原密码
	 * @param newPwd 	新密码
	 */
	private void resetPassword(String oldPwd, final String newPwd) {
		// A second format check, isValidPasswordFormat, runs here for both submit paths; when it
		// fails nothing is sent and no flag is set.
		if (!AppUtils.isValidPasswordFormat(newPwd)) {
			AppUtil.showShortToastRes(R.string.txt_account_error_psd);
		} else {
			// Set before the request and reset to false only in the failure branch, so it stays
			// true after a success.
			PreferenceHelper2.putBoolean("key_app_reset_pwd", true);
			
			boolean dialogShowing = LoginManager2.changePassword(oldPwd, newPwd, new LoginManager2.VerifyIdResponseListener() {
				@Override
				public void onVerifyIdResponse(int ret, String mTokenID) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					// Success needs both a success code and a non-empty token. A success code with
					// an empty token goes to the else branch and shows the message for ret.
					if (ResultUtils.isSuccess(ret) && !TextUtils.isEmpty(mTokenID)) {
						AppUtil.showShortToastRes(R.string.tip_more_modify_pwd_success);
						// The returned token replaces mTokenID on the loaded login info before
						// persistLoginInfo is called. The new password is then stored encoded with
						// FileNameUtil.encodePassword, the same encoding onRightClick applies to
						// the typed current password.
						LoginManager2.getOrLoadLoginInfo().mTokenID = mTokenID;
						LoginManager2.persistLoginInfo(null);
						
						// 更新 AppSettings 中存储的账号密码
						AppSettings.putString("key_user_pwd", FileNameUtil.encodePassword(newPwd));
						goBack();
					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(ret));
						PreferenceHelper2.putBoolean("key_app_reset_pwd", false);
					}
				}
			});
			
			// The dialog is shown only when changePassword reports it started, and is created at
			// most once per request.
			if (dialogShowing && progressDialog == null) {
				progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
			}
		}
	}
}
