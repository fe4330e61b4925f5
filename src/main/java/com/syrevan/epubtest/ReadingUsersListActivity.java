/*
 * Lists the users reading the book whose id arrives in the book-id extra, loading 12 at a time as
 * the list is scrolled. ReadingUsersTask fetches a page and appends it to the activity's readers
 * list, which ReadingUsersAdapter renders. The page, isLoading and endReached fields are shared
 * between the scroll listener and the task. The list's empty view shows while no readers are
 * loaded.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.epubtest.model.UserProfile;

import java.util.ArrayList;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;

public class ReadingUsersListActivity extends BaseActivity{

	/**
	 * Backs readersAdapter. The task's own readers field shadows this name, which is why
	 * onFinished writes ReadingUsersListActivity.this.readers.
	 */
	private ArrayList readers;
	private ReadingUsersAdapter readersAdapter;
	private int bookId;
	private SkyApplication app;
	/**
	 * isLoading starts true so scrolling queues nothing until the first page has been added.
	 */
	private boolean isLoading = true,endReached = false;
	private int page = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app  = (SkyApplication)getApplication();
		this.setContentView(R.layout.layout_reading_users);
		findViewById(R.id.button_back).setVisibility(View.GONE);
		ListView listView = (ListView)findViewById(R.id.list);
		TextView emptyView = (TextView)findViewById(android.R.id.empty);
		
		Bundle args = this.getIntent().getExtras();
		// With no extras, bookId keeps its default of 0, and that value is what the tasks send.
		if(args != null){
			bookId = args.getInt("book-id");
		}
		
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		readers = new ArrayList();
		readersAdapter = new ReadingUsersAdapter(readers, ReadingUsersListActivity.this);
		listView.setAdapter(readersAdapter);
		listView.setEmptyView(emptyView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pages load when the last row becomes visible. page is incremented first because
				// doWork reads the shared field, and isLoading is set before the task is queued so
				// further scroll callbacks start no second load.
				if(firstVisibleItem+visibleItemCount == totalItemCount && !isLoading && !endReached){
					isLoading = true;
					page++;
					progressDialog.show();
					ReadingUsersTask task = new ReadingUsersTask("get-reading-users",ReadingUsersListActivity.this,bookId);
					getTaskQueue().execute(task);
				}
			}
		});
		
		// First load with page 1. onFinished clears the list and dismisses the dialog.
		progressDialog.show();
		ReadingUsersTask task = new ReadingUsersTask("get-reading-users",ReadingUsersListActivity.this,bookId);
		getTaskQueue().execute(task);
	}
	
	class ReadingUsersTask extends ActivityTask{
		
		/**
		 * Holds only the page just fetched, and is null when the request threw.
		 */
		ArrayList readers;
		Activity activity;
		int bookId;
		
		public ReadingUsersTask(Object tag, Activity activity,int bookId) {
			super(tag, activity);
			this.activity = activity;
			this.bookId = bookId;
		}

		@Override
		public void doWork() {
			try{
				isLoading = true;
				readers = repository.getBookReaders(app.session.deviceId, bookId, 12, page);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFinished(Exception ex) {
			progressDialog.dismiss();
			try{
				// With no network, or with a null page, isLoading stays true. No refresh exists on
				// this screen, so scroll paging stops for the rest of its life.
				if(NetworkUtils.isNetworkAvailable(activity)){
					// page is 1 only for the first load here, since the scroll listener only
					// increments it.
					if(page == 1){
						ReadingUsersListActivity.this.readers.clear();
						endReached = false;
					}
					if(readers != null){
						ReadingUsersListActivity.this.readers.addAll(readers);
						
						// 12 matches the page size passed to getBookReaders. A page of 7 sets
						// endReached; a full last page needs one more empty request.
						if(readers.size() < 12){
							endReached = true;
						}
						
						readersAdapter.notifyDataSetChanged();
						isLoading = false;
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
	
	public class ReadingUsersAdapter extends BaseAdapter{

		private ArrayList items;
		private Context context;
		
		public ReadingUsersAdapter(ArrayList items,Context context){
			this.items = items;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserProfile user = (UserProfile)items.get(position);
			
			ReaderViewHolder holder = null;
			View rowView = convertView;
			if(rowView == null){
				holder = new ReaderViewHolder();
				rowView = LayoutInflater.from(context).inflate(R.layout.list_item_friend, null);
				holder.nameView = (TextView)rowView.findViewById(android.R.id.text1);
				holder.coverView = (ImageView)rowView.findViewById(R.id.image1);
				holder.followButton = (ButtonAwesome)rowView.findViewById(R.id.button8);
				// The follow button is hidden once at inflation. Recycled rows keep it hidden
				// because nothing here shows it again.
				holder.followButton.setVisibility(View.GONE);
				rowView.setTag(holder);
			}
			else{
				holder = (ReaderViewHolder)rowView.getTag();
			}
			
			holder.nameView.setText(user.getName());
			CommonUtils.loadImage(context, holder.coverView, user.getCoverUrl());
			
			// Click listeners are set on every bind because a recycled row may now hold a
			// different user.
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
		
		class ReaderViewHolder{
			TextView nameView;
			ImageView coverView;
			ButtonAwesome followButton;
		}
		
	}
}
