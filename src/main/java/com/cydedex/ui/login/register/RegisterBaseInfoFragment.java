/*
 * Collects first name, last name, birthday and gender for the account being registered, then hands
 * the updated RegisterAccountData to RegisterNextStepFragment. The text watchers and the radio
 * listener call isFormValid after every change, and it enables the next button only while all
 * three text fields are non-blank. The birthday field cannot be typed into. Tapping it opens a
 * date chooser whose callback fills both the stored birthday string and the shown text. A menu
 * action skips the form and forwards the account data unchanged.
 */
package com.cydedex.ui.login.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.Calendar;
import java.util.Date;

public class RegisterBaseInfoFragment extends RegisterBaseFragment implements View.OnClickListener 
{
	private String firstName;
	private String lastName;
	private String birthday;
	/**
	 * Gender code copied into the account data: 1 for male, 2 for female and 0 for the secret
	 * choice, which initData checks by default.
	 */
	private int gender = 0;
	private TextView tipsView;
	private ScrollView scrollView;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	private RadioButton secretRadio;
	private LoadingBtn nextButton;
	private InputEditTextView firstNameView;
	private InputEditTextView lastNameView;
	private InputEditTextView birthdayView;
	private final int refreshDelayTag = 1;
	/**
	 * Shared by the date callback to split the chosen Date into year, month and day.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	private Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
	        case refreshDelayTag:
	            break;
	        }
	    }
	};
	
	private TextWatcher textWatcher = new TextWatcher() 
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			isFormValid();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() 
	{
		// This listener fires for the button being unchecked as well as for the one being checked.
		// It reads all three radio states instead of the event arguments, so gender ends up right
		// whichever call comes last.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if (maleRadio.isChecked()) {
				gender = 1;
			}
			else if (femaleRadio.isChecked())
			{
				gender = 2;
			}
			else
			{
				gender = 0;
			}
			isFormValid();
		}
	};
	
	/**
	 * Whitespace-only text counts as empty, matching the trim that submitForm applies.
	 */
	private boolean hasText(EditText editText){
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }
	
