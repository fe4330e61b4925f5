/*
 * Shows a paged grid of books in one of three modes picked from the launching intent: a store
 * category when no user-id extra is given, otherwise a user's favorites or reading list. onCreate
 * queues a loader for page 1, and the scroll listener queues the next page once the last item is
 * visible; each loader reads pageNumber in doWork and, in onFinished, appends to the books list
 * that backs bookAdapter. The activity and its loaders share pageNumber, isLoading and reachedEnd
 * so that one load runs at a time and paging stops at the last page. The sort dialog stores its
 * choice in SkyApplication's static sort fields and reloads from page 1.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.epubtest.model.VBBookInfo;
import com.syrevan.epubtest.model.VBGetBooksListResponse;

import java.util.ArrayList;
import java.util.Arrays;

import ui.adapter.BookAdapter;
import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.ApiService;
import app.api.NetworkUtils;
import app.config.AppConfig;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;

public class StoreGridViewActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Stays null when the intent has neither extras nor a deal id in its data; a deal id replaces
	 * the category-id extra.
	 */
	Integer categoryId;
	private int pageNumber = 1;
	/**
	 * Starts true so the scroll listener cannot ask for page 2 before page 1 arrives. Only a
	 * loader's onFinished sets it false, and only once a response is in hand.
	 */
	private boolean isLoading = true;
	/**
	 * Set once a page comes back with fewer than 12 books, and cleared whenever page 1 is loaded
	 * again.
	 */
	private boolean reachedEnd = false;
	private GridView bookGrid;
	private ArrayList<VBBookInfo> books;
	private BookAdapter bookAdapter;
	private int placeholderIndex = 0;
	/**
	 * Built with Arrays.toString, so category 5 becomes "[5]"; this bracketed text is the category
	 * the store request sends.
	 */
	private String categoryIdText;
	private SkyApplication app;
	/**
	 * -1 selects store mode; any other value selects favorites or reading list according to
	 * isQueryFavorite.
	 */
	private int userId = -1;
	private boolean isQueryFavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SkyApplication) getApplication();
		Bundle extras = getIntent().getExtras();
		setContentView(R.layout.activity_gridview);
		books = new ArrayList<VBBookInfo>();
		bookAdapter = new BookAdapter(this, books, R.layout.row_book_image,
				R.layout.loading_more);
		// Without extras userId stays -1, so the store mode is used.
		if (extras != null) {
			categoryId = extras.getInt("category-id", 0);
			categoryIdText = Arrays.toString(new int[] { categoryId });

			TextView categoryName = (TextView) findViewById(R.id.categoryName);
			View authorLayout = findViewById(R.id.authorLayout);
			TextView authorName = (TextView) findViewById(R.id.authorName);

			userId = extras.getInt("user-id", -1);
			isQueryFavorite = extras.getBoolean("is-query-favorite", false);
			// A user id switches the header from the category title to the user's name with a
			// favorites or reading-list label.
			if (userId != -1) {
				categoryName.setVisibility(View.GONE);
				authorLayout.setVisibility(View.VISIBLE);
				authorName.setText(extras.getString("user-name", ""));

				TextView authorLabel = (TextView) findViewById(R.id.authorLabel);
				Typeface font = Typeface.createFromAsset(getAssets(),
						"fonts/Roboto-Light.ttf");
				authorLabel.setTypeface(font, Typeface.ITALIC);

				if (isQueryFavorite) {
					authorLabel.setText(R.string.my_favorite);
				} else {
					authorLabel.setText(R.string.reading_list);
				}
			} else {
				categoryName.setVisibility(View.VISIBLE);
				authorLayout.setVisibility(View.GONE);
				categoryName.setText(extras.getString("category-name"));
			}
		}
		Intent intent = getIntent();
		if (intent != null) {
			String dealString = intent.getDataString();
			if (dealString != null) {
				// The data string from the launching intent is read after the extras, so a deal id
				// found in it replaces any category set above.
				String dealIdString = CommonUtils.extractDealId(dealString);
				if (dealIdString != null) {
					categoryId = Integer.valueOf(dealIdString);
					categoryIdText = Arrays.toString(new int[] { categoryId });
				}
			}
		}

		View btnBack = findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ButtonAwesome btnSearch = (ButtonAwesome) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});

		ImageView btnSort = (ImageView) findViewById(R.id.btn_sort);
		btnSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortDialog();
			}
		});

		bookGrid = (GridView) findViewById(R.id.bookGrid);
		bookGrid.setOnItemClickListener(this);
		bookGrid.setAdapter(bookAdapter);
		bookGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True only when the last adapter item is on screen, for example first 9, visible
				// 3, total 12. Scroll callbacks arrive repeatedly, so isLoading and reachedEnd
				// gate the request.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& !isLoading && !reachedEnd) {
					// The page is advanced before the request because the loaders read pageNumber
					// in doWork. isLoading is set here, before a loader is queued, so further
					// scroll callbacks start no second load.
					isLoading = true;
					pageNumber += 1;
					progressDialog.show();
					// The next page uses the same mode as page 1, chosen from userId and
					// isQueryFavorite.
					if (userId == -1) {
						StoreEbooksLoader loader = new StoreEbooksLoader(
								"getStoreEbooksList", StoreGridViewActivity.this, SkyApplication.sortField, SkyApplication.sortOrder);
						getTaskQueue().execute(loader);
					} else {
						if (isQueryFavorite) {
							FavoriteBooksLoader loader = new FavoriteBooksLoader(
									"get-favorite-books",
									StoreGridViewActivity.this);
							getTaskQueue().execute(loader);
						} else {
							ReadingBooksLoader loader = new ReadingBooksLoader(
									"getReadingEbooksList",
									StoreGridViewActivity.this);
							getTaskQueue().execute(loader);
						}
					}
				}
			}
		});
		// Page 1 is requested here; search and sort are shown only in store mode, matching
		// reloadBooks, which always queries the store listing.
		progressDialog.show();
		if (userId == -1) {
			btnSearch.setVisibility(View.VISIBLE);
			btnSort.setVisibility(View.VISIBLE);
			StoreEbooksLoader loader = new StoreEbooksLoader(
					"getStoreEbooksList", this, SkyApplication.sortField, SkyApplication.sortOrder);
			getTaskQueue().execute(loader);
		} else {
			btnSearch.setVisibility(View.INVISIBLE);
			btnSort.setVisibility(View.INVISIBLE);
			if (isQueryFavorite) {
				FavoriteBooksLoader loader = new FavoriteBooksLoader(
						"get-favorite-books", this);
				getTaskQueue().execute(loader);
			} else {
				ReadingBooksLoader loader = new ReadingBooksLoader(
						"getReadingEbooksList", this);
				getTaskQueue().execute(loader);
			}
		}
	}

	/**
	 * Passes the current categoryId, which may be null when no category was given.
	 */
	private void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("category-id", categoryId);
		startActivity(intent);
	}

	/**
	 * Each sort option writes the shared sort fields, then reloads and dismisses; OK only closes
	 * the dialog and keeps the current order.
	 */
	private void showSortDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View sortDialogView = factory.inflate(
				R.layout.dialog_sort_stories, null);
		Button btnOK = (Button) sortDialogView.findViewById(R.id.btn_ok);
		TextView sortNameAsc = (TextView) sortDialogView
				.findViewById(R.id.sort_name_asc);
		TextView sortNameDesc = (TextView) sortDialogView
				.findViewById(R.id.sort_name_desc);
		TextView sortCreateDate = (TextView) sortDialogView
				.findViewById(R.id.sort_create_date);
		TextView sortPublishDate = (TextView) sortDialogView
				.findViewById(R.id.sort_publish_date);
		TextView sortReads = (TextView) sortDialogView
				.findViewById(R.id.sort_reads);
		final AlertDialog sortDialog = new AlertDialog.Builder(this).create();
		sortDialog.setCanceledOnTouchOutside(false);
		sortDialog.setView(sortDialogView, 0, 0, 0, 0);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortDialog.dismiss();
			}
		});
		sortNameAsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// sortField and sortOrder are read elsewhere as SkyApplication.sortField, so they
				// are static and this instance access sets the same values the loaders are given.
				StoreGridViewActivity.this.app.sortField = "name";
				StoreGridViewActivity.this.app.sortOrder = "asc";
				reloadBooks();
				sortDialog.dismiss();
			}
		});
		sortNameDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreGridViewActivity.this.app.sortField = "name";
				StoreGridViewActivity.this.app.sortOrder = "desc";
				reloadBooks();
				sortDialog.dismiss();
			}
		});
		sortCreateDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreGridViewActivity.this.app.sortField = "create_date";
				StoreGridViewActivity.this.app.sortOrder = "desc";
				reloadBooks();
				sortDialog.dismiss();
			}
		});
		sortPublishDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreGridViewActivity.this.app.sortField = "publish_date";
				StoreGridViewActivity.this.app.sortOrder = "desc";
				reloadBooks();
				sortDialog.dismiss();
			}
		});
		sortReads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreGridViewActivity.this.app.sortField = "reads";
				StoreGridViewActivity.this.app.sortOrder = "desc";
				reloadBooks();
				sortDialog.dismiss();
			}
		});

		WindowManager.LayoutParams wmlp = sortDialog.getWindow()
				.getAttributes();
		wmlp.windowAnimations = R.style.dialog_animation_bottom;
		sortDialog.show();
	}

	/**
	 * Restarts from page 1 so onFinished clears the grid and reachedEnd before adding results;
	 * isLoading keeps scroll paging off until that page arrives.
	 */
	private void reloadBooks() {
		isLoading = true;
		pageNumber = 1;
		progressDialog.show();
		StoreEbooksLoader loader = new StoreEbooksLoader("getStoreEbooksList",
				StoreGridViewActivity.this, SkyApplication.sortField, SkyApplication.sortOrder);
		getTaskQueue().execute(loader);
	}

	/**
	 * Loads one page of the store listing. All result handling is in onFinished, which uses response
	 * only when it is non-null and the network is available.
	 */
	class StoreEbooksLoader extends ActivityTask {
		/**
		 * Written in doWork and read in onFinished.
		 */
		private VBGetBooksListResponse response;
		Context context;
		String sortField;
		String sortOrder;

		/**
		 * Sort values are captured when the loader is built, so a later sort change does not alter
		 * a request already queued.
		 */
		public StoreEbooksLoader(Object tag, Activity activity, String sortField, String sortOrder) {
			super(tag, activity);
			context = activity;
			this.sortField = sortField;
			this.sortOrder = sortOrder;
		}

		@Override
		public void doWork() {
			isLoading = true;
			ApiService client = ApiClient.getInstance(context,
					CommonUtils.getBaseUrl(context));
			// The page size of 12 must match the "< 12" end check in onFinished.
			response = client.getBooksList(app.session.deviceId, categoryIdText, 12,
					pageNumber, sortField, sortOrder);
		}

		@Override
		public void onFinished(Exception e) {
			// Network is checked after the request: when offline at this point the response is
			// discarded and only a toast is shown.
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(context)) {
					// Page 1 means a fresh listing, so earlier books are dropped; this clear runs
					// even when response is null, which leaves an empty grid.
					if (pageNumber == 1) {
						books.clear();
						reachedEnd = false;
					}
					if (response != null) {
						books.addAll(response.getBooksList());
						// A full page of 12 leaves paging open; 12 books then 7 sets reachedEnd
						// after the second page, and when the last page holds exactly 12, the next
						// request returns fewer and ends paging.
						if (response.getBooksList().size() < 12) {
							reachedEnd = true;
						}
						// A non-empty name from the server replaces the category title in the
						// header.
						if (!response.getName().isEmpty()) {
							((TextView) findViewById(R.id.categoryName))
									.setText(response.getName());
						}
						bookAdapter.notifyDataSetChanged();
						// Only a non-null response turns paging back on; a null one leaves
						// isLoading true, so scrolling asks for no further page.
						isLoading = false;
					}
				} else {
					showToast(getString(R.string.err_no_network));
				}
			} catch (Exception error) {
				error.printStackTrace();
				if (AppConfig.debug) {
				}
			}
		}
	}

	/**
	 * Loads a page of the user's reading list from repository, ordered by download date, newest
	 * first; unlike the store loader, its onFinished shows no toast when offline.
	 */
	class ReadingBooksLoader extends ActivityTask {
		VBGetBooksListResponse response;
		Activity hostActivity;

		public ReadingBooksLoader(Object tag, Activity activity) {
			super(tag, activity);
			hostActivity = activity;
		}

		@Override
		public void doWork() {
			try {
				isLoading = true;
				response = repository.getBooksByShelf(app.session.deviceId, userId,
						12, pageNumber, "download_date", "desc");
			} catch (Exception e) {
				// A failed request leaves response null, so onFinished adds nothing.
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(hostActivity)) {
					if (pageNumber == 1) {
						books.clear();
						reachedEnd = false;
					}
					if (response != null) {
						books.addAll(response.getBooksList());
						if (response.getBooksList().size() < 12) {
							reachedEnd = true;
						}
						bookAdapter.notifyDataSetChanged();
						isLoading = false;
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Loads a page of the user's favorites; repository returns a plain list rather than a response
	 * object, so results is added to books directly.
	 */
	class FavoriteBooksLoader extends ActivityTask {
		ArrayList results;
		Activity hostActivity;

		public FavoriteBooksLoader(Object tag, Activity activity) {
			super(tag, activity);
			hostActivity = activity;

		}

		@Override
		public void doWork() {
			try {
				isLoading = true;
				// An exception here is caught and leaves results null, so onFinished adds nothing
				// and isLoading stays true.
				results = repository.getUserFavoriteBooks(app.session.deviceId, userId, 12,
						pageNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				if (NetworkUtils.isNetworkAvailable(hostActivity)) {
					if (pageNumber == 1) {
						books.clear();
						reachedEnd = false;
					}
					if (results != null) {
						books.addAll(results);
						if (results.size() < 12) {
							reachedEnd = true;
						}
						bookAdapter.notifyDataSetChanged();
						isLoading = false;
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * position indexes bookAdapter, which shares the books list; the book's id, texts, cover url
	 * and category are passed as extras to the detail screen.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		VBBookInfo book = bookAdapter.getItem(position);
		Intent intent = new Intent(this, BookDetailActivity.class);

		intent.putExtra("book-id", book.getBookId());
		intent.putExtra("book-description", book.getDescription());
		intent.putExtra("book-name", book.getName());
		intent.putExtra("category-id", book.getCategory().getId());
		intent.putExtra("category-name", book.getCategory().getName());
		intent.putExtra("book-cover-url", book.getImageUrl());

		startActivity(intent);
	}
}
