package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DescriptionFragment extends TitleBarFragment
{
	private EditText descriptionInput;
	private TextView charCountText;
	private TextView successText;
	
	/**
	 * Each edit first refreshes the remaining count, then re-evaluates the right button through
	 * checkInput, which also hides the success label.
	 */
	final TextWatcher textWatcher = new TextWatcher (){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			updateCharCount();
			checkInput();
		}
    };
	/**
	 * Loading dialog for the pending update; it is null when no request is waiting, and the
	 * callback resets it.
	 */
	Dialog progressDialog = null;
	
	@Override
	protected void onLeftClick() {
		goBack();
	}
	
	@Override
	protected void onRightClick() {
		submitDescription();
	}
	
	@Override
	protected void initViews() {
		setTitle(R.string.txt_user_desceription);
		setRightEnabled(false);
		initView();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_reset_desc, null);
        return view;
	}

	/**
	 * Whitespace-only text counts as empty, which matches the trimmed value that submitDescription
	 * sends.
	 */
	private boolean isInputEmpty(EditText inputEditText) {
		return TextUtils.isEmpty(inputEditText.getText().toString().trim());
	}
	
	/**
	 * Returns whether the trimmed text is non-blank and sets the right button to match, so the
	 * Done handler can use the result to decide whether to submit. Example: "  " disables the
	 * button and returns false.
	 */
	public boolean checkInput() {
		successText.setVisibility(View.INVISIBLE);
		
		if( isInputEmpty(descriptionInput) ) {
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
	
	/**
	 * The text is read and trimmed once, and the final copy is captured by the callback. The
	 * returned extra therefore matches what was sent, even if the field changes while the request
	 * is pending.
	 */
	protected void submitDescription() {
		final String description = descriptionInput.getText().toString().trim();
		UserInfo userInfo = new UserInfo();
		userInfo.about = description;
		
		if( LoginManager2.updateUserInfo(userInfo, new LoginManager2.ResultCallback() {
			
			@Override
			public void onResult(int result) {
				// Dismissing before either branch removes the dialog on both success and failure,
				// so a failed update leaves the screen editable.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				
				if( ResultUtils.isSuccess(result) ) {
					AppUtil.showShortToastRes(R.string.usererr_desceription_success);
					Intent intent = new Intent();
					intent.putExtra("result", description);
					// The saved text goes back in the "result" extra to whoever opened this
					// fragment, before goBack closes it.
					setResult(Activity.RESULT_OK, intent);
					goBack();
				} else {
					AppUtil.showShortToastRes(R.string.usererr_desceription_failed);
				}
			}
		}) ) {
			// The loading dialog is created only when updateUserInfo accepted the request. The
			// field is cleared when a reply comes, so each later request shows a new one.
			if (progressDialog == null) {
				progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
			}
		}
	}
	
	/**
	 * Looks views up by id, so it needs the content view from onCreateContentView to exist
	 * already.
	 */
	protected void initView() {
		successText = (TextView) findViewById(R.id.description_success_text);
		descriptionInput = (EditText) findViewById(R.id.description_username);
		charCountText = (TextView) findViewById(R.id.enable_input_desc_char_num);
		
		UserInfo userInfo = LoginManager2.getUserInfo();
		if (userInfo != null && !TextUtils.isEmpty(userInfo.about)) {
			descriptionInput.setText(userInfo.about);
			// Puts the cursor after the prefilled text.
			descriptionInput.setSelection(userInfo.about.length());
		}
		
		// Called directly because the watcher is attached only on the next line, so setting the
		// prefill did not trigger it.
		updateCharCount();
		descriptionInput.addTextChangedListener(textWatcher);
		
		// Filters are set after the prefill, so the stored text itself is not checked. Later edits
		// use the same weighting as updateCharCount.
		InputFilter[] myFilter = {new CharLimitFilter(60)};
		descriptionInput.setFilters(myFilter);
		descriptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_DONE with non-blank input submits; returning false otherwise
				// leaves the editor's default handling in place.
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:// 完成
					if (checkInput()) {
						submitDescription();
						return true;
					}
					break;
				}
				return false;
			}
		});
		
		// Keeps the button off even when text was prefilled, because no watcher event has fired
		// yet; it turns on at the first edit.
		setRightEnabled(false);
	}
	
	private int countChineseChars(String str){
		Pattern par = Pattern.compile("[\\u4e00-\\u9fa5]");
		Matcher matcher =par.matcher(str);
		int count =0;
		while(matcher.find()) {
		 int i = 0;
			 while (i<=matcher.groupCount()){
				 count++;
				 i++;
			 } 
		}
		return count;
	}
	
	private void updateCharCount() {
		// The weighted length is the plain length plus one extra per matched character. Example:
		// "ab中文" gives 4 + 2 = 6, so the label shows 54, and it would go negative for a longer
		// prefill.
		int len = countChineseChars(descriptionInput.getText().toString()) + descriptionInput.getText().length();
		charCountText.setText("" + (60 - len));
	}
	
	// 中文字符按两个字符计算长度
	class CharLimitFilter implements InputFilter {
		int maxLength;
		
		public CharLimitFilter(int max) {
			maxLength = max;
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Builds the text that would remain: dest with the replaced range dstart..dend
			// removed. The next line takes the inserted slice source[start, end).
			String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
			String added = source.subSequence(start, end).toString();
			int len = kept.length() + countChineseChars(kept) 
					+ added.length() + countChineseChars(added);
			// An edit over the limit is dropped whole by returning "" rather than being cut short.
			// Example: with 58 units kept, pasting "abc" (3 units) is rejected entirely. Returning
			// source accepts the edit unchanged.
			if (len > maxLength) {
				return "";
			} else {
				return source;
			}
		}
	}
}
