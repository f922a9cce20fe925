/*
 * Shows three gender rows and marks the stored value with a visible icon. Tapping a row at once
 * sends gender 1, 2 or 0 through LoginManager2.updateUserInfo while a loading dialog shows. On
 * success the icons are refreshed, RESULT_OK is set with an empty Intent and the fragment goes
 * back. On failure only the dialog is dismissed.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.UserInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.DialogUtils;

/**
 * Update user gender
 */
public class GenderFragment extends BaseFragment implements View.OnClickListener{
	
	private RelativeLayout maleLayout;
	private RelativeLayout femaleLayout;
	private RelativeLayout secrecyLayout;
	private ImageView maleIcon;
	private ImageView femaleIcon;
	private ImageView secrecyIcon;

	@Override
	protected void initViews() {
		maleLayout = (RelativeLayout) findViewById(R.id.rl_more_account_gender_male);
		femaleLayout = (RelativeLayout) findViewById(R.id.rl_account_gender_female);
		secrecyLayout = (RelativeLayout) findViewById(R.id.rl_account_gender_hardsay);
		
		maleIcon = (ImageView) findViewById(R.id.img_account_gender_male);
		femaleIcon = (ImageView) findViewById(R.id.img_account_gender_female);
		secrecyIcon = (ImageView) findViewById(R.id.img_account_gender_hardsay);
		
		maleLayout.setOnClickListener(this);
		femaleLayout.setOnClickListener(this);
		secrecyLayout.setOnClickListener(this);
		
		// getUserInfo's result is dereferenced directly here, so a logged-in user must be
		// available when the views are set up.
		updateGenderIcons(LoginManager2.getUserInfo().gender);
	}
	
	/**
	 * Exactly one icon is visible for 0, 1 or 2, and any other value hides all three. INVISIBLE
	 * keeps the rows' layout from shifting.
	 */
	private void updateGenderIcons(int gender) {
		maleIcon.setVisibility((gender == 1) ? View.VISIBLE : View.INVISIBLE);
		femaleIcon.setVisibility((gender == 2) ? View.VISIBLE : View.INVISIBLE);
		secrecyIcon.setVisibility((gender == 0) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * 保存修改的性别
	 * @param gender 	性别
	 */
	private void saveGender(final int gender) {
		// Shown before the request and held as a final local, so each tap gets its own dialog,
		// which its own callback dismisses.
		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
		
		UserInfo params = new UserInfo();
		params.gender = gender;
		LoginManager2.updateUserInfo(params, new LoginManager2.ResultCallback() {
			
			@Override
			public void onResult(int result) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				
				// Only success updates the icons and leaves; on failure the previous selection
				// stays marked and the screen stays open.
				if (ResultUtils.isSuccess(result)) {
					updateGenderIcons(gender);
					
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					goBack();
				}
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.gender);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.fragment_modify_gender, null);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		// Row ids map to the codes that updateGenderIcons expects: the male row gives 1, the
		// female row 2, and the third row 0.
		switch (v.getId()) {
		case R.id.rl_more_account_gender_male: {// 性别：男
			saveGender(1);
			break;
		}
		case R.id.rl_account_gender_female: {// 性别：女
			saveGender(2);
			break;
		}
		case R.id.rl_account_gender_hardsay: {// 性别：保密
			saveGender(0);
			break;
		}
		default:
			break;
		}
	}
}
