/*
 * Runs the app's settings screen: a ViewFlipper whose child 0 is the menu and child 1 a friends
 * list, plus two toggle rows that mirror a CloudSetting fetched through the repository. The menu
 * rows share one click listener, which by view id starts other activities or external intents, or
 * queues a network task on getTaskQueue(). Each inner ActivityTask subclass stores its repository
 * result in a field during doWork and reads it back in onFinished. onFinished then updates the
 * activity's shared state: cloudSetting, the friends list that FriendsAdapter renders, and the
 * adapter's position-keyed follow states. Logging out clears the stored credentials, the account,
 * the locally stored books with their files and records, and the Facebook login, then finishes the
 * activity.
 */
package com.syrevan.epubtest;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.syrevan.epubtest.model.CloudSetting;
import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserProfile;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import app.reader.DisplayUtils;
import app.reader.PathHolder;
import icon.IconDrawable;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingActivity extends BaseActivity {
	/**************************** DECLARE ******************************/
	private SkyApplication skyApplication;
	/**
	 * Last CloudSetting accepted from the repository. It starts as a fresh CloudSetting so the
	 * toggle handlers can read it before CloudSettingTask finishes, and UpdateCloudSettingTask
	 * copies its notify-refer value into each update.
	 */
	private CloudSetting cloudSetting;
	/**
	 * notifyFollowToggle and publicListToggle are rows whose end compound drawable is the on/off
	 * icon; their touch listeners measure against that icon's width.
	 */
	private TextView versionView, titleView, findFriendsButton, notifyFollowToggle, publicListToggle;
	private Button logoutButton;
	private ViewFlipper viewFlipper;
	private FriendsAdapter friendsAdapter;
	/**
	 * Same list instance that FriendsAdapter holds, so FindFriendsTask refills it in place instead
	 * of replacing it.
	 */
	private ArrayList<UserProfile> friends;
	/**
	 * userId and userName are read from the launching intent's extras and only feed the feedback
	 * email; they keep these defaults when the intent has no extras.
	 */
	private int userId = -1;
	private String userName = "";
	/**
	 * The two icons differ only in glyph; CloudSettingTask and UpdateCloudSettingTask choose one
	 * per flag.
	 */
	private IconDrawable onDrawable, offDrawable;
	private Drawable forwardDrawable;
	/***************************** FACEBOOK PART ****************************/
	private ShareDialog shareDialog;
	/**
	 * Facebook SDK callbacks arrive only because onActivityResult forwards results to this
	 * manager.
	 */
	private CallbackManager callbackManager;
	/**
	 * Reports the outcome of a share through showError; cancelling shows nothing.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {

		}

		@Override
		public void onError(FacebookException error) {
			showError(false, String.format("Error: %s", error.toString()), null);
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			showError(false, getString(R.string.facebookShareSuccess), null);
		}
	};
	/***************************** OVERRIDE ****************************/
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook CallbackManager so that shareCallback receives share
		// outcomes.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// Child 0 is the settings menu. Any other child (the friends list) is backed out of within
		// the activity instead of closing it.
		if (viewFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// When the activity was started directly on the friends screen, back closes it
				// instead of revealing the menu.
				if (bundle.getBoolean("open-find-friends-screen", false)) {
					finish();
				}
				viewFlipper.setDisplayedChild(0);
				titleView.setText(getString(R.string.titleSettings));
			} else {
				viewFlipper.setDisplayedChild(0);
				titleView.setText(getString(R.string.titleSettings));
			}
		}
	}
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		/***************** FACEBOOK PART **********************/
		skyApplication = (SkyApplication) getApplication();
		// The CallbackManager has to exist before registerCallback, so that the share dialog has
		// somewhere to deliver results.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		inflateContent(R.layout.activity_app_setting);
		//create content
		TextView versionCodeView = (TextView)findViewById(R.id.app_setting_textview_version_code);
		// If the package lookup throws, the version label keeps its layout text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			versionCodeView.setText(getString(R.string.version) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView settings = (TextView)findViewById(R.id.app_setting_textview_settings);
		findFriendsButton = (TextView)findViewById(R.id.app_setting_textview_find_friends);
		TextView profile = (TextView)findViewById(R.id.app_setting_textview_profile);
		TextView share = (TextView)findViewById(R.id.app_setting_textview_share);
		TextView rate = (TextView)findViewById(R.id.app_setting_textview_rate);
		TextView contact = (TextView)findViewById(R.id.app_setting_textview_contact);
		TextView link = (TextView)findViewById(R.id.app_setting_textview_link);
		TextView news = (TextView)findViewById(R.id.app_setting_textview_news);
		TextView about = (TextView)findViewById(R.id.app_setting_textview_about);
		TextView tos = (TextView)findViewById(R.id.app_setting_textview_tos);
		notifyFollowToggle = (TextView) findViewById(R.id.app_setting_textview_notify_follow);
		publicListToggle = (TextView) findViewById(R.id.app_setting_textview_public);
		versionView = (TextView) findViewById(R.id.app_setting_textview_version);
		onDrawable = new IconDrawable(R.string.icon_toggle_on, 30, getResources().getColor(R.color.app_setting_toggle_on), true, false, 0.5f, 0.5f, 0.5f, 0, this);
		offDrawable = new IconDrawable(R.string.icon_toggle_off, 30, getResources().getColor(R.color.app_setting_toggle_on), true, false, 0.5f, 0.5f, 0.5f, 0, this);
		forwardDrawable = getResources().getDrawable(R.drawable.forward);
		cloudSetting = new CloudSetting();
		// Until CloudSettingTask returns, both rows show the on icon whatever the real setting is.
		// The toggle sits in the end slot and forwardDrawable in the top slot.
		notifyFollowToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
				forwardDrawable, onDrawable, null);
		publicListToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
				forwardDrawable, onDrawable, forwardDrawable);
		// The touch is consumed (returns true) only when it lands on the icon band; other touches
		// return false and fall through to normal handling.
		notifyFollowToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					view.performClick();
					// only a touch on the toggle icon at the end of the row switches the setting
					if(event.getRawX() >= notifyFollowToggle.getRight() - notifyFollowToggle.getCompoundDrawables()[2].getBounds().width()*2)
					{
						if(NetworkUtils.isNetworkAvailable(AppSettingActivity.this)){
							progressDialog.show();
							// Sends the flipped notify flag together with the unchanged
							// public-list flag; the icon changes only after the task returns the
							// stored setting.
							UpdateCloudSettingTask updateCloudSetting = new UpdateCloudSettingTask("update-cloud-setting", AppSettingActivity.this, !cloudSetting.isNotifyFollow(), cloudSetting.isPublicReadingList());
							getTaskQueue().execute(updateCloudSetting);
						}else
							showError(false, getString(R.string.networkError), null);
						return true;
					}
				}
				return false;
			}
		});
		// Mirrors the notify-follow listener, but flips the public reading list flag.
		publicListToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					view.performClick();
					// only a touch on the toggle icon at the end of the row switches the setting
					if(event.getRawX() >= publicListToggle.getRight() - publicListToggle.getCompoundDrawables()[2].getBounds().width()*2)
					{
						if(NetworkUtils.isNetworkAvailable(AppSettingActivity.this)){
							progressDialog.show();
							// Keeps the notify flag and sends the inverted public-list flag.
							UpdateCloudSettingTask updateCloudSetting = new UpdateCloudSettingTask("update-cloud-setting", AppSettingActivity.this, cloudSetting.isNotifyFollow(), !cloudSetting.isPublicReadingList());
							getTaskQueue().execute(updateCloudSetting);
						}else
							showError(false, getString(R.string.networkError), null);
						return true;
					}
				}
				return false;
			}
		});


		viewFlipper = (ViewFlipper) findViewById(R.id.app_setting_viewflipper);
		titleView = (TextView) findViewById(R.id.app_setting_title);
		ListView friendsList = (ListView) findViewById(R.id.app_setting_listview_friends_list);
		logoutButton = (Button)findViewById(R.id.app_setting_button_logout);
		friends = new ArrayList<UserProfile>();
		// The adapter keeps this exact list reference, so the later clear and addAll calls on
		// friends are what it renders.
		friendsAdapter = new FriendsAdapter(friends, AppSettingActivity.this);
		friendsList.setAdapter(friendsAdapter);
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		// The empty view shows whenever friends has no entries, including before FindFriendsTask
		// finishes.
		friendsList.setEmptyView(emptyView);
		//set listeners
		settings.setOnClickListener(menuClickListener);
		findFriendsButton.setOnClickListener(menuClickListener);
		profile.setOnClickListener(menuClickListener);
		share.setOnClickListener(menuClickListener);
		rate.setOnClickListener(menuClickListener);
		contact.setOnClickListener(menuClickListener);
		link.setOnClickListener(menuClickListener);
		news.setOnClickListener(menuClickListener);
		about.setOnClickListener(menuClickListener);
		tos.setOnClickListener(menuClickListener);
		logoutButton.setOnClickListener(menuClickListener);
		findViewById(R.id.app_setting_button_edit_profile).setOnClickListener(menuClickListener);
		findViewById(R.id.app_setting_button_phone).setOnClickListener(menuClickListener);
		findViewById(R.id.app_setting_button_email).setOnClickListener(menuClickListener);
		findViewById(R.id.app_setting_button_google_plus).setOnClickListener(menuClickListener);
		((ButtonAwesome)findViewById(R.id.app_setting_button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// performClick switches to the friends screen and starts a fetch during creation.
			// user-id and user-name are read afterwards and are only used later by the feedback
			// email.
			if (extras.getBoolean("open-find-friends-screen", false)) {
				findFriendsButton.performClick();
			}
			userId = extras.getInt("user-id", -1);
			userName = extras.getString("user-name");
		}
		// Loads the stored settings without showing the progress dialog; the toggles update when
		// the task finishes.
		CloudSettingTask cloudSettingTask = new CloudSettingTask("get-cloud-setting", AppSettingActivity.this);
		getTaskQueue().execute(cloudSettingTask);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the activity while the friends list is showing reloads the list through
		// the same click path.
		if (viewFlipper.getDisplayedChild() == 1) {
			findFriendsButton.performClick();
		}


	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/***************************** METHODS *****************************/
	private void logOutFacebook(Context context){
		// Clears the Facebook login state held by the LoginManager singleton.
		LoginManager.getInstance().logOut();
	}
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			int id = view.getId();
			/********************* OPEN SETTING SCREEN ****************************/
			if (id == R.id.app_setting_textview_settings) {
				Intent settingIntent = new Intent(AppSettingActivity.this, SettingActivity.class);
				startActivity(settingIntent);
				/********************* OPEN FIND FRIENDS SCREEN **********************/
			} else if (id == R.id.app_setting_textview_find_friends) {
				// Switches to the friends child and changes the title before fetching, so that
				// onBackPressed and onResume see child 1.
				viewFlipper.setDisplayedChild(1);
				titleView.setText(getString(R.string.titleFindFriends));
				progressDialog.show();
				FindFriendsTask findFriendsTask = new FindFriendsTask("find-friends", AppSettingActivity.this);
				getTaskQueue().execute(findFriendsTask);
			} else if (id == R.id.app_setting_textview_profile) {
				// GetProfileTask opens the web profile built from the returned hash id when the
				// result is 1.
				if(NetworkUtils.isNetworkAvailable(AppSettingActivity.this)) {
					progressDialog.show();
					GetProfileTask getProfileTask = new GetProfileTask("get-profile", AppSettingActivity.this, -1);
					getTaskQueue().execute(getProfileTask);
				}else
					showToast(getString(R.string.networkError));

				/********************* EDIT PROFILE ****************************/
			} else if (id == R.id.app_setting_button_edit_profile) {
				Intent editProfileIntent = new Intent(AppSettingActivity.this, EditProfileActivity.class);
				startActivity(editProfileIntent);
				/********************* SHARE APP ****************************/
			} else if (id == R.id.app_setting_textview_share) {
				JSONObject eventProperties = new JSONObject();
				try {
					eventProperties.put("category", "app");

				} catch (JSONException exception) {
					Log.e("Pageturn", "Unable to add properties to JSONObject", exception);
				}

				// Plain-text share through the system chooser; FLAG_ACTIVITY_NEW_TASK is set on
				// the chooser intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Pageturn for Android!");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
				Intent chooserIntent = Intent.createChooser(shareIntent,
						getString(R.string.sendEmailShare));
				chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(chooserIntent);
				/********************* RATING APP ****************************/
			} else if (id == R.id.app_setting_textview_rate) {
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse(getString(R.string.ratingAppUri)));
				startActivity(rateIntent);
				/********************* CONTACT APP ****************************/
			} else if (id == R.id.app_setting_button_email) {
				// A mailto URI limits the handlers to email apps; the support address comes from
				// resources.
				Intent shareMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", getString(R.string.contact_support_email),
						null));
				shareMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
				// If getPackageInfo throws, EXTRA_TEXT is never set and the email opens with only
				// the subject.
				try {
					// The template receives, in order: user name, user id, a device string joined
					// by hyphens such as Maker-Model-Product, the Android release, the app version
					// name, the session device id and the formatted current time.
					shareMail.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_template),
							userName, userId, Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT, Build.VERSION.RELEASE, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, skyApplication.session.deviceId, CommonUtils.getFormattedDateTime()));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Intent chooser = Intent.createChooser(shareMail, "");
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(chooser);
			} else if (id == R.id.app_setting_button_phone) {
				Intent i = new Intent(Intent.ACTION_DIAL);
				// Uri.encode escapes the resource number before it is placed after tel:.
				i.setData(Uri.parse("tel:" + Uri.encode(getString(R.string.phoneNumber))));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else if (id == R.id.app_setting_button_google_plus) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.google_plus_link)));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else if (id == R.id.app_setting_textview_contact) {
				Intent contactIntent = new Intent(Intent.ACTION_VIEW);
				contactIntent.setData(Uri.parse(getString(R.string.contact_link)));
				startActivity(contactIntent);
				/********************* OUR LINKS ****************************/
			} else if (id == R.id.app_setting_textview_link) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.app_our_links)));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If starting the viewer fails, for example because no app handles the URI, the
				// error is only logged.
				try {
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

				/********************* NEWS ****************************/
			} else if (id == R.id.app_setting_textview_news) {
				// The news, about and terms pages open inside WebviewActivity instead of an
				// external browser.
				openWebview(getString(R.string.news), "http://pageturn.example/news");
				/********************* ABOUT US ****************************/
			} else if (id == R.id.app_setting_textview_about) {
				openWebview(getString(R.string.about), "http://pageturn.example/about");
				/********************* TOS ****************************/
			} else if (id == R.id.app_setting_textview_tos) {
				openWebview(getString(R.string.tos), "http://pageturn.example/tos");
			} else if (id == R.id.app_setting_button_logout) {
				// The network is checked up front; the rest of the sign-out runs in
				// LogoutTask.onFinished after the repository reports success.
				if (NetworkUtils.isNetworkAvailable(AppSettingActivity.this)) {
					progressDialog.show();
					LogoutTask logoutTask = new LogoutTask("logout", AppSettingActivity.this);
					getTaskQueue().execute(logoutTask);
				} else {
					showError(false, getString(R.string.networkError), null);
				}
			}

		}
	};
    
    
	/**
	 * Shows the progress dialog around a synchronous loop over the records that fetchBooks
	 * returns. Each record's a value goes to deleteBook, and the in-memory book list on
	 * skyApplication is emptied afterwards.
	 */
	private void deleteAllBooks(){
		progressDialog.show();
		ArrayList<com.syrevan.epub.b_2> books = skyApplication.database.fetchBooks(0, "");
		for(int i=0;i<books.size();i++){
			com.syrevan.epub.b_2 book = books.get(i);
			deleteBook(book.a);
		}
		skyApplication.books.clear();
		progressDialog.dismiss();
   	}

    
	/**
	 * Derives three files from the stored file name under the shared path: books/, downloads/, and
	 * covers/ with .epub replaced by .jpg (book.epub gives covers/book.jpg). It deletes those
	 * files, then removes the book row and its bookmarks, highlights and pagings. Only the book
	 * path goes through normalizePath.
	 */
	private void deleteBook(int id){
		String fileName = skyApplication.database.getFileName(id);

		String bookPath = DisplayUtils.normalizePath(PathHolder
				.getSharedPath()+"/books/" + fileName);

		String coverPath = PathHolder
				.getSharedPath()+"/covers/" + fileName;
		// String.replace changes every occurrence of .epub in the whole path, not only the
		// extension.
		coverPath = coverPath.replace(".epub",".jpg");

		skyApplication.database
				.deleteFile(new File(bookPath));

		String downloadPath = PathHolder
				.getSharedPath()+"/downloads/" + fileName;

		skyApplication.database
				.deleteFile(new File(downloadPath));


		skyApplication.database
				.deleteFile(new File(coverPath));

    	// The row is deleted only after getFileName has read it; reversing the order would lose
    	// the file name needed for the paths.
    	skyApplication.database.deleteBookRecord(id);
		skyApplication.database.deleteBookmarks(id);
		skyApplication.database.deleteHighlights(id);
		skyApplication.database.deletePagings(id);

    }
	/**
	 * Appends the hash id to a resource prefix and opens the result in WebviewActivity with the
	 * same extras that openWebview uses.
	 */
	private void openHashProfile(String hashUserId) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("webview-title", getString(R.string.myProfile));
		intent.putExtra("webview-url", getString(R.string.hash_profile_link) + hashUserId);
		startActivity(intent);
	}

	private void openWebview(String title, String url) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("webview-title", title);
		intent.putExtra("webview-url", url);
		startActivity(intent);
	}
	/**
	 * Renders the shared friends list and keeps follow state separately in followStates, keyed by
	 * Integer position. A missing entry reads as null and shows as not followed.
	 */
	public class FriendsAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<UserProfile> profiles;
		/**
		 * Raw map from position to Boolean; FindFriendsTask clears it when the list is replaced.
		 */
		private HashMap followStates;

		public FriendsAdapter(ArrayList<UserProfile> profiles, Context context) {
			this.profiles = profiles;
			this.context = context;
			this.followStates = new HashMap();

		}
		/**
		 * Records the state for one row and redraws the list; FollowTask calls it after a
		 * successful request.
		 */
		public void setFollowing(int position, boolean isFollowing) {
			followStates.put(position, isFollowing);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return profiles.size();
		}

		@Override
		public Object getItem(int position) {
			return profiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids.
			return position;
		}

		class ViewHolder {
			TextView nameView;
			ImageView coverView;
			ButtonAwesome followView;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in their tag. Content and listeners are
			// rebound on each call because a recycled row may have shown another position.
			View v = convertView;
			final UserProfile profile = profiles.get(position);
			// Captured here so the click handler sends the state that was shown when the row was
			// bound.
			final Boolean following = (Boolean) followStates.get(position);
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				// Inflated with a null parent, so the row root's layout params are not resolved
				// against the list.
				v = inflater.inflate(R.layout.user_profile, null);
				holder.nameView = (TextView) v.findViewById(android.R.id.text1);
				holder.coverView = (ImageView) v.findViewById(R.id.image_profile_avatar);
				holder.followView = (ButtonAwesome) v.findViewById(R.id.text_profile_follow);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.nameView.setText(profile.getName());
			CommonUtils.loadImage(context, holder.coverView, profile.getCoverUrl());
			if(following != null && following) {
				holder.followView.setText(getString(R.string.following));
				holder.followView.setTextColor(getResources().getColor(R.color.app_setting_toggle_on));
			}else {
				holder.followView.setText(getString(R.string.follow));
				holder.followView.setTextColor(getResources().getColor(R.color.text_special_color));
			}
			holder.followView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					progressDialog.show();
					// The row's current state is passed as following. Example: a row showing
					// Following passes true, and a successful reply stores false at that position.
					if(following != null && following) {
						FollowTask followTask = new FollowTask("follow", AppSettingActivity.this, profile.getUserId(), position, true, profile.getName());
						getTaskQueue().execute(followTask);
					}else{
						FollowTask followTask = new FollowTask("follow", AppSettingActivity.this, profile.getUserId(), position, false, profile.getName());
						getTaskQueue().execute(followTask);
					}
				}
			});
			// The name and the avatar both open ProfileActivity with the user id and cover URL.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", profile.getUserId());
					intent.putExtra("user-image-url", profile.getCoverUrl());
					context.startActivity(intent);
				}
			});
			holder.coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", profile.getUserId());
					intent.putExtra("user-image-url", profile.getCoverUrl());
					context.startActivity(intent);
				}
			});

			return v;
		}
	}
	/**
	 * Fetches the settings. An exception in doWork leaves setting null, so onFinished changes
	 * nothing and shows no message unless the network is down.
	 */
	class CloudSettingTask extends ActivityTask {
		Activity activity;
		CloudSetting setting;
		public CloudSettingTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				setting = repository.getCloudSetting(skyApplication.session.deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (setting != null) {
						// Replacing cloudSetting here gives later toggle taps their starting
						// values.
						cloudSetting = setting;
						notifyFollowToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
								forwardDrawable, setting.isNotifyFollow() ? onDrawable : offDrawable, null);
						publicListToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
								forwardDrawable, setting.isPublicReadingList() ? onDrawable : offDrawable, forwardDrawable);
					}
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Carries the full desired pair of flags; each toggle listener flips exactly one of them.
	 */
	class UpdateCloudSettingTask extends ActivityTask {
		CloudSetting setting;
		boolean notifyFollow, publicList;
		Activity activity;
		public UpdateCloudSettingTask(Object tag, Activity activity, boolean notifyFollow, boolean publicList) {
			super(tag, activity);
			this.activity = activity;
			this.notifyFollow = notifyFollow;
			this.publicList = publicList;
		}

		@Override
		public void doWork() {
			try {
				CloudSetting cloudSetting = new CloudSetting();
				cloudSetting.setNotifyFollow(notifyFollow);
				cloudSetting.setPublicReadingList(publicList);
				// The setting this screen doesn't show is sent back as the server last gave it.
				cloudSetting.setNotifyRefer(AppSettingActivity.this.cloudSetting.isNotifyRefer());
				setting = repository.updateCloudSetting(skyApplication.session.deviceId, cloudSetting);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			// Dismissed outside the try block, so the dialog the toggle listeners opened closes
			// even if the result handling throws.
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (setting != null) {
						// The redrawn icons show what the repository returned, not what was
						// requested.
						cloudSetting = setting;
						notifyFollowToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
								forwardDrawable, setting.isNotifyFollow() ? onDrawable : offDrawable, null);
						publicListToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
								forwardDrawable, setting.isPublicReadingList() ? onDrawable : offDrawable, forwardDrawable);
					}
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a profile by the id given. Result 1 opens the hash profile page, any other result
	 * goes to showError with its message and code, and a null profile is reported as a network
	 * error.
	 */
	class GetProfileTask extends ActivityTask {
		int userId;
		UserProfile profile;
		Activity activity;
		public GetProfileTask(Object tag, Activity activity, int userId) {
			super(tag, activity);
			this.activity = activity;
			this.userId = userId;
		}

		@Override
		public void doWork() {
			try {
				profile = repository.getUserProfile(skyApplication.session.deviceId, userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (profile != null) {
						if(profile.getResult() == 1) {
							openHashProfile(profile.getHashUserId());
						}
						else
							showError(true, profile.getMessage(), profile.getResult());
					} else
						showToast(getString(R.string.networkError));
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sends a follow request for one friend row and, on result 1, stores the flipped state at that
	 * row's position. Result -1701 also calls requestAuthToken for the app's account type after
	 * the error is shown. A null response, left by an exception in doWork, shows nothing.
	 */
	class FollowTask extends ActivityTask {
		CommonJsonResponse response;
		int position, userId;
		boolean following;
		Activity activity;
		String userName;

		public FollowTask(Object tag, Activity activity, int userId, int position, boolean following, String userName) {
			super(tag, activity);
			this.activity = activity;
			this.userId = userId;
			this.following = following;
			this.position = position;
			this.userName = userName;
		}

		@Override
		public void doWork() {
			try {
				response = repository.follow(skyApplication.session.deviceId, userId, following, userName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (response != null) {
						if(response.getResult() == 1) {
							friendsAdapter.setFollowing(position, !following);
							// The success toast appears only when the row was not following before
							// the request.
							if(!following) showToast(getString(R.string.success_follow) + " " + userName);
						}
						else
						{
							showError(true, response.getMessage(), response.getResult());
							if(response.getResult() == -1701) {
								requestAuthToken("com.vellaza.android.auth", "Full access");
							}

						}
					}
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Fetches the friend list. A null result leaves the current list and follow states as they
	 * were.
	 */
	class FindFriendsTask extends ActivityTask {
		ArrayList<UserProfile> friends;
		Activity activity;
		public FindFriendsTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				friends = repository.findFriends(skyApplication.session.deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					if (friends != null) {
						// clear and addAll keep the same ArrayList that the adapter holds.
						AppSettingActivity.this.friends.clear();
						AppSettingActivity.this.friends.addAll(friends);
						// Follow states are keyed by position and belong to the list just replaced.
						friendsAdapter.followStates.clear();
						friendsAdapter.notifyDataSetChanged();
					}
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	class LogoutTask extends ActivityTask {
		Activity activity;
		/**
		 * result keeps its default 0 if doWork throws, and onFinished treats that as a failed
		 * logout.
		 */
		int result;
		public LogoutTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try {
				result = repository.logout(skyApplication.session.deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					// Order on success: message, token and name cleared, first account of the auth
					// type logged out, local books deleted, Facebook session cleared, user data
					// cleared, then finish.
					if (result == 1) {
						showError(false, getString(R.string.success_logout), null);
						skyApplication.database.setUserToken("");
						skyApplication.database.setUserName("");
						// When several accounts of that type exist, only the first is logged out.
						Account account[] = accountManager.getAccountsByType("com.vellaza.android.auth");
						if (account.length != 0) {
							logoutAccount(account[0], "Full access");
						}
						deleteAllBooks();
						logOutFacebook(activity);
						skyApplication.database.setUserData("");
						finish();
					} else {
						showError(false, getString(R.string.error_logout), null);
					}
				} else {
					showToast(getString(R.string.networkError));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
