/*
 * Runs a registration form whose Next button is enabled only while the first name, last name and
 * birthday fields are all non-blank. Text watchers on those three fields and the gender radio
 * listener each recompute that state. The birthday text box cannot be typed in; a date picker
 * fills it, keeping a yyyy-MM-dd value for submission and showing MM/dd/yyyy. A global layout
 * listener compares the visible window height with the height measured at setup and hides the
 * bottom view when the window shrinks.
 */
package com.cydedex.ui.smartz;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.smartz.dialog.DatePickDialog;

import java.util.Calendar;

/**
 * Collects first name, last name, birthday and gender into SmartzState.accountData before opening
 * AddressActivity.
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {
    private LoadingBtn nextButton;
    private TextView skipText;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton secretRadio;
    private InputEditTextView firstNameInput;
    private InputEditTextView lastNameInput;
    private InputEditTextView birthdayInput;

    private String firstName;
    private String lastName;
    private String birthday;
    /**
     * 1 when male is checked, 2 when female is checked, and 0 otherwise, which covers the secret
     * option and no selection; genderListener sets it.
     */
    private int gender = 0;//0 1 2
    private Calendar calendar = Calendar.getInstance();
    View rootView;
    private int screenHeight;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_c);
        rootView = getWindow().getDecorView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Baseline visible height, taken when the screen is built; every later layout pass is
        // compared against it.
        screenHeight = r.height();
        firstNameInput = (InputEditTextView) findViewById(R.id.register_edit_first_name);
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput = (InputEditTextView) findViewById(R.id.register_edit_last_name);
        lastNameInput.addTextChangedListener(textWatcher);
        birthdayInput = (InputEditTextView) findViewById(R.id.register_edit_birthday);
        birthdayInput.addTextChangedListener(textWatcher);
        birthdayInput.setOnClickListener(this);
        // Disabling the inner edit text blocks typing, so the date comes only from the picker
        // opened by the wrapper's click listener. The color is then forced to black so the
        // disabled text keeps its normal look.
        birthdayInput.getEditText().setEnabled(false);
        birthdayInput.getEditText().setTextColor(getResources().getColor(R.color.black));
        maleRadio = (RadioButton) findViewById(R.id.radio_btn_male);
        femaleRadio = (RadioButton) findViewById(R.id.radio_btn_female);
        secretRadio = (RadioButton) findViewById(R.id.radio_btn_secret);
        maleRadio.setOnCheckedChangeListener(genderListener);
        femaleRadio.setOnCheckedChangeListener(genderListener);
        secretRadio.setOnCheckedChangeListener(genderListener);

        skipText = (TextView) findViewById(R.id.mTv_skip);
        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipText.setOnClickListener(this);
        nextButton = (LoadingBtn) findViewById(R.id.register_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Exceptions are caught and ignored, so a failed lookup of mBottomView does not
                // stop later layout passes.
                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int visibleH = r.height();
                    Log.e("aaa", "监  听    " + visibleH);
                    // A drop of more than 240 pixels from the baseline hides the bottom view.
                    // Example: baseline 1800 and visible 1100 gives 1100 < 1560, so the view is
                    // hidden; visible 1700 shows it again.
                    if (visibleH < screenHeight - 240) {
                        findViewById(R.id.mBottomView).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.mBottomView).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Trimming makes text made only of spaces count as empty.
     */
    private boolean isFilled(EditText editText) {
        String text = editText.getText().toString().trim();
        return !TextUtils.isEmpty(text);
    }

    /**
     * Sets the button and returns the same boolean; no caller here uses the returned value.
     */
    public boolean updateNextButtonState() {
        if (isFilled(firstNameInput.getEditText())
                && isFilled(lastNameInput.getEditText()) && isFilled(birthdayInput.getEditText())) {
            nextButton.setEnabled(true);
            return true;
        } else {
            nextButton.setEnabled(false);
            return false;
        }
    }

    private CompoundButton.OnCheckedChangeListener genderListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checks all three buttons instead of buttonView, because the listener fires both for
            // the button being unchecked and for the one being checked. The call that runs last
            // sees the final selection.
            if (maleRadio.isChecked()) {
                gender = 1;
            } else if (femaleRadio.isChecked()) {
                gender = 2;
            } else {
                gender = 0;
            }
            // Gender has no effect on whether the form is ready; the state is still recomputed
            // here.
            updateNextButtonState();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also runs when the date picker calls setText, so picking a date can enable Next.
            updateNextButtonState();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_next:
                submitInfo();
                break;
            case R.id.register_edit_birthday:
                showBirthdayPicker();
                break;
            case R.id.mTv_skip:
                // Skip opens FillInLaterActivity without saving anything to SmartzState.
                startActivity(new Intent(this, FillInLaterActivity.class));
                break;
        }
    }

    private void submitInfo() {
        // Names are read again and trimmed at submit time rather than taken from the watcher.
        firstName = firstNameInput.getText().toString().trim();
        if (AppUtils.isEmptyString(firstName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }

        lastName = lastNameInput.getText().toString().trim();
        if (AppUtils.isEmptyString(lastName)) {
            showToast(getString(R.string.error_enter_name));
            return;
        }
        // Checks the birthday field, not the visible text. Only the date picker sets it, so a
        // birthday never chosen there fails this check.
        if (AppUtils.isEmptyString(birthday)) {
            showToast(getString(R.string.error_birth_date));
            return;
        }

        // Saved into the static SmartzState data. This activity is not finished, so going back
        // returns to the filled form.
        SmartzState.accountData.firstname = firstName;
        SmartzState.accountData.lastname = lastName;
        SmartzState.accountData.birthday = birthday;
        SmartzState.accountData.gender = gender;

        startActivity(new Intent(this, AddressActivity.class));
    }

    private void showBirthdayPicker() {
        DatePickDialog dialog = new DatePickDialog(this);
        dialog.setCancelable(true);
        dialog.setOnDateSetListener(new DatePickDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int month, int day, int year) {
                // month is used as the picker passes it, padded to two digits. Example: month 3,
                // day 7, year 1990 stores 1990-03-07 and shows 03/07/1990.
                String yyyymmdd = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
                String mmdd = (month < 10 ? "0" + month : month) + "/" + (day < 10 ? "0" + day : day) + "/" + year;
                birthday = yyyymmdd;
                // Setting the text fires the text watcher, which re-evaluates the Next button.
                birthdayInput.setText(mmdd);
            }
        });
        dialog.show();

    }
}
