/*
 * Shows a paged grid of friends' activities, swapping in a list of suggested friends when the feed
 * is empty and a social login button for SMS accounts with no linked profile. All server work runs
 * through inner ActivityTask subclasses queued on getTaskQueue(): doWork fetches the data and
 * onFinished updates the views. The tasks share the activity's page, isLoading and endReached
 * fields, so a caller sets page before queueing a FriendActivitiesTask, and page 1 clears the grid
 * first. A successful follow, a profile link attempt and a return from the settings screen with
 * request code 10001 each queue a new feed load.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.syrevan.epubtest.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.NetworkUtils;
import vn.obvato.android.adapter.UserActivitiesListAdapter;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.utils.Constants;
import vn.obvato.android.view.ButtonAwesome;

public class NewsFeedActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

	private SwipeRefreshLayout swipeRefresh;
	private GridView feedGrid;
	LoginButton loginButton;
	
	private UserActivitiesListAdapter feedAdapter;
	/**
	 * feedAdapter holds feedItems and friendAdapter holds friendList as the same list objects, so
	 * tasks change these lists in place and then call notifyDataSetChanged rather than replacing
	 * them.
	 */
	private ArrayList feedItems,friendList;
	
	private Button shareButton,authButton;
	private TextView emptyText,titleText;

	private ListView friendListView;
	private FriendsAdapter friendAdapter;
	
	
	/**
	 * page is the 1-based page number the next FriendActivitiesTask requests, read when its doWork
	 * runs rather than when the task is built.
	 */
	private int page = 1;
	/**
	 * isLoading starts true so the scroll listener queues nothing before the first page arrives,
	 * and it returns to false only after a non-null page is appended. endReached stops scroll
	 * paging once a short page has arrived.
	 */
	private boolean isLoading = true,endReached = false;
	private CallbackManager callbackManager;
	@Override
	public void onRefresh() {
		playTapSound();
		page = 1;
		FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", NewsFeedActivity.this);
		getTaskQueue().execute(task);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// 10001 is the request code used when this screen opens AppSettingActivity, so coming back
		// from there reloads page 1. Every result is then passed to callbackManager, which is how
		// the Facebook login button receives its own result.
		if(requestCode == 10001){
			page = 1;
			FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", NewsFeedActivity.this);
			getTaskQueue().execute(task);
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	private SkyApplication app;
	private String authType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication)getApplication();
		authType = this.getIntent().getStringExtra("AUTH_TYPE");
		if(authType == null){
			authType = "Full access";
		}
		inflateContent(R.layout.layout_news_feed);
		// Created before registerCallback below and before any onActivityResult call, since both
		// use it.
		callbackManager = CallbackManager.Factory.create();

		friendListView = (ListView)findViewById(R.id.list);
		friendList = new ArrayList();
		friendAdapter = new FriendsAdapter(friendList,NewsFeedActivity.this);
		friendListView.setAdapter(friendAdapter);
		
		feedItems = new ArrayList();
		feedGrid = (GridView)findViewById(R.id.grid);
		authButton = (Button)findViewById(R.id.button1);
		shareButton = (Button)findViewById(R.id.button2);
		emptyText = (TextView)findViewById(R.id.text_empty);
		titleText = (TextView)findViewById(R.id.text1);
		
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.holo_blue_light, R.color.actionbar_background);
		feedAdapter = new UserActivitiesListAdapter(NewsFeedActivity.this,feedItems);
		feedGrid.setAdapter(feedAdapter);
		
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRefresh();
			}
		});
		
		feedGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible. For example, firstVisibleItem 6,
				// visibleItemCount 6 and totalItemCount 12 give 6+6 == 12, so page goes from 1 to
				// 2 and the next page is queued. isLoading is set to true by the task's doWork,
				// not here.
				if(firstVisibleItem+visibleItemCount == totalItemCount && !isLoading && !endReached){
					page++;
					progressDialog.show();
					FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", NewsFeedActivity.this);
					getTaskQueue().execute(task);
				}
			}
		});
		
		authButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestAuthToken("com.vellaza.android.auth", "Full access");
			}
		});
		
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Pagewise Reader for Android!");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share_sms));
				Intent intent = Intent.createChooser(sendIntent, getString(R.string.title_share_app));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NewsFeedActivity.this.startActivity(intent);
			}
		});
		
		findViewById(R.id.button_setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsFeedActivity.this, AppSettingActivity.class);
				intent.putExtra("open-find-friends-screen", true);
				startActivityForResult(intent,10001);
			}
		});
		
		// First load with page still 1. FriendActivitiesTask.onFinished dismisses the dialog.
		progressDialog.show();
		FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", NewsFeedActivity.this);
		getTaskQueue().execute(task);
		
		loginButton = (LoginButton) findViewById(R.id.login_button);
        // Login results reach this callback through callbackManager.onActivityResult. Only
        // onSuccess does anything; cancel and error are ignored.
        loginButton.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                handleLoginResult((LoginResult) o);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }

			// Asks the Graph API for the logged-in user's fields, and in onCompleted offers to
			// link that account to the current session. A null user ends there with no dialog.
			public void handleLoginResult(LoginResult result) {
		        GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()  {
		            @Override
		            public void onCompleted(JSONObject user, GraphResponse graphResponse) {
		                if (user == null) {
		                    return;
		                }
		                try {
		                    // show() does not block, so LoginManager.logOut below runs as soon as
		                    // the dialog appears. A later yes still works because LinkProfileTask
		                    // needs only the id captured from user, not the login session.
		                    new AlertDialog.Builder(NewsFeedActivity.this)
		                            .setTitle(getString(R.string.message_question_link_social_account))
		                            .setMessage("Bạn muốn liên kết với tài khoản facebook không? Sau khi liên kết, ngày đọc sẽ được cộng vào tài khoản này.")
		                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int which) {
		                                    try {
		                                    	// getString throws when the id field is absent. The
		                                    	// catch then keeps the tap from crashing, and no
		                                    	// task is queued.
		                                    	LinkProfileTask task = new LinkProfileTask("update_link_profile", NewsFeedActivity.this, "facebook", user.getString("id"));
		                						getTaskQueue().execute(task);
		                                    } catch (Exception e) {
		                                        e.printStackTrace();
		                                    }
		                                }
		                            })
		                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog, int which) {

		                                }
		                            }).show();
		                    LoginManager.getInstance().logOut();
		                } catch (Exception ex) {
		                    ex.printStackTrace();
		                }
		            }
		        });
		        Bundle parameters = new Bundle();
		        parameters.putString("fields", "id,name,email,gender, birthday");
		        request.setParameters(parameters);
		        request.executeAsync();
		    }
        });
	}
	
	@Override
	public void onBackPressed() {
		this.requestExit();
	}
	
	/**
	 * Fetches one page of the feed for the current page value and renders it, choosing between the
	 * grid, the suggested-friends list, the empty text and the login button.
	 */
	class FriendActivitiesTask extends ActivityTask{
		
		private ArrayList friendActivities;
		private Activity activity;
		
		public FriendActivitiesTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			isLoading = true;
			// A null result means the request failed, and onFinished then looks up the reason
			// through getActivitiesErrorCode.
			friendActivities = ApiClient.getInstance(activity,CommonUtils.getBaseUrl(activity)).getActivitiesV2(app.session.deviceId, Constants.FETCH_COUNT_DEFAULT, page);
		}
		
		@Override
		public void onFinished(Exception ex) {
			// Stops the swipe spinner when the load came from a pull, whatever the outcome.
			if(swipeRefresh.isRefreshing()){
				swipeRefresh.setRefreshing(false);
			}
			
			progressDialog.dismiss();
			try{
				// page 1 means a fresh load from first open, refresh, settings return or follow.
				// Earlier rows are dropped and paging is re-enabled before the new page is
				// appended.
				if(page == 1){
					feedItems.clear();
					feedAdapter.notifyDataSetChanged();
					endReached = false;
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String type = prefs.getString("type", "");
				
				// The feed is shown when the profile is already linked, or when the stored account
				// type is anything other than sms, which includes a missing type.
				if(prefs.getBoolean("isLink", false) || !type.equals("sms")){
					loginButton.setVisibility(View.GONE);
					if(friendActivities != null){
						feedItems.addAll(friendActivities);
						
						authButton.setVisibility(View.GONE);
						emptyText.setVisibility(View.GONE);
						
						// FETCH_COUNT_DEFAULT (12) is the page size requested in doWork; a shorter page ends
						// paging. With 29 items, pages return 12, 12 and 5, and the third sets
						// endReached. With exactly 24, a fourth request returning 0 is needed to
						// stop.
						if(friendActivities.size() < Constants.FETCH_COUNT_DEFAULT){
							endReached = true;
						}
						
						// feedItems is checked after appending, so it is zero only when nothing
						// has been loaded at all, as when page 1 comes back empty. The grid is
						// then replaced by the suggested-friends list, which FindFriendsTask
						// fills.
						if(feedItems.size() == 0){
							shareButton.setVisibility(View.VISIBLE);
							feedGrid.setVisibility(View.GONE);
							friendListView.setVisibility(View.VISIBLE);
							
							progressDialog.show();
							FindFriendsTask findFriendsTask = new FindFriendsTask("find-friends", activity);
							getTaskQueue().execute(findFriendsTask);
						}else{
							shareButton.setVisibility(View.GONE);
							feedGrid.setVisibility(View.VISIBLE);
							friendListView.setVisibility(View.GONE);
						}
						
						feedAdapter.notifyDataSetChanged();
						isLoading = false;
					}else{
						// A null page is classified by the client's stored error code. -1 and
						// -1901 show the empty text, and any other code leaves the views as they
						// were. isLoading stays true in this branch, so scrolling queues no more
						// pages, although a refresh still can.
						int statusCode = ApiClient.getInstance(activity,CommonUtils.getBaseUrl(activity)).getActivitiesErrorCode();
						if(statusCode == -1 || statusCode == -1901){
							authButton.setVisibility(View.INVISIBLE);
							emptyText.setVisibility(View.VISIBLE);
							feedGrid.setVisibility(View.GONE);
							shareButton.setVisibility(View.GONE);
							friendListView.setVisibility(View.GONE);
						}
					}
					
					
					// The connectivity check comes after the result is handled, so on a dropped
					// connection the views above still update and then the toast appears.
					if(!NetworkUtils.isNetworkAvailable(activity)){
						showToast(getString(R.string.message_no_internet_connection));
					}
				}
				else{
					// SMS accounts without a linked profile only see the Facebook login button
					shareButton.setVisibility(View.GONE);
					feedGrid.setVisibility(View.GONE);
					friendListView.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
				}

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads suggested friends into friendList for the empty-feed screen. An exception in doWork
	 * leaves suggestions null, and onFinished then keeps the previous list.
	 */
	class FindFriendsTask extends ActivityTask{
		
		ArrayList suggestions;
		Activity activity;
		
		public FindFriendsTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			try{
				suggestions = repository.getSuggestedFriends(app.session.deviceId);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinished(Exception ex) {
			progressDialog.dismiss();
			try{
				if(NetworkUtils.isNetworkAvailable(activity)){
					if(suggestions != null){
						friendList.clear();
						friendList.addAll(suggestions);
						friendAdapter.notifyDataSetChanged();
					}
				}
				else{
					showToast(getString(R.string.message_no_internet_connection));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders friendList rows using a view holder. It reads the same list that FindFriendsTask
	 * fills, so each change needs notifyDataSetChanged.
	 */
	public class FriendsAdapter extends BaseAdapter{

		private ArrayList items;
		private Context context;
		
		public FriendsAdapter(ArrayList items,Context context) {
			super();
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserProfile user = (UserProfile)this.items.get(position);
			FriendViewHolder holder = null;
			View rowView = convertView;
			// A row is inflated only when no recycled view is passed in, and its child views are
			// cached in the tag. Listeners are set on every call because a recycled row may now
			// show a different user.
			if(rowView == null){
				holder = new FriendViewHolder();
				rowView = LayoutInflater.from(context).inflate(R.layout.list_item_friend, null);
				holder.nameView = (TextView)rowView.findViewById(android.R.id.text1);
				holder.coverView = (ImageView)rowView.findViewById(R.id.image1);
				holder.followButton = (ButtonAwesome)rowView.findViewById(R.id.button8);
				rowView.setTag(holder);
			}
			else{
				holder = (FriendViewHolder)rowView.getTag();
			}
			
			holder.nameView.setText(user.getName());
			CommonUtils.loadImage(context, holder.coverView, user.getCoverUrl());

			holder.followButton.setText(getString(R.string.text_follow));
			holder.followButton.setTextColor(getResources().getColor(R.color.follow_text));
			holder.followButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					progressDialog.show();
					// The list position goes into FollowTask and following is always false, so a
					// successful follow here always reloads the feed.
					FollowTask task = new FollowTask("follow", NewsFeedActivity.this, user.getUserId(), position, false, user.getName());
					getTaskQueue().execute(task);
				}
			});
			
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", user.getUserId());
					intent.putExtra("user-image-url", user.getCoverUrl());
					context.startActivity(intent);
				}
			});
			
			holder.coverView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", user.getUserId());
					intent.putExtra("user-image-url", user.getCoverUrl());
					context.startActivity(intent);
				}
			});
			
			return rowView;
		}
		
		class FriendViewHolder{
			TextView nameView;
			ImageView coverView;
			ButtonAwesome followButton;
		}
	}
	
	/**
	 * Sends a follow request for one user. On result 1 with following false it reloads the feed
	 * from page 1 and toasts the name. On any other result it shows the server message and, for
	 * -1701, requests an auth token.
	 */
	class FollowTask extends ActivityTask{
		
		CommonJsonResponse result;
		Activity activity;
		int userId,position;
		String userName;
		boolean following;
		
		public FollowTask(Object tag,Activity activity,int userId,int position,boolean following,String userName) {
			super(tag, activity);
			this.activity = activity;
			this.userId = userId;
			this.following = following;
			this.position = position;
			this.userName = userName;
		}

		@Override
		public void doWork() {
			try{
				// An exception leaves result null, which onFinished treats as nothing to report.
				result = repository.follow(app.session.deviceId, userId, following, userName);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinished(Exception ex) {
			progressDialog.dismiss();
			try{
				if(NetworkUtils.isNetworkAvailable(activity)){
					// A null result, meaning the request threw, ends silently after the dialog is
					// dismissed.
					if(result != null){
						if(result.getResult() == 1){
							if(!following){
								page = 1;
								FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", activity);
								getTaskQueue().execute(task);
								
								showToast(getString(R.string.toast_text_initial_follow) + " " + userName);
							}
						}else{
							showError(true,result.getMessage(),result.getResult());
							if(result.getResult() == -1701){
								requestAuthToken("com.vellaza.android.auth", "Full access");
							}
						}
					}
				}
				else{
					showToast(getString(R.string.message_no_internet_connection));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Links the device session to a social provider account, records the outcome in the isLink
	 * preference that FriendActivitiesTask checks, and then reloads the feed.
	 */
	class LinkProfileTask extends ActivityTask{
		Activity activity;
		AuthResponseObject response;
		String provider,providerUserId;
		
		public LinkProfileTask(Object tag, Activity activity,String provider,String providerUserId) {
			super(tag, activity);
			this.activity = activity;
			this.provider = provider;
			this.providerUserId = providerUserId;
		}

		@Override
		public void doWork() {
			try{
				response = ApiClient.getInstance(activity,CommonUtils.getBaseUrl(activity)).linkSocialProfile(app.session.deviceId, provider, providerUserId);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinished(Exception ex) {
			// There is no connectivity or error check here, so the preference is written and the
			// feed reload is queued on every outcome, including a failed request.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// isLink is set only when the server linked the account; from then on the check above
			// shows the feed instead of the login button. page is not reset here.
			editor.putBoolean("isLink", response != null && response.getResponse());
			editor.apply();
			
			// This uses whatever page is current, so when page is above 1 onFinished appends rows
			// instead of replacing them.
			FriendActivitiesTask task = new FriendActivitiesTask("get-friends-activities", NewsFeedActivity.this);
			getTaskQueue().execute(task);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passing 0 for both animations shows this screen with no transition animation when it
		// resumes.
		overridePendingTransition(0, 0);
	}
	
}
