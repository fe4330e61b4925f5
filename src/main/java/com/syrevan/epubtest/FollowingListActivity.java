/*
 * Shows the list of users that a given user follows, or the users who follow them, chosen by an
 * intent extra, and lets the viewer follow or unfollow each listed user. onCreate reads the
 * extras, binds an adapter to a shared users list, shows the progress dialog and queues a load
 * task. The load task fetches the list in doWork, then in onFinished refills users and seeds the
 * adapter's per-position followed map from each profile. Tapping a row's button queues a toggle
 * task whose onFinished flips that row's state when the request succeeds.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ActivityTask;
import app.api.NetworkUtils;

import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;

public class FollowingListActivity extends BaseActivity{

	private TextView titleView;
	/**
	 * Set from "is-query-followings": true shows the user's followings and false their followers.
	 * The load task also passes it to getFollows, and it stays false when the intent has no
	 * extras.
	 */
	private boolean queryFollowings;
	/**
	 * Whose list is shown. It stays 0 when the intent carries no extras.
	 */
	private int userId;
	/**
	 * The adapter holds this same list object, so the load task fills it in place with clear and
	 * addAll instead of assigning a new list.
	 */
	private ArrayList users;
	private FollowingAdapter adapter;
	private SkyApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication) getApplication();
		inflateContent(R.layout.following_list_activity_ui);
		titleView = (TextView) findViewById(R.id.title);

		ListView listView= (ListView) findViewById(R.id.listview);
		TextView emptyTextView = (TextView) findViewById(android.R.id.empty);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			queryFollowings = bundle.getBoolean("is-query-followings");
			if(queryFollowings){
				titleView.setText(getString(R.string.profileFollowings));
				emptyTextView.setText(getString(R.string.noFollowingMsg));
			} else {
				titleView.setText(getString(R.string.profileFollowers));
				emptyTextView.setText(getString(R.string.noFollowersMsg));
			}
			userId = bundle.getInt("user-id");
		}

		View backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		users = new ArrayList();

		adapter = new FollowingAdapter(users, this);
		listView.setAdapter(adapter);
		// The empty text appears whenever the adapter count is zero, which includes the time
		// before the first load finishes.
		listView.setEmptyView(emptyTextView);
		
		// The dialog is dismissed by the load task's onFinished.
		progressDialog.show();
		FollowingLoadTask task = new FollowingLoadTask("get-follow", this, userId);
		getTaskQueue().execute(task);
	}

	public class FollowingAdapter extends BaseAdapter {
		private ArrayList users;
		private Context context;
		/**
		 * Maps a row position to whether the viewer follows that row's user. Because it is keyed
		 * by position rather than by user id, it has to be reseeded whenever users changes, as the
		 * load task does.
		 */
		private HashMap checkedStates;

		public FollowingAdapter(ArrayList users, Context context) {
			this.users = users;
			this.context = context;
			checkedStates = new HashMap();
		}


		public void setChecked(int position, boolean isFollowed) {
			checkedStates.put(position, isFollowed);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final UserProfile user = (UserProfile) users.get(position);
			ViewHolder viewHolder;
			// Read once per bind, and the button's click listener captures this value. The toggle
			// direction is therefore whatever state the row showed when it was last bound.
			final Boolean checked = (Boolean) checkedStates.get(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.follow_row_ui, null);

				viewHolder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
				viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.authorImage);
				viewHolder.followButton= (ButtonAwesome) convertView.findViewById(R.id.follow);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows whose getWhoAmI equals "me", ignoring case, hide the button but keep its space.
			// The else branch is needed because a recycled row may arrive with the button already
			// hidden.
			if(user.getWhoAmI().equalsIgnoreCase("me")){
				viewHolder.followButton.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.followButton.setVisibility(View.VISIBLE);
			}

			viewHolder.nameView.setText(user.getName());
			CommonUtils.loadImage(context, viewHolder.avatarView, user.getCoverUrl());
			
			// A missing map entry is treated the same as not followed.
			if(checked != null && checked == true){
				viewHolder.followButton.setText(getString(R.string.following));
				viewHolder.followButton.setTextColor(getResources().getColor(R.color.gray));
			} else {
				viewHolder.followButton.setText(getString(R.string.follow));
				viewHolder.followButton.setTextColor(getResources().getColor(R.color.hotdeal_orange));
			}
			
			viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.show();
					// Passing true tells the task the user is currently followed, so this tap asks
					// for an unfollow.
					if(checked != null && checked == true){
						// toggle is to unfollow
						FollowToggleTask task = new FollowToggleTask("follow", FollowingListActivity.this, user.getUserId(), position, true, user.getName());
						getTaskQueue().execute(task);
					}else{
						FollowToggleTask task = new FollowToggleTask("follow", FollowingListActivity.this, user.getUserId(), position, false, user.getName());
						getTaskQueue().execute(task);
					}
				}
			});

			// The name and the avatar both open ProfileActivity with the same user id and image
			// URL extras.
			viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", user.getUserId());
					intent.putExtra("user-image-url", user.getCoverUrl());
					context.startActivity(intent);
				}
			});

			viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("user-id", user.getUserId());
					intent.putExtra("user-image-url", user.getCoverUrl());
					context.startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			ImageView avatarView;
			ButtonAwesome followButton;
		}
	}

	class FollowToggleTask extends ActivityTask {
		Activity hostActivity;
		int userId;
		/**
		 * The follow state before the tap, not the requested state.
		 */
		boolean followed;
		int position;
		CommonJsonResponse response;
		String userName;
		public FollowToggleTask(Object method, Activity hostActivity, int userId, int position, boolean followed, String userName) {
			super(method, hostActivity);
			this.hostActivity = hostActivity;
			this.userId = userId;
			this.followed = followed;
			this.position = position;
			this.userName = userName;
		}

		@Override
		public void doWork() {
			try {
				// If this throws, response stays null, and onFinished then shows the no-network
				// toast.
				response = repository.follow(app.session.deviceId, userId, followed, userName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception error) {
			progressDialog.dismiss();
			try {
				// The network check runs after the request has already completed.
				if (NetworkUtils.isNetworkAvailable(hostActivity)) {
					if(response != null){
						if(response.getResult() == 1){
							// On result 1 the stored state is inverted. For example,
							// followed=false leads to setChecked(position, true), and after notify
							// the row reads "following" in gray.
							adapter.setChecked(position, !followed);
							adapter.notifyDataSetChanged();
							// Only a new follow shows a success toast; an unfollow just updates
							// the row.
							if(!followed){
								showToast(getString(R.string.followingSuccess) + " " + userName);
							}
						}else{
							showError(true, response.getMessage(), response.getResult());
							// For result code -1701, an auth token request follows the error
							// display.
							if(response.getResult() == -1701){
								requestAuthToken("com.vellaza.android.auth", "Full access");
							}
						}
					} else
						showToast(getString(R.string.no_network_connection_toast));
				} else {
					showToast(getString(R.string.no_network_connection_toast));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class FollowingLoadTask extends ActivityTask {
		Activity hostActivity;
		int userId;
		ArrayList followings;
		public FollowingLoadTask(Object method, Activity hostActivity, int userId) {
			super(method, hostActivity);
			this.hostActivity = hostActivity;
			this.userId = userId;
		}

		@Override
		public void doWork() {
			try {
				// The same userId goes to getFollows whichever list queryFollowings selects.
				followings = repository.getFollows(app.session.deviceId, queryFollowings, userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception error) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(hostActivity)) {
					// A null list, which happens when doWork caught an exception, shows the same
					// toast as having no network.
					if(followings != null){
						users.clear();
						users.addAll(followings);
						// Every index gets an explicit true or false. This overwrites the entries
						// left by a previous load or by toggles at indices still in range.
						for(int i = 0 ;  i < users.size(); i++){
							UserProfile user = (UserProfile) users.get(i);
							if(user.getIsFollowed()){
								adapter.setChecked(i, true);
							}else{
								adapter.setChecked(i, false);
							}
						}
						adapter.notifyDataSetChanged();
					} else
						showToast(getString(R.string.no_network_connection_toast));
				} else {
					showToast(getString(R.string.no_network_connection_toast));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
