/*
 * Runs a paged book search and shows the results in a grid. The text field's search action resets
 * to page 1 and calls search, which queues a SearchTask. The task fetches twelve books for the
 * current page and merges them into the shared results list that the grid adapter displays.
 * Scrolling the grid to its end requests the next page with the stored keyword, guarded by the
 * loading and lastPageReached flags that the task resets. Tapping a book opens its detail screen
 * with the book's fields passed as intent extras.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import com.syrevan.epubtest.model.VBBookInfo;
import icon.IconDrawable;
import ui.adapter.BookAdapter;
import app.reader.DisplayUtils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener { 

	private SkyApplication app;
	private BookAdapter adapter;
	private GridView gridView;
	private EditText searchBox;
	/**
	 * SearchTask.doWork reads this when it runs, not when the task is created, so it must be set
	 * before the task is queued. A value of 1 makes onFinished replace the list instead of
	 * appending to it.
	 */
	private int page = 1;
	private Integer categoryId;
	/**
	 * Starts true so the scroll listener requests no page before the first search has returned.
	 * Only a task that delivers a non-null page clears it, so after a null or offline result
	 * scrolling requests nothing until another search succeeds.
	 */
	private boolean loading = true;
	/**
	 * Set when a page comes back with fewer than 12 books and reset when page 1 arrives; while it
	 * is true, the scroll listener stops paging.
	 */
	private boolean lastPageReached = false;
	/**
	 * The adapter gets this list in onCreate, and onFinished changes it in place before calling
	 * notifyDataSetChanged, so it must not be reassigned.
	 */
	private ArrayList<VBBookInfo> results = new ArrayList<>();
	private TextView emptyView;
	private EditText searchInput;
	/**
	 * The last term sent, which later pages of the same search reuse.
	 */
	private String keyword;

	private void clearSearchBox(){
		if(searchBox.getText().length()!=0){
			searchBox.setText(""); 
		}
	}
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);  
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}
	private EditText createSearchInput(){
		searchInput = new EditText(this);

		searchInput.setTextSize(15f);
		searchInput.setEllipsize(TextUtils.TruncateAt.END);  
		searchInput.setBackgroundColor(getResources().getColor(R.color.white));
		BitmapDrawable clearIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.clear_icons);
		Bitmap bitmap = clearIcon.getBitmap();

		int color = getResources().getColor(R.color.black);
		IconDrawable iconDrawable = new IconDrawable(R.string.fa_search, 18, color, true, false, 0.5f, 0.5f, 0.5f, 0, this);
		searchInput.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		searchInput.setCompoundDrawablePadding(10);
		searchInput.setHint(getString(R.string.search_article)); 
		searchInput.setHintTextColor(getResources().getColor(R.color.black)); 
		searchInput.setTextColor(getResources().getColor(R.color.black));

		searchInput.setLines(1);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setSingleLine();

		int marginLeft = dpToPx(20);
		int marginRight = dpToPx(20);
		int marginTop = dpToPx(0);
		int marginBottom = 0;

		searchInput.setPadding(marginLeft, marginTop, marginRight, marginBottom);

		float radius = dpToPx(4);
		float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};

		RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);


		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {          
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any of these four IME actions starts a search, and one-character terms are
				// ignored to match the guard in search. Returning false lets the editor apply its
				// default handling as well.
				if(actionId==EditorInfo.IME_ACTION_SEARCH ||
						actionId==EditorInfo.IME_ACTION_NEXT || 
						actionId==EditorInfo.IME_ACTION_DONE || 
						actionId==EditorInfo.IME_ACTION_GO){
					String searchTerm = searchInput.getText().toString();
					if(searchTerm!=null&&searchTerm.length()>1){
						// Resetting to page 1 makes onFinished clear the old results before adding
						// the new ones.
						page = 1;
						search(searchTerm);
					}
				}
				return false;
			}
		});
		return searchInput;
	}
	private RelativeLayout createSearchBar(){
		RelativeLayout searchBar = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		searchBar.setLayoutParams(params);
		searchBar.setPadding(dpToPx(55), dpToPx(5), dpToPx(55), dpToPx(5));
		searchBox = createSearchInput();
		DisplayUtils.layoutView(searchBox, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		searchBar.addView(searchBox);
		IconDrawable deleteIcon = new IconDrawable(R.string.fa_search_trash, 25, 
				getResources().getColor(R.color.black), true, false, 0.5f, 0.5f, 0.5f, 0, this);

		searchBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The hit zone runs in from the right edge and is twice the width of the trash
				// icon at drawable index 2, which is installed below after this listener is
				// registered. A down press there clears the text and consumes the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.performClick();
					// Check if the touch event was on the clear button
					if (event.getRawX() >= searchBox.getRight() - searchBox.getCompoundDrawables()[2].getBounds().width()*2) {
						// Clear the text if the clear button is pressed.
						clearSearchBox();
						return true;
					}
				}
				return false;
			}
		});
		// Keeps the search icon on the left and puts the trash icon on the right, where the touch
		// listener looks for it.
		searchBox.setCompoundDrawablesWithIntrinsicBounds(searchBox.getCompoundDrawables()[0], null, deleteIcon, null);
		return searchBar;
	}

	private void search(String key){

		// Terms shorter than two characters are ignored; for example "a" returns without changing
		// keyword, page or the dialog.
		if(key==null || key.length()<=1 || key.isEmpty()) return;
		// Stored so the scroll listener can request later pages of the same term.
		keyword = key;
		hideKeyboard();
		progressDialog.show();
		// Set before the task is queued, so scroll callbacks meanwhile start no second search.
		loading = true;
		SearchTask task = new SearchTask("search-activity", this, categoryId, key);
		getTaskQueue().execute(task);
	}
	private int dpToPx(int dp) {
		return DisplayUtils.dpToPx(this, dp);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		Bundle extras = getIntent().getExtras();
		app = (SkyApplication) getApplication() ;

		// If extras exist but hold no category key, Bundle.getInt yields 0, not null; null is
		// passed only when there are no extras at all.
		if(extras!=null){
			categoryId = extras.getInt("category-id");
		}else{
			categoryId = null;
		}
		inflateContent(R.layout.search_layout );

		RelativeLayout searchBar = createSearchBar();
		DisplayUtils.layoutView(searchBar, 0, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout searchToolbar = (RelativeLayout) findViewById(R.id.searchToolbar);
		searchToolbar.addView(searchBar); 
		headerView.setVisibility(View.GONE);
		adapter = new BookAdapter(this, results, R.layout.hrz_book_item, R.layout.column_book_item);

		gridView = (GridView) findViewById(R.id.gridView);
		emptyView = (TextView) findViewById(android.R.id.empty);
		gridView.setOnItemClickListener(this); 
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is visible
				if( (firstVisibleItem+visibleItemCount) == totalItemCount
						&& loading==false
						&& lastPageReached == false){
					
					// Example: 12 books fill the grid and the last one becomes visible, so page
					// goes from 1 to 2 and search re-sends the keyword. That call also sets
					// loading, so repeated scroll callbacks wait for the result.
					page++;
					search(keyword);
				}
			}
		});
		View btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
	}

	/**
	 * Builds the detail intent from the book at the tapped position; the adapter's items are the
	 * ones in results.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) { 
		Intent intent = new Intent(this, BookDetailActivity.class);
		VBBookInfo item = adapter.getItem(position);
		intent.putExtra("book-id", item.getBookId());
		intent.putExtra("book-description", item.getDescription());
		intent.putExtra("book-name", item.getName()); 
		intent.putExtra("category-id", item.getCategory().getId());
		intent.putExtra("category-name", item.getCategory().getName());
		intent.putExtra("book-cover-url", item.getImageUrl());
		startActivity(intent);
	}
	/**
	 * Its fields shadow the activity's: results here holds only the fetched page, while
	 * SearchActivity.this.results accumulates every page.
	 */
	class SearchTask extends ActivityTask {
		Integer categoryId;
		String keyword;
		Activity activity;
		ArrayList results;

		public SearchTask(Object tag, Activity activity, Integer categoryId, String keyword) {
			super(tag, activity);
			this.activity = activity;
			this.keyword = keyword;
			this.categoryId = categoryId;
		}

		@Override
		public void doWork() {
			loading = true;
			// The page size 12 must match the short-page check in onFinished.
			results = repository.searchBooks(app.session.deviceId, categoryId, keyword, 12, page);
		}

		@Override
		public void onFinished(Exception e) {
			progressDialog.dismiss();
			try {
				// When the network is unavailable the fetched page is discarded with a toast, and
				// loading stays true.
				if(NetworkUtils.isNetworkAvailable(activity)){
					// A first page replaces earlier results and turns paging back on.
					if(page==1){
						SearchActivity.this.results.clear();
						lastPageReached = false;
					}
					if(results!=null){
						SearchActivity.this.results.addAll(results);
						// fewer results than a full page means there are no more pages
						if(results.size()<12){
							lastPageReached = true;
						}
						adapter.notifyDataSetChanged();
						loading = false;
					}
					// The empty view reflects the whole accumulated list, so a short later page
					// never shows it.
					if(SearchActivity.this.results.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
				}else{ 
					showToast(getString(R.string.err_network_connection));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
}
