/*
 * Runs the login screen: a welcome panel with a rotating banner, an email sign-in form, a sign-up
 * form and a Facebook button, all in one layout and swapped by visibility. On creation it logs the
 * session device out, unless a logout already succeeded in this process, then registers the
 * device, and a successful registration queues sending the public key. Each network call is an
 * ActivityTask whose doWork stores a result field that its onFinished reads to update the UI or
 * queue the next task. A successful sign-in, sign-up or social login ends in finishSignIn or
 * finishSocialLogin, which store an Account with the AccountManager and return its name and token
 * to the caller. The shared email and password fields are filled by the forms before a task is
 * queued, and the task reads them later.
 */
package com.syrevan.epubtest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.syrevan.epubtest.model.AuthResponseObject;
import com.syrevan.epubtest.model.CommonJsonResponse;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.ApiService;
import app.api.NetworkUtils;
import app.api.PriorityTask;
import app.api.TaskQueue;
import app.api.TaskQueueProvider;
import app.reader.GestureNavigationListener;
import vn.obvato.android.utils.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import vn.obvato.android.view.CustomViewFlipper;

public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 * Token type passed to setAuthToken; read from the AUTH_TYPE extra in onCreate and set to
	 * "Full access" when that extra is absent.
	 */
	private String authType;
	private ApiService apiService;
	private ProgressDialog progressDialog;
	/**
	 * Filled from whichever form was last submitted and read later by SignInTask, SignUpTask and
	 * finishSignIn, so they must be set before a task is queued and left alone while it runs.
	 */
	private String email, password, confirmPassword, birthday;
	private SkyApplication app;

	/**
	 * Static, so every instance of this activity in the process shares it: once a logout succeeds,
	 * later onCreate calls and Retry presses skip LogoutTask and only register the device.
	 */
	private static boolean loggedOut;
	
	/**
	 * alertDialog is built once in onCreate and reused by showMessage; infoDialog is rebuilt on
	 * every showErrorDialog call.
	 */
	AlertDialog alertDialog, infoDialog;

	private AccountManager accountManager;
	/**
	 * Set by onActivityResult for request code 0 (1 on RESULT_OK, otherwise 0) and kept across
	 * recreation under the "sign_in_progress" key.
	 */
	private int signInProgress;

	private EditText emailInput;
	private EditText passwordInput;
	private View mainPanel;
	private View loadingPanel;
	private View welcomePanel;
	private View signUpPanel;
	private TextView statusText;

	private EditText signUpEmail;
	private EditText signUpPassword;
	private EditText signUpConfirm;
	private EditText signUpBirthday;

	
	private CallbackManager callbackManager;
	/**
	 * Validates the sign-in form and, if it passes, queues SignInTask at priority 600. The
	 * password is checked before the email, so when both are bad the email field ends up focused;
	 * for example an empty email and the 5-character password "abc12" mark both fields and focus
	 * the email.
	 */
	private void attemptSignIn() {
		// Reset errors.
		emailInput.setError(null);
		passwordInput.setError(null);
		View focusView = null;
		boolean cancel = false;

		email = emailInput.getText().toString();

		password = passwordInput.getText().toString();

		if (TextUtils.isEmpty(password)) {
			passwordInput.setError(getString(R.string.error_field_required));
			focusView = passwordInput;
			cancel = true;
		} else if (password.length() < 6) {
			// Only the length is checked: 6 characters pass, 5 fail.
			passwordInput.setError(getString(R.string.error_invalid_password));
			focusView = passwordInput;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {

			emailInput.setError(getString(R.string.error_field_required));
			focusView = emailInput;
			cancel = true;
		} else if (!email.contains("@")) {
			// Any single "@" is enough, so "a@" passes.
			emailInput.setError(getString(R.string.error_invalid_email));
			focusView = emailInput;
			cancel = true;

		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Attempt sign in with the account specified by the sign in form.
			statusText.setText(R.string.status_signing_in);
			// false selects the sign-in layout: the keyboard is hidden from the email field, and
			// the welcome panel fades only if it is showing.
			showProgress(true, false);

			// The task reads the email and password fields set above when it runs, not at
			// construction.
			PriorityTask task = new SignInTask("signIn", this);
			task.setPriority(600);
			getExecutor().execute(task);
		
		}
	}

	/**
	 * Runs the same password and email checks as attemptSignIn, and also requires the confirm and
	 * birthday fields. Each failing check overwrites focusView, so the last failing field in the
	 * order password, email, confirm, birthday gets the focus; an empty birthday therefore always
	 * takes it.
	 */
	private void attemptSignUp() {
		// Reset errors.
		signUpEmail.setError(null);
		signUpPassword.setError(null);
		signUpConfirm.setError(null);
		signUpBirthday.setError(null);
		View focusView = null;
		boolean cancel = false;

		email = signUpEmail.getText().toString();
		password = signUpPassword.getText().toString();
		confirmPassword = signUpConfirm.getText().toString();
		// Holds the text written by showDatePicker in day/month/year form and is sent to the
		// server as it is.
		birthday = signUpBirthday.getText().toString();

		if (TextUtils.isEmpty(password)) {
			signUpPassword.setError(getString(R.string.error_field_required));
			focusView = signUpPassword;
			cancel = true;
		} else if (password.length() < 6) {
			signUpPassword.setError(getString(R.string.error_invalid_password));
			focusView = signUpPassword;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {

			signUpEmail.setError(getString(R.string.error_field_required));
			focusView = signUpEmail;
			cancel = true;
		} else if (!email.contains("@")) {
			signUpEmail.setError(getString(R.string.error_invalid_email));
			focusView = signUpEmail;
			cancel = true;
		}

		if (TextUtils.isEmpty(confirmPassword)) {
			signUpConfirm.setError(getString(R.string.error_field_required));
			focusView = signUpConfirm;
			cancel = true;
		}

		if (TextUtils.isEmpty(birthday)) {
			signUpBirthday.setError(getString(R.string.error_field_required));
			focusView = signUpBirthday;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt sign up and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Attempt to register the account specified by the sign up form.
			statusText.setText(R.string.status_signing_in);
			// true hides the keyboard from the sign-up email field and fades the sign-up panel
			// instead of the welcome panel.
			showProgress(true, true);

			PriorityTask task = new SignUpTask("signUp", this);
			task.setPriority(600);
			getExecutor().execute(task);
		
		}
	}

	/**
	 * Clears the Facebook SDK's current login so the next press of the Facebook button starts a
	 * new login.
	 */
	public static void logOutFacebook(Context context) {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Records the signed-in account with the AccountManager and returns it to the caller. The
	 * account name is the typed email and its type comes from the ACCOUNT_TYPE extra. The auth
	 * token is the server's user id as text, so user id 42 gives the token "42". When the intent
	 * carried no AccountManager.KEY_ACCOUNT_NAME extra, the account is added first and given that
	 * token.
	 */
	private void finishSignIn(AuthResponseObject result) {
		final String accountName = getIntent().getStringExtra(
				AccountManager.KEY_ACCOUNT_NAME);
		final Account account = new Account(email, getIntent()
				.getStringExtra("ACCOUNT_TYPE"));
		if (accountName == null) {
			Log.d("SignIn", "> No account exists yet");
			final String authToken = String.valueOf(result.getUserId());

			accountManager.addAccountExplicitly(account, password, null);
			accountManager.setAuthToken(account, authType, authToken);
			final Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			intent.putExtra(AccountManager.KEY_PASSWORD, password);
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
			intent.putExtra("booleanResult", true);
			// setResultBundle passes the extras to the base class, and setResult returns the same
			// intent to a caller waiting for a result.
			setResultBundle(intent.getExtras());
			setResult(RESULT_OK, intent);
			finish();
		}

		// Runs for both new and existing accounts and stores the password that was just used.
		accountManager.setPassword(account, password);

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		intent.putExtra(AccountManager.KEY_PASSWORD, password);
		intent.putExtra(AccountManager.KEY_AUTHTOKEN,
				String.valueOf(result.getUserId()));
		intent.putExtra("booleanResult", true);
		setResultBundle(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void finishSignUp(AuthResponseObject result) {
		// The sign-up carries no device id: signing in with the new account links this device to
		// it, and finishSignIn then adds the account.
		PriorityTask task = new SignInTask("signIn", this);
		task.setPriority(600);
		getExecutor().execute(task);
	}

	/**
	 * Does the same as finishSignIn for a social login, except that the account password is empty
	 * and the profile link, full name, gender, social type and birthdate are stored as account
	 * user data.
	 */
	private void finishSocialLogin(AuthResponseObject res, String mail,
			String profileId, String name, String gender, String socialType,
			long birthday) {
		try {
			// Copies the server's profile fields into a JSON object. A gender of "m" in any case
			// maps to "Male" and anything else to "Female"; a user type of "subscribed" maps to
			// "True".
			JSONObject userProperties = new JSONObject();
			userProperties.put("image_url", res.getAvatarUrl());
			userProperties.put("$name", res.getDisplayName());
			userProperties.put("$email", mail);
			userProperties.put("secondary_email", res.getSecondaryEmail());
			userProperties.put("gender",
					res.getGender().equalsIgnoreCase("m") ? "Male" : "Female");
			userProperties.put("birthday", res.getBirthday());
			userProperties.put("$phone", res.getPhone());
			userProperties
					.put("current_purchase", res.getUserType()
							.equalsIgnoreCase("subscribed") ? "True" : "False");
			userProperties.put("expired_date", res.getExpiredDate());
			userProperties.put("registered_date", res.getRegisteredDate());
			userProperties.put("device_id", res.getDeviceId());
		} catch (JSONException e) {
			Log.e("EbookReader", "Unable to add properties to JSONObject", e);
		}

		final String accountName = getIntent().getStringExtra(
				AccountManager.KEY_ACCOUNT_NAME);
		// Chooses the account name. For SMS logins it is the phone number, or the user id when the
		// phone is empty (user id 42 gives "42"). For other logins it is the email when present,
		// otherwise the profile id.
		String userName = "";
		if (socialType.equals("SMS")) {
			if (res.getPhone().equals(""))
				userName = "" + res.getUserId();
			else
				userName = res.getPhone();
		} else {
			if (mail != null && !mail.isEmpty())
				userName = mail;
			else
				userName = profileId;
		}

		Account account = null;
		try {
			account = new Account(userName, getIntent().getStringExtra(
					"ACCOUNT_TYPE"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (accountName == null) {
			Log.d("SocialLogin", "> No account exists yet");
			final String authToken = String.valueOf(res.getUserId());

			accountManager.addAccountExplicitly(account, "", null);

			accountManager.setAuthToken(account, authType, authToken);

			accountManager.setUserData(account,
					"auth-social-profile-link", profileId);
			accountManager.setUserData(account,
					"auth-social-full-name", name);
			accountManager.setUserData(account, "auth-social-gender",
					gender);
			accountManager.setUserData(account, "auth-social-type",
					socialType);
			// The birthday is stored as text; the Facebook path always passes 0, which gives "0".
			accountManager.setUserData(account,
					"auth-social-birthdate", String.valueOf(birthday));

			final Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			intent.putExtra(AccountManager.KEY_PASSWORD, "");
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
			intent.putExtra("booleanResult", true);
			setResultBundle(intent.getExtras());
			setResult(RESULT_OK, intent);
			finish();
		}
		accountManager.setPassword(account, "");

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		intent.putExtra(AccountManager.KEY_PASSWORD, "");
		intent.putExtra(AccountManager.KEY_AUTHTOKEN,
				String.valueOf(res.getUserId()));
		intent.putExtra("booleanResult", true);
		setResultBundle(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
		
	}

	private void showHelp() {
	}

	private CustomViewFlipper bannerFlipper;
	private CountDownTimer flipTimer;

	/**
	 * Starts the welcome banner: a timer shows the next page every 3 seconds, and horizontal
	 * swipes step forward or back with matching slide animations.
	 */
	private void setupBanner() {
		bannerFlipper = (CustomViewFlipper) this
				.findViewById(R.id.login_viewfliper);

		final Animation prevInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left);
		final Animation prevOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		final Animation nextInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		final Animation nextOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left);

		// setY is in pixels, so the banner sits 150 pixels down on every screen density.
		bannerFlipper.setY(150);
		bannerFlipper.setInAnimation(nextInAnimation);
		bannerFlipper.setOutAnimation(nextOutAnimation);

		bannerFlipper.setFlipInterval(3000);

		// Advances the banner every 3 seconds and restarts itself, until onDestroy cancels it.
		this.flipTimer = new CountDownTimer(3000, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			// A swipe back may have left the reverse animations in place, so the forward pair is
			// set again before each timed step.
			public void onFinish() {
				bannerFlipper.setInAnimation(nextInAnimation);
				bannerFlipper.setOutAnimation(nextOutAnimation);
				bannerFlipper.showNext();
				flipTimer.start();
			}

		};
		flipTimer.start();
		// Swiping right goes back with the reverse animations and swiping left goes forward;
		// vertical swipes and taps do nothing.
		bannerFlipper.setOnTouchListener(new GestureNavigationListener(this) {
			@Override
			public void onSwipeRight() {
				bannerFlipper.setInAnimation(prevInAnimation);
				bannerFlipper.setOutAnimation(prevOutAnimation);
				bannerFlipper.showPrevious();
			}

			@Override
			public void onSwipeLeft() {
				bannerFlipper.setInAnimation(nextInAnimation);
				bannerFlipper.setOutAnimation(nextOutAnimation);
				bannerFlipper.showNext();
			}

			@Override
			public void onSwipeUp() {
			}

			@Override
			public void onSwipeDown() {
			}

			@Override
			public void onTap(float x) {
			}
		});

	}

	/**
	 * Leaves login for the store. It removes the first stored account of the fixed account type,
	 * clears the saved user id and the session device id, then starts StoreActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void openStore() {
		Account[] accounts = accountManager
				.getAccountsByType("com.vellaza.android.auth");
		if (accounts.length != 0) {
			invalidateToken(accounts[0], "Full access");
		}
		app.settings.setUserId("");
		app.session.deviceId = "";

		Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Writes the message with a timestamp to a text file in external storage. The old file is
	 * deleted first, so only the latest error is kept. The help panel button attaches this file to
	 * the support email. Write failures are only printed.
	 */
	private void logError(String msg) {
		String storagePath = Environment.getExternalStorageDirectory()
				.toString();
		File logFile = new File(storagePath, "vnb_login_error" + ".txt");
		if (logFile.exists()) {
			logFile.delete();
		}

		try {
			FileOutputStream outputStream = new FileOutputStream(logFile);

			PrintWriter writer = new PrintWriter(outputStream);
			writer.println(CommonUtils.getFormattedDateTime());
			writer.println(msg);
			writer.flush();
			writer.close();

			outputStream.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void showProgress(final boolean show, final boolean signUp) {
		// Fades the progress panel in or out over the active form.
		if (signUp) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(signUpEmail.getWindowToken(), 0);
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Each panel is made visible before its alpha animation so the fade can be seen. The
			// end listener then sets the final state: with show true the form ends GONE and the
			// loading panel VISIBLE, and with false the reverse.
			loadingPanel.setVisibility(View.VISIBLE);
			loadingPanel.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loadingPanel.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			signUpPanel.setVisibility(View.VISIBLE);
			signUpPanel.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							signUpPanel
									.setVisibility(show ? View.GONE
											: View.VISIBLE);
						}
					});
		} else {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			loadingPanel.setVisibility(View.VISIBLE);
			loadingPanel.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							loadingPanel.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
			// The welcome panel fades only when it is on screen, so signing in from the email form
			// leaves it hidden.
			if (welcomePanel.getVisibility() == View.VISIBLE) {
				welcomePanel.setVisibility(View.VISIBLE);
				welcomePanel.animate().setDuration(shortAnimTime)
						.alpha(show ? 0 : 1)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								welcomePanel
										.setVisibility(show ? View.GONE
												: View.VISIBLE);
							}
						});
			}
		}
	}

	/**
	 * Switches from the welcome panel to the email sign-in form.
	 */
	private void showLoginPanel() {
		welcomePanel.setVisibility(View.GONE);
		mainPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the sign-up form and binds its fields. These views are looked up here, not in
	 * onCreate, so attemptSignUp and showProgress with signUp true rely on this method having run
	 * first. The shared password is cleared so that a value from the sign-in form is not reused.
	 */
	private void showSignUpForm() {
		mainPanel.setVisibility(View.GONE);
		signUpPanel.setVisibility(View.VISIBLE);

		signUpEmail = (EditText) findViewById(R.id.sign_up_email_input);
		signUpPassword = (EditText) findViewById(R.id.sign_up_password_input);
		signUpConfirm = (EditText) findViewById(R.id.sign_up_confirm_input);
		signUpBirthday = (EditText) findViewById(R.id.sign_up_birthday_input);
		password = "";
		signUpPassword.setText("");
		// Tapping the birthday field opens the date picker, which fills in the field.
		signUpBirthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v("SignUpForm", "showDateTimePicker ");
				showDatePicker();

			}
		});

		View registerButton = findViewById(R.id.sign_up_button);
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignUp();
			}
		});
	}

	/**
	 * Queues SocialLoginTask at priority 600 with the provider's profile data. When offline it
	 * shows the no-internet dialog with exitOnOk true, so Retry opens the store.
	 */
	private void startSocialLogin(String email, String profileId, String name,
			String gender, String socialType, long birthday) {
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showProgress(true, false);

			PriorityTask task = new SocialLoginTask("socialLogin", this, email, profileId,
					name, gender, socialType, birthday);
			task.setPriority(600);
			getExecutor().execute(task);
		} else {
			showErrorDialog(getString(R.string.error_no_internet) + "2", true);
		}
	}

	/**
	 * The application must implement TaskQueueProvider; every task in this class runs through the
	 * queue it returns.
	 */
	public TaskQueue getExecutor() {
		return ((TaskQueueProvider) getApplication()).getTaskQueue();
	}

	/**
	 * Invalidates the auth token for the account and removes the account.
	 * 
	 * @param account
	 * @param authTokenType
	 */
	protected void invalidateToken(Account account, String authTokenType) {
		// Fetch the current auth token, then invalidate it and remove the
		// account on a background thread.
		final AccountManagerFuture<Bundle> future = this.accountManager
				.getAuthToken(account, authTokenType, null, this, null, null);
		// AccountManagerFuture.getResult blocks until the token is available, so it must run off
		// the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An exception at any step is only printed and skips the steps after it.
					final Bundle bundle = future.getResult();
					final String authToken = bundle
							.getString(AccountManager.KEY_AUTHTOKEN);
					accountManager.invalidateAuthToken(account.type, authToken);

					((SkyApplication) getApplication()).settings.setUserId("");

					accountManager.removeAccount(account, null, null);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Shows a dialog that cannot be cancelled and whose only button is Retry; an empty or null
	 * message shows nothing. With a network, Retry either opens the store (exitOnOk) or repeats
	 * the startup logout and device registration. Without a network it shows this dialog again
	 * with a new message.
	 */
	public void showErrorDialog(String msg, final boolean exitOnOk) {
		if (TextUtils.isEmpty(msg))
			return;

		infoDialog = new AlertDialog.Builder(this).create();
		infoDialog.setCancelable(false);
		infoDialog.setCanceledOnTouchOutside(false);
		infoDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (NetworkUtils
								.isNetworkAvailable(getApplicationContext())) {
							if (exitOnOk)
								openStore();
							else {
								// Repeats the sequence at the end of onCreate, so the two places
								// must change together.
								progressDialog.show();
								if (!loggedOut) {
									LogoutTask logoutTask = new LogoutTask("logout", LoginActivity.this); 
									getExecutor().execute(logoutTask);
								}

								RegisterDeviceTask registerTask = new RegisterDeviceTask("registerDevice",
										LoginActivity.this);
								getExecutor().execute(registerTask);

							}
						} else
							showErrorDialog(getString(R.string.error_no_internet)
									+ "12", exitOnOk);
					}
				});
		infoDialog.setMessage(msg);
		infoDialog.show();
	}

	/**
	 * Shows the custom exit dialog. Exit dismisses it and then sends the home intent without
	 * finishing this activity; Dismiss only closes the dialog.
	 */
	public void showExitDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View customDialogView = inflater.inflate(R.layout.customdialog_exit,
				null);
		
		Button btnExit = (Button) customDialogView
				.findViewById(R.id.dialog_exit_button);
		Button btnDismiss = (Button) customDialogView
				.findViewById(R.id.dialog_dismiss_button);
		final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
		dialog.setView(customDialogView, 0, 0, 0, 0);
		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Go to the home screen after a short delay.
				new CountDownTimer(300, 1000) {

					public void onTick(long millisUntilFinished) {
					}

					// Fires once after 300 ms. Because the 1000 ms interval is longer than the
					// total, onTick never runs.
					public void onFinish() {
						Intent intent = new Intent(Intent.ACTION_MAIN);
					    intent.addCategory(Intent.CATEGORY_HOME);
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    startActivity(intent);
					}
				}.start();

			}
		});

		btnDismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialog;
		dialog.show();
		
	}
	

	Calendar selectedDate;

	/**
	 * Opens a date picker set to today and writes the chosen date as day/month/year. The picker's
	 * month is zero-based, so month index 0 and day 5 give "5/1/" followed by the year.
	 */
	public void showDatePicker() {
		Calendar cal = Calendar.getInstance();
		selectedDate = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker datePicker,
							int year, int month, int day) {
						selectedDate.set(year, month, day);
						signUpBirthday.setText(day
								+ "/"
								+ String.valueOf(month + 1)
								+ "/" + year);

					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	/**
	 * Shows msg in the shared alertDialog or, when showDialog is false, as a centred long toast
	 * posted through runOnUiThread; empty messages are dropped. When a status is given, an Open
	 * button opens the browser at error_url followed by the status without its sign, so -202
	 * becomes "202".
	 */
	public void showMessage(boolean showDialog, final String msg,
			final Integer status) {
		if (TextUtils.isEmpty(msg))
			return;

		if (showDialog) {
			alertDialog.setMessage(msg);
			if (status != null) {
				// Buttons set here stay on the shared dialog for later messages.
				alertDialog.setButton(Dialog.BUTTON_POSITIVE,
						getString(R.string.open),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(getString(R.string.error_url)
														+ Math.abs(status)));
								startActivity(browserIntent);
								if (status == -202)
									finish();
							}
						});
				// For -202, both buttons finish the activity after their action.
				if (status == -202) {
					alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
							getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
				}
			}

			alertDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getBaseContext(), msg,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});

		}
	}

	/**
	 * Request code 0 records sign-in progress. Every result is also passed to the Facebook
	 * CallbackManager, which the LoginButton callback depends on to report its outcome.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				this.signInProgress = 1;
			} else {
				this.signInProgress = 0;
			}
		}

		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back steps from sign-up to the email form, then from the email form to the welcome
		// panel, then from the welcome panel to the exit dialog. The header's left button reuses
		// this method.
		if (signUpPanel.getVisibility() == View.VISIBLE) {
			mainPanel.setVisibility(View.VISIBLE);
			signUpPanel.setVisibility(View.GONE);
			// Clears the shared password and the sign-in password field when leaving the sign-up
			// form.
			password = "";
			passwordInput.setText("");

		} else if (mainPanel.getVisibility() == View.VISIBLE) {
			welcomePanel.setVisibility(View.VISIBLE);
			mainPanel.setVisibility(View.GONE);
		} else if (welcomePanel.getVisibility() == View.VISIBLE) {
			showExitDialog();
		}
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs the hash of the app's signing certificate.
		try {
		    // Errors from the package lookup and from the digest are ignored, so startup goes on
		    // without the log line.
		    PackageInfo info = getPackageManager().getPackageInfo("com.vellaza.android", 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		        }
		} catch (NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		
		// Runs before the startup tasks below, which read app.session.deviceId.
		app = (SkyApplication) getApplication();
		app.initialize();
		
		// Created before the Facebook button is registered, and used by onActivityResult.
		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.activity_login);
	
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		// The default Close button only dismisses the dialog; showMessage may replace the buttons
		// later.
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
				getString(R.string.close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// Restores the value saved by onSaveInstanceState, or 0 when the key is absent.
		if (savedInstanceState != null) {
			this.signInProgress = savedInstanceState.getInt("sign_in_progress",
					0);
		}

		this.apiService = ApiClient.getInstance(this,
				CommonUtils.getBaseUrl(getApplicationContext()));

		this.accountManager = AccountManager.get(getBaseContext());

		// Pre-fills the email field when the caller named an account.
		final String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
		this.authType = getIntent().getStringExtra("AUTH_TYPE");
		if (this.authType == null) {
			authType = "Full access";
		}


		this.emailInput = (EditText) findViewById(R.id.email_input);
		if (accountName != null) {
			this.emailInput.setText(accountName);
		}

		((TextView) findViewById(R.id.terms_text))
				.setMovementMethod(LinkMovementMethod.getInstance());

		this.passwordInput = (EditText) findViewById(R.id.password_input);
		this.passwordInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Fires on the login IME action id or on IME_ACTION_UNSPECIFIED, which is
						// also the value passed for the Enter key.
						if (id == R.id.login
								|| id == EditorInfo.IME_ACTION_UNSPECIFIED) {
							attemptSignIn();
							return true;
						}
						return false;
					}
				});

		this.mainPanel = findViewById(R.id.main_panel);
		this.loadingPanel = findViewById(R.id.loading_panel);
		this.signUpPanel = findViewById(R.id.sign_up_form);
		this.statusText = (TextView) findViewById(R.id.status_text);
		this.welcomePanel = findViewById(R.id.welcome_panel);

		((LoginButton) findViewById(R.id.login_facebook)).registerCallback(callbackManager,
				new FacebookCallback() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						// Facebook errors are only written to the log file, and a cancelled login
						// does nothing.
						logError(exception.getMessage());
					}

					@Override
					public void onSuccess(Object result) {
						handleAccessToken((LoginResult) result);
					}

					public void handleAccessToken(LoginResult loginResult) {
						// Requests the user's profile. onCompleted reads id, name, then email and
						// gender, and starts the social login with whatever it managed to read.
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
									public void onCompleted(JSONObject user,
											GraphResponse response) {
										// No social login starts when the request returned no
										// user.
										if (user == null)
											return;
										String id = "";
										String name = "";
										String mail = "";
										try {
											// A missing id still starts the login, with an empty
											// profile id.
											id = user.getString("id");
										} catch (IndexOutOfBoundsException e) {
											startSocialLogin(mail, id, name,
													"", "facebook", 0L);
											return;
										} catch (JSONException e) {
											startSocialLogin("", id, name, "",
													"facebook", 0L);
											return;
										}

										try {
											name = user.getString("name");
										} catch (IndexOutOfBoundsException e) {
											name = "";
											startSocialLogin(mail, id, name,
													"", "facebook", 0L);
											return;
										} catch (JSONException e) {
											name = "";
											startSocialLogin("", id, name, "",
													"facebook", 0L);
											return;
										}

										try {
											mail = user.getString("email");
											String gender = user
													.getString("gender");

											// The gender becomes its first letter in upper case,
											// so "male" gives "M". An empty gender makes charAt
											// throw IndexOutOfBoundsException, which is caught
											// below and passes an empty gender. A JSONException
											// from a missing email or gender starts the login with
											// an empty email and an empty gender.
											startSocialLogin(mail != null ? mail : "", id, name,
													(gender != null) ? String
															.valueOf(gender
																	.charAt(0))
															.toUpperCase() : "",
													"facebook", 0L);
										} catch (IndexOutOfBoundsException e) {
											startSocialLogin(mail != null ? mail : "", id, name,
													"", "facebook", 0L);
										} catch (JSONException e) {
											startSocialLogin("", id, name, "",
													"facebook", 0L);
										}
									}
								});

						Bundle parameters = new Bundle();
						parameters.putString("fields",
								"id,name,email,gender, birthday");
						request.setParameters(parameters);
						request.executeAsync();

					}

				});

		findViewById(R.id.help_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showHelp();
					}
				});

		findViewById(R.id.forgot_password_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		findViewById(R.id.login_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						attemptSignIn();

					}
				});

		findViewById(R.id.register_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showSignUpForm();
					}
				});

		findViewById(R.id.help_panel_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a support email to the support_email resource. It attaches the
						// login error file when that file exists and fills support_body with the
						// device make-model-product, OS release, app versionName, session device
						// id and current time.
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto",
										getString(R.string.support_email), null));
						intent.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.email_subject));

						String storagePath = Environment
								.getExternalStorageDirectory().toString();
						File logFile = new File(storagePath,
								"vnb_login_error" + ".txt");
						if (logFile.exists()) {
							Uri uri = Uri.fromFile(logFile);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
						}

						try {
							// The empty string and -1 fill the first two format arguments. If the
							// package lookup fails, no body text is added and the chooser still
							// opens.
							intent.putExtra(
									Intent.EXTRA_TEXT,
									String.format(
											getString(R.string.support_body),
											"",
											-1,
											Build.MANUFACTURER
													+ "-"
													+ Build.MODEL
													+ "-"
													+ Build.PRODUCT,
											Build.VERSION.RELEASE,
											getPackageManager().getPackageInfo(
													getPackageName(), 0).versionName,
											app.session.deviceId, CommonUtils
													.getFormattedDateTime()));
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
						Intent chooser = Intent.createChooser(intent, "");
						chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(chooser);
					}
				});

		findViewById(R.id.back_to_welcome_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoginPanel();
					}
				});

		findViewById(R.id.contact_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getString(R.string.contact_url)));
						startActivity(browserIntent);
					}
				});

		findViewById(R.id.header_left_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		// Startup handshake: logout, skipped once one has succeeded in this process, then device
		// registration, whose success queues SendPublicKeyTask. The tasks dismiss the progress
		// dialog shown here.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			progressDialog.show();
			if (!loggedOut) {
				LogoutTask logoutTask = new LogoutTask("logout", this);
				getExecutor().execute(logoutTask);
			}
			RegisterDeviceTask registerTask = new RegisterDeviceTask("registerDevice", this);
			getExecutor().execute(registerTask);
			
		} else {
			// exitOnOk is false, so Retry later runs this same handshake.
			showErrorDialog(getString(R.string.error_no_internet) + "1", false);
		}

		// Runs last, so flipTimer exists by the time onDestroy cancels it.
		setupBanner();

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-restarting banner timer; without this it would keep advancing the flipper
		// after the activity is destroyed.
		flipTimer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("sign_in_progress", this.signInProgress);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Logs out the session device id. logoutResult stays 0 if the call throws, and onFinished
	 * treats 0 as an error.
	 */
	class LogoutTask extends ActivityTask {
		int logoutResult;
		Activity activity;

		public LogoutTask(Object target, Activity activity) {
			super(target, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				logoutResult = apiService.logout(app.session.deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					// 1 and -251 count as logged out and dismiss the progress dialog. -889 counts
					// as logged out but leaves the dialog for RegisterDeviceTask to dismiss. Any
					// other value, including 0, shows the Retry dialog.
					if (logoutResult == 1 || logoutResult == -251) {
						progressDialog.dismiss();
						loggedOut = true;
					} else if (logoutResult == -889) {
						loggedOut = true;
					} else {
						showErrorDialog(getString(R.string.error_no_internet)
								+ "11", false);
					}
				} else {
					showErrorDialog(getString(R.string.error_no_internet)
							+ "13", false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Registers the device with its manufacturer, its model plus product, "Android" and the OS
	 * release.
	 */
	class RegisterDeviceTask extends ActivityTask {
		int registerResult;
		Activity activity;

		public RegisterDeviceTask(Object target, Activity activity) {
			super(target, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				registerResult = apiService.registerDevice(app.session.deviceId,
						Build.MANUFACTURER, Build.MODEL + " " + Build.PRODUCT,
						"Android", Build.VERSION.RELEASE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				progressDialog.dismiss();
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

					// A positive result is passed to SendPublicKeyTask as its action. -1 shows a
					// Retry dialog listing the device details. Other values show the server's
					// error text as a toast.
					if (registerResult > 0) {
						ActivityTask sendKeyTask = new SendPublicKeyTask(
								"sendPublicKey", LoginActivity.this,
								registerResult);
						getExecutor().execute(sendKeyTask);
					}

					else if (registerResult == -1) {
						showErrorDialog(
								getString(R.string.error_no_internet)
										+ "8"
										+ " \n"
										+ " deviceId: "
										+ app.session.deviceId
										+ " deviceName: "
										+ Build.MANUFACTURER
										+ " deviceModel: "
										+ Build.MODEL
										+ " "
										+ Build.PRODUCT
										+ " deviceOsVersion: "
										+ Build.VERSION.RELEASE, false);
					} else {
						showMessage(false, CommonUtils.getErrorMessage(
								activity, registerResult), registerResult);
					}
				} else {
					// Being offline here shows the shared alert dialog, not the Retry dialog.
					showMessage(true,
							getString(R.string.error_no_internet) + "9", null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Signs in with the shared email and password and the session device id. A null response
	 * covers both a thrown call and no reply.
	 */
	class SignInTask extends ActivityTask {
		AuthResponseObject response;
		Activity activity;

		public SignInTask(Object target, Activity activity) {
			super(target, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				response = apiService.signIn(app.session.deviceId, email, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					if (response != null) {
						// On success the user id is saved before finishSignIn runs. On a refusal,
						// the server's message and status go to showMessage, so a status can add
						// the Open button, and the sign-in form is shown again.
						if (response.getResponse()) {
							app.settings.setUserId(String.valueOf(response.getUserId()));
							showMessage(false, getString(R.string.message_authorized), null);
							finishSignIn(response);
						} else {
							showMessage(true, response.getMessage(),
									response.getStatus());
							showProgress(false, false);
						}
					} else {
						showMessage(true, getString(R.string.not_connect), null);
						showProgress(false, false);
					}
				} else {
					showMessage(true, getString(R.string.error_no_internet) + "3", null);
					showProgress(false, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showProgress(false, false);
			}
		}
	}

	/**
	 * Registers the shared email, password and birthday text, with an empty string as the third
	 * argument. Success continues in finishSignUp.
	 */
	class SignUpTask extends ActivityTask {
		AuthResponseObject response;
		Activity activity;

		public SignUpTask(Object target, Activity activity) {
			super(target, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				response = apiService.signUp(email, password,
						"", birthday);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					if (response != null) {
						if (response.getResponse()) {
							showMessage(false, getString(R.string.message_welcome), null);
							finishSignUp(response);

						} else {
							showMessage(true, response.getMessage(),
									response.getStatus());
							// true brings back the sign-up panel rather than the welcome panel.
							showProgress(false, true);
						}
					} else {
						showMessage(true, getString(R.string.not_connect), null);
						showProgress(false, true);
					}
				} else {
					showMessage(true, getString(R.string.error_no_internet) + "4", null);
					showProgress(false, true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showProgress(false, true);
			}
		}
	}
	
	/**
	 * Sends the session public key for the device id. action holds the registration result from
	 * RegisterDeviceTask.
	 */
	class SendPublicKeyTask extends ActivityTask {
		CommonJsonResponse response;
		int action;
		Activity activity;

		public SendPublicKeyTask(Object target, Activity activity, int action) {
			super(target, activity);
			this.activity = activity;
			this.action = action;
		}

		@Override
		public void doWork() {
			try {
				response = apiService.sendPublicKey(app.session.deviceId, app.session.publicKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					if (response != null) {
						if (response.getResult() > 0) {
							progressDialog.dismiss();
							// Only when the registration result was 11 and an account of the fixed
							// type already exists does the activity finish with RESULT_OK,
							// skipping the login forms.
							if (action == 11) {
								if (accountManager.getAccountsByType(
										"com.vellaza.android.auth").length != 0) {
									setResult(RESULT_OK);
									finish();
								}

							}
						} else {
							// A result of zero or less shows the server's message with the result
							// as status and leaves the progress dialog up.
							showMessage(true, response.getMessage(),
									response.getResult());
						}
					}
				} else {
					showMessage(true,
							getString(R.string.error_no_internet) + "10", null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Carries the provider's profile data so finishSocialLogin can store it; the server receives
	 * only the device id and the profile id.
	 */
	class SocialLoginTask extends ActivityTask {

		
		String email, profileId, name, gender, socialType;
		long birthday;
		AuthResponseObject response;
		Activity activity;

		public SocialLoginTask(Object target, Activity activity, String email,
				String profileId, String name, String gender,
				String socialType, long birthday) {
			super(target, activity);
			this.email = email;
			this.profileId = profileId;
			this.name = name;
			this.gender = gender;
			this.socialType = socialType;
			this.birthday = birthday;
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				response = apiService.socialLogin(app.session.deviceId, profileId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					if (response != null) {
						if (response.getResponse()) {

							((SkyApplication) getApplication()).settings.setUserId(String
									.valueOf(response.getUserId()));
							showMessage(false, getString(R.string.message_authorized), null);
							finishSocialLogin(response, email, profileId, name, gender, socialType,
									birthday);
						} else {
							// On a refusal the Facebook session is cleared so the next attempt
							// starts fresh, and the welcome panel comes back.
							logOutFacebook(activity);
							loadingPanel.setVisibility(View.GONE);
							welcomePanel.setVisibility(View.VISIBLE);
							showMessage(true, response.getMessage(),
									response.getStatus());
						}
					} else {
						loadingPanel.setVisibility(View.GONE);
						welcomePanel.setVisibility(View.VISIBLE);
						logOutFacebook(activity);
						// No response, or no network below, shows the dialog with exitOnOk true,
						// so Retry opens the store.
						showErrorDialog(getString(R.string.error_no_internet)
								+ "6", true);
					}
				} else {
					loadingPanel.setVisibility(View.GONE);
					welcomePanel.setVisibility(View.VISIBLE);
					logOutFacebook(activity);
					showErrorDialog(getString(R.string.error_no_internet)
							+ "7", true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
