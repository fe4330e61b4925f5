/*
 * Shows a store book in two passes. onCreate fills the views from the launching extras, binds
 * empty reader and recommendation lists to their adapters, shows the progress dialog and queues a
 * DetailsTask. When the task finishes, it dismisses the dialog and, on a good reply, overwrites
 * the same views and refills the same list objects. The adapters keep references to those lists,
 * so the lists must be refilled in place rather than replaced. The reviews button reads userRating
 * at tap time, so it passes 0 until the details arrive.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.model.VBBookDetails;
import com.syrevan.epubtest.model.VBBookInfo;

import java.util.ArrayList;

import org.lucasr.twowayview.widget.TwoWayView;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import ui.adapter.ReaderAvatarAdapter;
import vn.obvato.android.adapter.HorizontalListAdapter;
import vn.obvato.android.utils.CommonUtils;

/**
 * One store book: the name, description and cover from the extras at once, then the details
 * from the server with the book's readers and the books recommended with it. Only "book-id" is
 * always given. Read hands the book to the library on the Home screen; the reviews button opens
 * the book's reviews.
 */
public class BookDetailActivity extends BaseActivity{
	private SkyApplication app;
	private int bookId;
	private int userRating;
	private ArrayList readers;
	private ReaderAvatarAdapter readersAdapter;
	private ArrayList<VBBookInfo> recommended;
	private HorizontalListAdapter recommendedAdapter;
	private TextView nameView, authorsView, descriptionView;
	private ImageView coverView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication) getApplication();
		inflateContent(R.layout.book_detail);
		final Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, so a missing id requests book 0.
		bookId = extras.getInt("book-id");
		nameView = (TextView) findViewById(R.id.title);
		authorsView = (TextView) findViewById(R.id.authorName);
		descriptionView = (TextView) findViewById(R.id.description);
		coverView = (ImageView) findViewById(R.id.image);
		nameView.setText(extras.getString("book-name"));
		descriptionView.setText(extras.getString("book-description"));
		CommonUtils.loadImage(this, coverView, extras.getString("book-cover-url"));

		TextView categoryView = (TextView) findViewById(R.id.categoryName);
		categoryView.setText(extras.getString("category-name"));
		// The listener reads the final extras captured here, so the category it opens is always
		// the one the screen was launched with.
		categoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookDetailActivity.this, StoreGridViewActivity.class);
				intent.putExtra("category-id", extras.getInt("category-id"));
				intent.putExtra("category-name", extras.getString("category-name"));
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHomeWithBook(bookId);
			}
		});
		findViewById(R.id.btn_reviews).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookDetailActivity.this, CommentListActivity.class);
				intent.putExtra("book-id", bookId);
				intent.putExtra("user-rating-point", userRating);
				startActivity(intent);
			}
		});

		RecyclerView readersView = (RecyclerView) findViewById(R.id.recycler_view);
		readers = new ArrayList();
		readersAdapter = new ReaderAvatarAdapter(this, readersView, readers, bookId);
		readersView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		readersView.setAdapter(readersAdapter);

		TwoWayView recommendedView = (TwoWayView) findViewById(R.id.list);
		recommended = new ArrayList<VBBookInfo>();
		recommendedAdapter = new HorizontalListAdapter(this, recommendedView, recommended, null, null, "ebook", false, 0);
		recommendedView.setAdapter(recommendedAdapter);

		// The dialog is shown before the task is queued, and onFinished dismisses it on every
		// path, including offline and failed replies.
		progressDialog.show();
		DetailsTask task = new DetailsTask("get-book-details", this);
		getTaskQueue().execute(task);
	}

	class DetailsTask extends ActivityTask{
		VBBookDetails details;
		Activity activity;

		public DetailsTask(Object tag, Activity activity) {
			super(tag, activity);
			this.activity = activity;
		}

		@Override
		public void doWork() {
			// Reads bookId and the session's device id from the enclosing activity; the result
			// stays in details for onFinished.
			details = repository.getBookDetails(app.session.deviceId, bookId);
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			// Connectivity is checked only after the call. When offline, a toast shows whatever
			// details holds. Null details, or a result other than 1, leave the extras-filled views
			// as they are, with no message.
			if(!NetworkUtils.isNetworkAvailable(activity)){
				showToast(getString(R.string.message_no_internet_connection));
			}else if(details != null && details.getResult() == 1){
				nameView.setText(details.getName());
				// Authors are joined with a comma and a space, so ["A", "B"] shows as "A, B".
				authorsView.setText(TextUtils.join(", ", details.getAuthors()));
				descriptionView.setText(details.getDescription());
				CommonUtils.loadImage(activity, coverView, details.getCoverUrl());
				userRating = details.getUserRating();
				// The list is cleared and refilled in place because readersAdapter holds this same
				// list object.
				readers.clear();
				readers.addAll(details.getSubjects());
				// More readers than the avatars shown adds the tile that opens the full list.
				readersAdapter.setReaderCount(details.getUsersCount());
				recommended.clear();
				recommended.addAll(details.getRecommendedBooks());
				// Notifying after the refill makes the recommendation row redraw from the new
				// list.
				recommendedAdapter.notifyDataSetChanged();
			}
		}
	}
}
