/*
 * Shows a book's reviews as a list that loads more pages as the user scrolls, and lets the user
 * post a rating with a comment or toggle a like on a review. Every network call is an ActivityTask
 * queued on getTaskQueue(): doWork fetches into a task field, and onFinished dismisses the shared
 * progressDialog and applies the result. LoadReviewsTask reads the shared page field and appends
 * to the reviews list the adapter draws from. The isLoading and reachedEnd flags stop the scroll
 * listener from starting extra loads. A successful rating or like resets page to 1 and reloads,
 * which clears the list before the first page is added back.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.api.ActivityTask;
import app.api.NetworkUtils;

import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserRating;
import com.syrevan.epubtest.model.UserReview;

import java.util.ArrayList;

import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ExpandablePanel;
import vn.obvato.android.view.TextAwesome;

public class CommentListActivity  extends BaseActivity{
	/**
	 * The same list instance is handed to ReviewAdapter in onCreate, so tasks that clear or append
	 * to it must call adapter.notifyDataSetChanged() for the rows to change; it holds UserReview
	 * objects.
	 */
	private ArrayList reviews;
	private ReviewAdapter adapter;
	private SkyApplication app;
	private int bookId;
	/**
	 * Rating the user already gave, from the intent extra; 0 means none, and the dialog then
	 * starts at 5 stars.
	 */
	private int userRating;
	/**
	 * One-based page number, read by LoadReviewsTask.doWork when it runs, not when it is created.
	 */
	private int page=1;
	/**
	 * Starts true so the scroll listener cannot start a second load while the first load queued in
	 * onCreate is running; only a non-null page result clears it.
	 */
	private boolean isLoading = true;
	/**
	 * Set once a page returns fewer than 12 reviews; reset only when page 1 is loaded again.
	 */
	private boolean reachedEnd = false;
	
	/**
	 * Builds and shows the rating dialog each time it is called. The star bar gives the title
	 * text, a live counter tracks the 500-character limit, and Apply validates the comment and
	 * then queues SetRatingTask, handing it the dialog so the task can close it once a response
	 * arrives.
	 */
	private void showCommentDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_rating, null);
		Button btnApply = (Button)dialogView.findViewById(R.id.btnApply);
		Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
		final TextView ratingTitle = (TextView)dialogView.findViewById(R.id.ratingTitle);
		final TextView countText =(TextView)dialogView.findViewById(R.id.countText);
		final EditText commentInput =(EditText)dialogView.findViewById(R.id.commentInput);
		// Keeps scroll gestures inside the multi-line comment box by stopping the dialog's parent
		// from intercepting touches until the finger lifts; returning false lets the EditText
		// still handle the event itself.
		commentInput.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if (v.getId() ==R.id.commentInput) {
		            v.getParent().requestDisallowInterceptTouchEvent(true);
		            // Masking with ACTION_MASK drops the pointer-index bits, so the ACTION_UP case
		            // matches however the action was packed.
		            switch (event.getAction() & MotionEvent.ACTION_MASK){
		            case MotionEvent.ACTION_UP:
		                v.getParent().requestDisallowInterceptTouchEvent(false);        
		            break;
		            }

		        }
		        return false;
		    }               
		});
		commentInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Can go negative to show overflow: 520 characters gives -20, which is drawn in
				// the btn_buy colour, while 0 through 500 use the normal colour.
				int remaining = 500 - s.length();
				countText.setText(remaining+" "+getString(R.string.characters_remaining));
				if(remaining>=0)
					countText.setTextColor(getResources().getColor(R.color.text_normal));
				else
					countText.setTextColor(getResources().getColor(R.color.btn_buy));
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		final RatingBar ratingBar = (RatingBar)dialogView.findViewById(R.id.ratingBar);
		LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
		// Recolours only the third layer of the bar's layer drawable, which is the filled-star
		// layer in the platform rating drawable; the empty stars keep their default look.
		stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.rating), PorterDuff.Mode.SRC_IN);		
		int rating = userRating==0?5:userRating;
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
                // The float rating is truncated, so 3.5 stars shows the title for 3. A rating of 0
                // is pushed back to 1, which fires this listener again with 1 and sets that title.
                switch ((int)rating)
                {
                case 1:
                	ratingTitle.setText(getString(R.string.title_rating_1));
                    break;
                case 2:
                	ratingTitle.setText(getString(R.string.title_rating_2));
                    break;
                case 3:
                	ratingTitle.setText(getString(R.string.title_rating_3));
                    break;
                case 4:
                	ratingTitle.setText(getString(R.string.title_rating_4));
                    break;
                case 5:
                	ratingTitle.setText(getString(R.string.title_rating_5));
                    break;
                case 0:
                	ratingBar.setRating(1);
                    break;
                }               
            }
        });
		// Set after the listener is attached, so the title matches the initial rating.
		ratingBar.setRating(rating);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Resizes the dialog window when the soft keyboard opens, so the buttons stay reachable
		// while the user types.
		dialog.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Touching outside does not close the dialog; only Cancel or a non-null response in
		// SetRatingTask dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setView(dialogView, 0, 0, 0, 0);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty comment and one longer than 500 characters are both rejected with an
				// inline error, and the dialog stays open with the input focused.
				if(TextUtils.isEmpty(commentInput.getText().toString())){
					commentInput.setError(getString(R.string.message_comment_empty));
					commentInput.requestFocus();
				}else{
					if(commentInput.getText().toString().length()>500){
						commentInput.setError(getString(R.string.message_comment_500));
						commentInput.requestFocus();
					}else{
						commentInput.setError(null);
						progressDialog.show();
						// Every run of CR/LF characters becomes a literal backslash followed by n,
						// so "a\r\n\r\nb" is sent with a single encoded break; the adapter turns
						// that pair back into a newline when it shows the text.
						SetRatingTask task = new SetRatingTask("set-rating", CommentListActivity.this, bookId, ratingBar.getRating(), commentInput.getText().toString().replaceAll("[\r\n]+", "\\\\n"),dialog);
						getTaskQueue().execute(task);
					}
					
				}
			}
		});
		// The window animation is set before show() so it applies to the opening transition.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.show();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication) getApplication();
		// set layout
		setContentView(R.layout.activity_comment);
		// Find the ListView resource.
		ListView list = (ListView)findViewById(R.id.list);
		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		Bundle extras = getIntent().getExtras();
		// Without extras, bookId and userRating keep their default of 0.
		if(extras != null){
			bookId = extras.getInt("book-id");
			userRating = extras.getInt("user-rating-point");
		}
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Uses a touch listener rather than a click listener: the dialog opens on ACTION_UP, and
		// returning true consumes every touch event on the button.
		findViewById(R.id.bottomButton).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction()==MotionEvent.ACTION_UP){
					showCommentDialog();
				}
				return true;
			}
		});
		reviews = new ArrayList();
		adapter = new ReviewAdapter(reviews, this);
		list.setAdapter(adapter);
		list.setEmptyView(emptyText);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page when the end of the list is reached
				if((firstVisibleItem+visibleItemCount)==totalItemCount && !isLoading && !reachedEnd){
					// LoadReviewsTask reads the shared page field when it runs, so page must be
					// advanced before the task executes. isLoading is set here, before the task is
					// queued, so further scroll callbacks start no second load.
					isLoading = true;
					page++;
					progressDialog.show();
					LoadReviewsTask task = new LoadReviewsTask("get-review", CommentListActivity.this, bookId);
					getTaskQueue().execute(task);
				}
			}
		});
		// Initial load of page 1; isLoading is already true from its initializer, so scrolling
		// cannot queue a duplicate.
		progressDialog.show();
		LoadReviewsTask task = new LoadReviewsTask("get-review", CommentListActivity.this, bookId);
		getTaskQueue().execute(task);
	}
	//user-review adapter
	public class ReviewAdapter extends BaseAdapter {
		private Context context;
		private ArrayList reviews;	
		public ReviewAdapter(ArrayList reviews, Context context) {
			this.reviews = reviews;
			this.context = context;
		}
		@Override
		public int getCount() {
			return reviews.size();
		}
		@Override
		public Object getItem(int position) {
			return reviews.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Items are cast to UserReview, so only UserReview objects may be put in the list.
			final UserReview review = (UserReview)reviews.get(position);
			// A new row is inflated and its child views are cached only when there is no recycled
			// view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView  = inflater.inflate(R.layout.reivew_item, null);
				holder.userName = ((TextView)convertView.findViewById(R.id.userName));
				holder.date = ((TextView)convertView.findViewById(R.id.date));
				holder.commentText = ((TextView)convertView.findViewById(R.id.commentText));
				holder.avatar = ((ImageView)convertView.findViewById(R.id.avatar));
				holder.readIndicator = ((ImageView)convertView.findViewById(R.id.readIndicator));
				holder.likeButton = ((TextAwesome)convertView.findViewById(R.id.likeButton));
				holder.expandPanel = ((ExpandablePanel)convertView.findViewById(R.id.expandPanel));
				holder.ratingBar = ((RatingBar)convertView.findViewById(R.id.ratingBar));
				holder.likeCount = ((TextView)convertView.findViewById(R.id.likeCount));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CommonUtils.loadImage(context, holder.avatar, review.getUser().getCoverUrl());
			holder.userName.setText(review.getUser().getUsername());
			holder.date.setText(CommonUtils.formatRelativeTime(context, review.getDate()));
			// Reverses the newline encoding done when a comment is submitted.
			holder.commentText.setText(review.getCommentText().replace("\\n", "\n"));
			holder.likeCount.setText(review.getLikes()+"");
			if(review.getIsLike()){
				holder.likeButton.setTextColor(getResources().getColor(R.color.glike_button_color));
				holder.likeCount.setTextColor(getResources().getColor(R.color.glike_button_color));
			}else{
				holder.likeButton.setTextColor(getResources().getColor(R.color.like_button_color));
				holder.likeCount.setTextColor(getResources().getColor(R.color.like_button_color));
			}
			if(review.getIsRead()){
				holder.readIndicator.setVisibility(View.VISIBLE);
			}else{
				holder.readIndicator.setVisibility(View.GONE);
			}
			holder.ratingBar.setRating(review.getRating());
			// Listeners are set again on every bind because recycled rows would otherwise act on
			// the review they showed before. The like button sends the opposite of the current
			// like state, so each tap toggles it.
			holder.likeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					progressDialog.show();
					LikeReviewTask task = new LikeReviewTask("like-review", CommentListActivity.this, review.getCommentId(), !review.getIsLike());
					getTaskQueue().execute(task);
				}
			});
			holder.expandPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
				
				@Override
				public void onCollapse(View handle, View content) {
					((TextView)handle).setText(R.string.see_more);
				}
				
				@Override
				public void onExpand(View handle, View content) {
					((TextView)handle).setText(R.string.see_less);              
	                
				}
			});
			// Tapping either the name or the avatar opens the author's profile, passing the user
			// id and the image URL as extras.
			View.OnClickListener userProfileListener  =new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CommentListActivity.this, ProfileActivity.class);
					intent.putExtra("user-id", review.getUser().getUserId());
					intent.putExtra("user-image-url", review.getUser().getCoverUrl());
					startActivity(intent);
				}
			} ;
			holder.userName.setOnClickListener(userProfileListener);
			holder.avatar.setOnClickListener(userProfileListener);
			return convertView;
		}
		
		class ViewHolder{
			TextView userName;
			TextView date;
			TextView commentText;
			TextView likeCount;
			ImageView avatar;
			ImageView readIndicator;
			TextAwesome likeButton;
			ExpandablePanel expandPanel;
			RatingBar ratingBar;
		}	
		
	}
	/**
	 * Sends the user's rating and comment for the book. Exceptions in doWork are printed and leave
	 * response null.
	 */
	class SetRatingTask extends ActivityTask{		
		UserRating response;
		int bookId;
		float rating;
		String comment;
		AlertDialog dialog;
		Activity activity;
		public SetRatingTask(Object what, Activity activity, int bookId, float rating, String comment, AlertDialog dialog) {
			super(what, activity);
			this.activity = activity;
			this.bookId = bookId;
			this.rating = rating;
			this.dialog = dialog;
			this.comment = comment;
		}

		@Override
		public void doWork() {
			try{								
				response = repository.submitRating(app.session.deviceId, bookId, rating, comment);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
		@Override
		public void onFinished(Exception exception) {
			progressDialog.dismiss();
			try{
				// With no network or a null response nothing is shown and the dialog stays open;
				// any non-null response closes it, whether it succeeded or not.
				if(NetworkUtils.isNetworkAvailable(activity)){
					if(response!=null){
						// A result of 1 means success and reloads from page 1 so the new review
						// appears; any other result is passed to showError with its message.
						if(response.getResult()==1){
							isLoading = true;
							page = 1;
							LoadReviewsTask task = new LoadReviewsTask("get-review", activity, CommentListActivity.this.bookId);
							getTaskQueue().execute(task);
						}else{
							showError(true, response.getMessage(), response.getResult());
						}
						dialog.dismiss();
					}					
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

		}
	}
	/**
	 * Sends a like or unlike for one review; the new state is computed by the adapter's click
	 * listener.
	 */
	class LikeReviewTask extends ActivityTask{		
		CommonJsonResponse response;
		int commentId;
		boolean like;
		Activity activity;
		public LikeReviewTask(Object what, Activity activity, int commentId, boolean like) {
			super(what, activity);
			this.activity = activity;
			this.commentId = commentId;
			this.like = like;
		}

		@Override
		public void doWork() {
			try{								
				response = repository.likeReview(app.session.deviceId, commentId, like);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
		@Override
		public void onFinished(Exception exception) {
			progressDialog.dismiss();
			try{
				if(NetworkUtils.isNetworkAvailable(activity)){
					// A null response shows a connection toast; a non-1 result shows nothing.
					if(response==null){
						showToast(getString(R.string.not_connect));
					}else if(response.getResult()==1){
						// On success the reviews are reloaded from page 1, so no page is added twice.
						isLoading = true;
						page = 1;
						LoadReviewsTask task = new LoadReviewsTask("get-review", activity, bookId);
						getTaskQueue().execute(task);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

		}
	}
	/**
	 * Fetches one page of 12 reviews for bookId at the current page. On page 1 it replaces the
	 * list; on any other page it appends.
	 */
	class LoadReviewsTask extends ActivityTask{
		/**
		 * Shadows the activity's list of the same name, which is why onFinished reaches the shared
		 * list through CommentListActivity.this.
		 */
		ArrayList reviews;
		int bookId;
		Activity activity;
		public LoadReviewsTask(Object what, Activity activity, int bookId) {
			super(what, activity);
			this.activity = activity;
			this.bookId = bookId;
		}

		@Override
		public void doWork() {
			try{
				isLoading = true;
				reviews = repository.getReviews(app.session.deviceId, bookId, 12, page);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
		@Override
		public void onFinished(Exception exception) {
			progressDialog.dismiss();
			try{
				if(NetworkUtils.isNetworkAvailable(activity)){
					// Clearing happens even when the fetch returned null, so a failed reload of
					// page 1 leaves the list empty.
					if(page==1){
						CommentListActivity.this.reviews.clear();
						reachedEnd = false;
					}
					// A null result leaves isLoading true, so scrolling starts no further load
					// until a reload succeeds.
					if(reviews!=null){
						CommentListActivity.this.reviews.addAll(reviews);
						// A short page marks the end: 7 reviews sets reachedEnd. If the last page
						// holds exactly 12, one more fetch returns 0 (fewer than 12) and sets it
						// then.
						if(reviews.size()<12)
							reachedEnd = true;
						adapter.notifyDataSetChanged();
						isLoading = false;
					}
					
				}else{
					showToast(getString(R.string.message_network_not_found));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}


}
