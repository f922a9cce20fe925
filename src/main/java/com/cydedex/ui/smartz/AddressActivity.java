/*
 * Collects the address step of the Smartz sign-up and writes it into the shared
 * SmartzState.accountData only when Next is tapped, so backing out leaves earlier values as they
 * were. The country is held as a region code in country and shown by its display name; it starts
 * from the default locale and is replaced by the picker's result in onActivityResult. State, city
 * and street go into location_level1 to location_level3, trimmed, and the checkbox becomes 1 or 0.
 */
package com.cydedex.ui.smartz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;

import java.util.Locale;

/**
 * Address step after PersonalInfoActivity: country, state, city, street and zip code, plus the
 * keep-informed choice. Every field may stay empty. Next stores them in SmartzState.accountData
 * and opens SubmitProfileActivity.
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Matched in onActivityResult to tell the country picker's answer apart.
     */
    private static final int REQUEST_COUNTRY = 1;

    private InputEditTextView countryInput;
    private InputEditTextView stateInput;
    private InputEditTextView cityInput;
    private InputEditTextView streetInput;
    private InputEditTextView zipCodeInput;
    private CheckBox keepInformedBox;
    /** Region code of the chosen country, e.g. "US". */
    private String country;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_e);
        countryInput = (InputEditTextView) findViewById(R.id.register_edit_country);
        stateInput = (InputEditTextView) findViewById(R.id.register_edit_state);
        cityInput = (InputEditTextView) findViewById(R.id.register_edit_city);
        streetInput = (InputEditTextView) findViewById(R.id.register_edit_street);
        zipCodeInput = (InputEditTextView) findViewById(R.id.register_edit_zip_code);
        keepInformedBox = (CheckBox) findViewById(R.id.cb_keep_informed);
        LoadingBtn nextButton = (LoadingBtn) findViewById(R.id.register_next);
        nextButton.setOnClickListener(this);
        // The back icon only finishes, storing nothing.
        findViewById(R.id.mIv_back).setOnClickListener(this);

        // The country is only picked from the list: the field takes no focus, so a tap opens it.
        countryInput.setFocusable(false);
        countryInput.setOnClickListener(this);
        // Starts with the phone's own country.
        Locale locale = Locale.getDefault();
        if (!TextUtils.isEmpty(locale.getCountry())) {
            // For an en_US locale the code kept is "US" while the field shows "United States",
            // named in the default language.
            country = locale.getCountry();
            countryInput.setText(locale.getDisplayCountry());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_edit_country:
                // The choice comes back through onActivityResult.
                startActivityForResult(new Intent(this, CountryCodeActivity.class), REQUEST_COUNTRY);
                break;
            case R.id.register_next:
                // Overwrites what an earlier visit to this page stored; an empty field is stored
                // as "".
                SmartzState.accountData.country = country;
                SmartzState.accountData.location_level1 = stateInput.getText().toString().trim();
                SmartzState.accountData.location_level2 = cityInput.getText().toString().trim();
                SmartzState.accountData.location_level3 = streetInput.getText().toString().trim();
                SmartzState.accountData.zip_code = zipCodeInput.getText().toString().trim();
                SmartzState.accountData.keep_informed = keepInformedBox.isChecked() ? 1 : 0;
                // This page is not finished, so going back from the next one returns here with the
                // fields still filled.
                startActivity(new Intent(this, SubmitProfileActivity.class));
                break;
            case R.id.mIv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data keeps the previous country.
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
            CountryCodeItem item = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
            if (item != null) {
                // The region code is what gets stored; the country name is only shown.
                country = item.mRegion;
                countryInput.setText(item.mCountry);
            }
        }
    }
}
