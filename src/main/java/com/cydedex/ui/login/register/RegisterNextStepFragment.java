/*
 * Collects the address, puts it into accountData next to what the earlier steps stored there, and
 * sends one register request. login_type chooses the request. Its listener stops the loading
 * button and then either opens the next screen in a fresh task or shows the error. The country
 * starts from the phone's locale and is replaced by whatever CountryCodeActivity returns.
 */
package com.cydedex.ui.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;
import com.cydedex.ui.guide.IntroduceActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Last registration step: the address (country, state, city, street, zip code, all optional).
 * Submit registers the account with everything in accountData, by email (login_type 1) or by
 * phone (login_type 2), logs in and opens the home, closing the registration screens.
 */
public class RegisterNextStepFragment extends RegisterBaseFragment implements View.OnClickListener
{
	/**
	 * Lets onActivityResult tell the country pick apart from other results.
	 */
	private static final int REQUEST_COUNTRY = 1;

	private InputEditTextView countryView;
	private InputEditTextView stateView;
	private InputEditTextView cityView;
	private InputEditTextView streetView;
	private InputEditTextView zipCodeView;
	private LoadingBtn submitButton;
	/** Region code of the chosen country, e.g. "US". */
	private String country;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_register_next_step, null, false);
	}

	@Override
	protected void initView()
	{
		setTitle(R.string.txt_register_account_info);
		countryView = (InputEditTextView) findView(R.id.register_edit_country);
		stateView = (InputEditTextView) findView(R.id.register_edit_state);
		cityView = (InputEditTextView) findView(R.id.register_edit_city);
		streetView = (InputEditTextView) findView(R.id.register_edit_street);
		zipCodeView = (InputEditTextView) findView(R.id.register_edit_zip_code);
		submitButton = (LoadingBtn) findView(R.id.register_submit);
		submitButton.setOnClickListener(this);
		// The country is only picked from the list: the field takes no focus, so a tap opens it.
		countryView.setFocusable(false);
		countryView.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		// Starts with the phone's own country.
		Locale locale = Locale.getDefault();
		// A locale without a region leaves country null and the field empty; if nothing is picked,
		// null is what goes into accountData.country.
		if (!TextUtils.isEmpty(locale.getCountry())) {
			// The region code is stored for sending, while the field shows the country's name in
			// the phone's language.
			country = locale.getCountry();
			countryView.setText(locale.getDisplayCountry());
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.register_edit_country:
			startActivityForResult(new Intent(getActivity(), CountryCodeActivity.class), REQUEST_COUNTRY);
			break;
		case R.id.register_submit:
			submit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result keeps the country chosen before.
		if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
			CountryCodeItem item = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
			if (item != null) {
				// mRegion is the value sent, and mCountry is only the text shown.
				country = item.mRegion;
				countryView.setText(item.mCountry);
			}
		}
	}

	private void submit()
	{
		// The text fields are read only at submit and trimmed, so a blank field is sent as an
		// empty string.
		accountData.country = country;
		accountData.location_level1 = stateView.getText().toString().trim();
		accountData.location_level2 = cityView.getText().toString().trim();
		accountData.location_level3 = streetView.getText().toString().trim();
		accountData.zip_code = zipCodeView.getText().toString().trim();

		LoginManager2.ResponseListener listener = new LoginManager2.ResponseListener()
		{
			@Override
			public void onResponse(int resultCode, JSONObject jsonObj)
			{
				// The reply can come after the screen is gone, and the views must not be touched
				// then.
				if (!isActive()) {
					return;
				}
				submitButton.stopLoading();
				if (ResultUtils.isSuccess(resultCode)) {
					AppUtil.showShortToastRes(R.string.tip_start_account_register_success);
					// Only phone accounts save their region under key_country_id.
					if (accountData.login_type == 2) {
						AppSettings.putString("key_country_id", accountData.phone_region);
					}
					openHome();
				} else {
					showToast(ResultUtils.getErrorMessage(resultCode));
				}
			}
		};

		boolean sent;
		// Any login_type other than 2 takes the email route, and only that route passes
		// keep_informed.
		if (accountData.login_type == 2) {
			sent = LoginManager2.registerWithPhoneVerify(accountData.phone_region, accountData.phone_number,
					accountData.verify_id, accountData.verify_code, accountData.password,
					accountData.firstname, accountData.lastname, accountData.birthday, accountData.gender,
					accountData.country, accountData.location_level1, accountData.location_level2,
					accountData.location_level3, accountData.zip_code, true, listener);
		} else {
			sent = LoginManager2.registerWithEmail(accountData.email, accountData.password,
					accountData.verify_id, accountData.verify_code,
					accountData.firstname, accountData.lastname, accountData.birthday, accountData.gender,
					accountData.country, accountData.location_level1, accountData.location_level2,
					accountData.location_level3, accountData.zip_code, true, accountData.keep_informed, listener);
		}
		// false means no request went out, so the button is not put into loading and the general
		// error for -1 is shown.
		if (sent) {
			submitButton.startLoading();
		} else {
			showToast(ResultUtils.getErrorMessage(-1));
		}
	}

	/**
	 * Same choice as after a phone login: the guide when it is due, else the home. The
	 * registration screens (each in its own StandardActivity) are closed.
	 */
	private void openHome()
	{
		// A custom brand always gets the home, even when the guide is due.
		Class<?> next = AppConfig.shouldShowAppGuide() && !AppConfig.isCustomBrand()
				? IntroduceActivity.class : MainActivity.class;
		Intent intent = new Intent(getActivity(), next);
		// Clearing the task removes the registration screens from the back stack, so Back cannot
		// return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