	/**
	 * Hides the soft keyboard through the window tokens of both name fields before the date
	 * chooser opens.
	 */
	private void hideKeyboard()
	{
	    InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(lastNameView.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(firstNameView.getWindowToken(), 0);
	}
	
	private void setupInfoViews()
	{
		scrollView = (ScrollView)findView( R.id.scroll_view );
		firstNameView = (InputEditTextView)findView( R.id.register_edit_first_name);
		firstNameView.addTextChangedListener( textWatcher );
		lastNameView = (InputEditTextView)findView( R.id.register_edit_last_name);
		lastNameView.addTextChangedListener( textWatcher );
		birthdayView = (InputEditTextView)findView( R.id.register_edit_birthday);
		birthdayView.addTextChangedListener( textWatcher );
		birthdayView.setOnClickListener(this);
		// The inner edit text is disabled so the birthday can only be set through the click
		// handler. The black color keeps the disabled text looking like normal input.
		birthdayView.getEditText().setEnabled(false);
		birthdayView.getEditText().setTextColor(getColorById(R.color.black));
		
		maleRadio = (RadioButton)findView(R.id.radio_btn_male);
		femaleRadio = (RadioButton)findView(R.id.radio_btn_female);
		secretRadio = (RadioButton)findView(R.id.radio_btn_secret);
		
		maleRadio.setOnCheckedChangeListener( checkedListener );
		femaleRadio.setOnCheckedChangeListener( checkedListener );
		secretRadio.setOnCheckedChangeListener( checkedListener );
		
		nextButton = (LoadingBtn)findView( R.id.register_next );
		// Starts disabled; isFormValid turns it on once all three fields have text.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);
		
		tipsView = (TextView)findView(R.id.tips);
		// Branded builds replace the tips text with an HTML link. Other builds keep the layout's
		// text and only make its links clickable.
		if (AppConfig.isBrandedBuild()) {
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() {
					tipsView.setText(Html.fromHtml("<u><a href=\"http://www.vendor-site.example/index.php?c=wap&id=66\">Why do we ask for this information?</a></u> "));
					tipsView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		}
		else
		{
			tipsView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		
	}

	/**
	 * Each of these lifecycle callbacks only calls Logger.logLocation after the super call.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		Logger.logLocation();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Logger.logLocation();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Logger.logLocation();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		Logger.logLocation();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup contianer ) 
	{
		return inflater.inflate( R.layout.fragment_register_base_info , null , false);
	}

	@Override
	protected void restoreState( Bundle savedInstanceState )
	{		
		super.restoreState( savedInstanceState );
		Logger.logLocation();
	}

	@Override
	protected void initView() 
	{
		setTitle( R.string.txt_register_account_info );
		setupInfoViews();
		
		if ( null != immersionBar )
		{
			immersionBar.keyboardEnable( true , 16 ).setOnKeyboardListener( new OnKeyboardListener() 
			{
				@Override
				public void onKeyboardChange( boolean isPopup , int keyboardHeight )
				{
					if (isPopup) {
						handler.sendEmptyMessageDelayed( refreshDelayTag , 100 );
					}
				}
			} ).init();
		}
	}
	
	/**
	 * Validates again on submit. The trimmed names must be non-empty, and the stored birthday
	 * string must be set by the date callback; shown text alone is not enough. Each failure shows
	 * a toast and stops. On success the values are written into accountData, which must have been
	 * loaded from the arguments, and it is passed on under the key the base class reads.
	 */
	private void submitForm() 
	{
		firstName = firstNameView.getText().toString().trim();
		if ( AppUtils.isEmptyString( firstName ) ) {
			showToast( getString( R.string.error_enter_name ) );
			return;
		}
		
		lastName = lastNameView.getText().toString().trim();
		if ( AppUtils.isEmptyString( lastName ) ) {
			showToast( getString( R.string.error_enter_name ) );
			return;
		}
		
		if ( AppUtils.isEmptyString( birthday ) ) {
			showToast( getString( R.string.error_birth_date ) );
			return;
		}
		
		accountData.firstname = firstName;
		accountData.lastname  = lastName;
		accountData.birthday  = birthday;
		accountData.gender    = gender;
		Bundle bundle = new Bundle();
		bundle.putSerializable("register_account_data", accountData);
		startFragment( RegisterNextStepFragment.class , bundle );
	}
	
	/**
	 * Runs from every watcher and from the radio listener, so the button state tracks the fields;
	 * gender never affects the result. It checks the shown birthday text, while submitForm checks
	 * the stored birthday string.
	 */
	public boolean isFormValid() 
	{
		if ( hasText( firstNameView.getEditText() ) && hasText( lastNameView.getEditText() ) && hasText( birthdayView.getEditText() ) ) 
		{
			nextButton.setEnabled(true);
			return true;
		}
		nextButton.setEnabled(false);
		return false;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.register_next:
			submitForm();
			break;
		case R.id.register_edit_birthday:
		{
			showBirthdayPicker();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Requests the options menu so onCreateOptionsMenu adds the skip item; super.onCreate then
		// loads the arguments.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 13 is the skip action handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 13, 0, getString(R.string.skip)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Drops any delayed messages posted by the keyboard listener before the handler reference
		// is cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		// Skip forwards accountData without the name, birthday or gender this screen would have
		// written.
		case 13:
			Bundle bundle = new Bundle();
			bundle.putSerializable("register_account_data", accountData);
			startFragment( RegisterNextStepFragment.class , bundle );
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initData( Bundle savedInstanceState ) 
	{
		// Needs initView to have run first, since secretRadio is assigned there; gender stays 0
		// for this default choice.
		secretRadio.setChecked(true);
	}
	
	private void showBirthdayPicker()
	{
		// Keyboard is dismissed first so it does not stay open over the date chooser.
		hideKeyboard();
		
        com.bigkoo.pickerview.b.a_2 pickerView = new com.bigkoo.pickerview.b.a_2(context, 
                new com.bigkoo.pickerview.d.e_2() 
                {
                    @Override
                    public void do_(Date date, View v) 
                    {
                    	calendar.setTime( date );
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar months start at 0, so March comes back as 2 and becomes 3 here.
                        int month = calendar.get( Calendar.MONTH ) + 1;
                        int day = calendar.get( Calendar.DAY_OF_MONTH );
                        
                        Logger.info( "showTimeView:" + year + " " +month +"  " + day );

                        // Stored form is year-month-day with zero padding, for example 7 March
                        // 2001 gives 2001-03-07. This is the string that submitForm checks and
                        // copies into accountData.
                        birthday = year + "-" + (month < 10 ?"0"+month:month) + "-" + ( day < 10 ?"0"+day:day );

                        // Shown form is month/day/year, for example 03/07/2001. Setting it fires
                        // textWatcher, which can enable the next button.
                        String registerBirthday = (month < 10 ? "0" + month : month) + "/" + ( day < 10 ?"0"+day:day ) + "/" + year;
                        birthdayView.setText( registerBirthday );
                    }
                })
        	.for_(getResources().getString(R.string.txt_dialog_date_cancel))
        	.case_(getResources().getString(R.string.txt_dialog_date_done))
        	.new_(false)
        	.try_(getColorById( R.color.color_accent ))
        	.if_(getColorById(R.color.color_accent));
        
		pickerView.do_()
        .public_();
	}
	
	/**
	 * Span that keeps the paint's link color but turns the underline off.
	 */
	class NoUnderlineSpan extends UnderlineSpan 
	{
	    @Override
	    public void updateDrawState(TextPaint tp) 
	    {
	        tp.setColor( tp.linkColor );
	        tp.setUnderlineText( false );      //  不显示下划线
	    }
	}
}
