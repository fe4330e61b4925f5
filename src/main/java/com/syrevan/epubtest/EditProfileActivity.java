/*
 * Lets the signed-in user edit name, birthdate, gender and email, and shows whether the phone
 * number is linked. onCreate wires the views, fills the form from an empty UserProfile, and queues
 * LoadProfileTask, whose result replaces the profile and refills the form. Gender is held as an
 * int (0 unset, 1 male, 2 female) kept in step with the two toggle buttons. The birthdate comes
 * only from a date picker as year-month-day. Update sends the form fields in UpdateProfileTask,
 * which maps gender to "", "M" or "F" and closes the screen on a positive result.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.api.ActivityTask;
import app.api.NetworkUtils;

import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserProfile;

import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {
	private EditText nameInput;
	private EditText birthdateInput;
	private EditText phoneInput;
	private EditText emailInput;
	private Spinner genderSpinner;
	/**
	 * 0 means unset, 1 male, 2 female; it is set by fillForm and the two gender buttons, and read
	 * when Update is pressed.
	 */
	private int gender;
	private Button maleButton;
	private Button femaleButton;
	private Button linkButton;
	private LinearLayout container;
	/**
	 * Starts as an empty UserProfile so fillForm can run before the server profile arrives.
	 */
	private UserProfile profile = new UserProfile();
	private SkyApplication app;
	private boolean isLinked;
	private String loginType;
	private Calendar calendar;

	/**
	 * Copies the profile into the inputs and selects a gender button. A null or empty gender gives
	 * 0; "m" in either case gives 1; any other non-empty value, such as "F" or "x", gives 2.
	 */
	private void fillForm() {
		nameInput.setText(profile.getName());
		birthdateInput.setText(profile.getBirthdate());
		phoneInput.setText(profile.getPhone());
		emailInput.setText(profile.getEmail());
		if (profile.getGender() == null || profile.getGender().equalsIgnoreCase("")) {
			gender = 0;
			maleButton.setBackgroundResource(R.drawable.bionic_button);
			femaleButton.setBackgroundResource(R.drawable.bionic_button);
		} else if (profile.getGender().equalsIgnoreCase("m")) {
			gender = 1;
			maleButton.setBackgroundResource(R.drawable.bionic_button_selected);
			femaleButton.setBackgroundResource(R.drawable.bionic_button);
		} else {
			gender = 2;
			maleButton.setBackgroundResource(R.drawable.bionic_button);
			femaleButton.setBackgroundResource(R.drawable.bionic_button_selected);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication) this.getApplication();
		inflateContent(R.layout.activity_edit_profile);
		nameInput = (EditText) findViewById(R.id.nameInput);
		birthdateInput = (EditText) findViewById(R.id.birthdateInput);
		phoneInput = (EditText) findViewById(R.id.phoneInput);
		container = (LinearLayout)findViewById(R.id.container);
		// With no key listener the phone field ignores typing; its text is set only by fillForm.
		phoneInput.setKeyListener(null);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		loginType = preferences.getString("type", "");
		isLinked = preferences.getBoolean("isLink", false);
		// The linked icon is shown when preferences say the account is linked or when the login
		// type is "sms".
		if(isLinked||loginType.equals("sms"))
			phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.phone_link, 0);
        else
        	phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.phone_unlink, 0);
		emailInput = (EditText) findViewById(R.id.emailInput);
		genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		maleButton = (Button) findViewById(R.id.maleButton);
		femaleButton = (Button) findViewById(R.id.femaleButton);
		linkButton = (Button) findViewById(R.id.linkButton);
		linkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link prompt appears only for accounts that are neither linked nor logged in
				// by SMS; otherwise the button does nothing.
				if(!loginType.equals("sms")&&!isLinked){
					new AlertDialog.Builder(EditProfileActivity.this)
			        .setTitle(getString(R.string.title_link_phone))
			        .setMessage("Bạn muốn liên kết với tài khoản số điện thoại không? Sau khi liên kết, ngày đọc sẽ được cộng vào tài khoản này.")
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	
			            }
			         })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {} })
			     .show();
				}
			}
		});
		// Each gender button sets the int and swaps the selected background, so the button state
		// and the value sent on update agree.
		maleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gender = 1;
				maleButton.setBackgroundResource(R.drawable.bionic_button_selected);
				femaleButton.setBackgroundResource(R.drawable.bionic_button);
			}
		});
		femaleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gender = 2;
				maleButton.setBackgroundResource(R.drawable.bionic_button);
				femaleButton.setBackgroundResource(R.drawable.bionic_button_selected);
			}
		});
		fillForm();
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before finishing; getCurrentFocus can be null when no
				// view holds focus, so it is checked first.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				finish();

			}
		});
		birthdateInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		findViewById(R.id.updateBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				progressDialog.show();
				// The form values are read when the button is pressed, and the int gender is
				// passed as the task's long genderIndex.
				UpdateProfileTask task = new UpdateProfileTask("update-profile", EditProfileActivity.this, nameInput.getText().toString(),
						birthdateInput.getText().toString(), gender, emailInput.getText().toString(), phoneInput.getText().toString());
				getTaskQueue().execute(task);
			}
		});
		progressDialog.show();
		LoadProfileTask task = new LoadProfileTask("get-profile", EditProfileActivity.this, -1);
		getTaskQueue().execute(task);
	}

	/**
	 * Opens a picker on today's date, not on the current birthdate, and creates a new Calendar on
	 * every call. The month index is zero-based, so month 0, day 5 is written as "-01-05" after
	 * the year.
	 */
	public void showDatePicker(){
		final Calendar today = Calendar.getInstance();
		calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
				            public void onDateSet(DatePicker view, int year, int month, int day) {				                
				            	calendar.set(year, month, day);
				                Log.v("EditProfile", "The choosen one "+calendar.getTime());
				                birthdateInput.setText(year+"-"+String.format("%02d",month+1)+"-"+String.format("%02d",day));				                
				            }
				        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
						today.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	class LoadProfileTask extends ActivityTask {
		UserProfile profile;
		int userId;
		Activity activity;

		public LoadProfileTask(Object what, Activity activity, int userId) {
			super(what, activity);
			this.activity = activity;
			this.userId = userId;
		}

		@Override
		public void doWork() {
			try {
				profile = repository.getUserProfile(app.session.deviceId, userId);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception exception) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (profile != null) {
						// Only a result of 1 replaces the stored profile and refills the form;
						// other results go to showError. A null profile gets the same network
						// toast as having no network.
						if (profile.getResult() == 1) {
							EditProfileActivity.this.profile = profile;
							fillForm();
						} else
							showError(true, profile.getMessage(),  profile.getResult());
					} else
						showToast(getString(R.string.message_network_not_found));
				} else
					showToast(getString(R.string.message_network_not_found));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	class UpdateProfileTask extends ActivityTask {
		String name;
		String birthdate;
		String gender;
		String email;
		String phone;
		Activity activity;
		CommonJsonResponse response;

		public UpdateProfileTask(Object what, Activity activity, String name, String birthdate, long genderIndex, String email, String phone) {
			super(what, activity);
			this.activity = activity;
			this.name = name;
			this.birthdate = birthdate;
			// Any genderIndex other than 0 or 1 maps to "F".
			if (genderIndex == 0)
				gender = "";
			else if (genderIndex == 1)
				gender = "M";
			else
				gender = "F";

			this.email = email;
			this.phone = phone;

		}

		@Override
		public void doWork() {
			try {
				response = repository.updateProfile(app.session.deviceId, name, birthdate, gender, email, phone);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception exception) {
			progressDialog.dismiss();
			try {
				// A request that got no response shows the same message as no network.
				if (NetworkUtils.isNetworkAvailable(activity) && response != null) {
					// Any result above 0 counts as success and closes the screen; zero or negative
					// results show the server message and keep the form open.
					if (response.getResult() > 0) {
						EditProfileActivity.this.finish();
					} else
						showError(true, response.getMessage(),  response.getResult());
				} else
					showError(true, getString(R.string.message_network_not_found),  null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
