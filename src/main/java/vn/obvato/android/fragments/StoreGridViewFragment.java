/*
 * Shows the books of the categories passed in the "category-ids" argument as a grid, loaded once
 * by GetStoreEbooksLoader through getTaskQueue(). onCreateView creates the book list and a
 * BookAdapter that shares it. onViewCreated reads the ids, wires the grid, registers a one-shot
 * layout listener that fits the column count to the grid width, and queues the loader. The
 * loader's onFinished appends to the shared list and refreshes the adapter. onConfigurationChanged
 * registers the same column fitting again for the new width.
 */
package vn.obvato.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.syrevan.epubtest.BaseActivity;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.model.VBBookInfo;
import com.syrevan.epubtest.model.VBGetBooksListResponse;
import com.vellaza.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.NetworkUtils;
import app.ui.AppFragment;
import ui.adapter.BookAdapter;
import vn.obvato.android.utils.Constants;
import vn.obvato.android.utils.CommonUtils;

public class StoreGridViewFragment extends AppFragment implements AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	private GridView mGridView;
	private BookAdapter mGridAdapter;
	private ArrayList<VBBookInfo> mHomeBookInfosList;
	private ProgressBar mProgressBar;
	private FragmentManager mFragmentManager;
	/**
	 * Starts at 0, so the first layout that yields a positive column count always applies it.
	 */
	private int mNumberColumns = 0;
	private SkyApplication mApp;
	private int mCurrentOffset = 0;
	/**
	 * Text form of the category id array, for example "[3, 7]" for {3, 7}; Arrays.toString gives
	 * "null" when the argument has no such array.
	 */
	private String mCategoryIds;
	private boolean mIsScrollToLoadMore;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the selected book's id, name, description, cover url and category to
		// BookDetailActivity as extras.
		VBBookInfo book = mGridAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), BookDetailActivity.class);
		intent.putExtra("book-id", book.getBookId());
		intent.putExtra("book-description", book.getDescription());
		intent.putExtra("book-name", book.getName());
		intent.putExtra("category-id", book.getCategory().getId());
		intent.putExtra("category-name", book.getCategory().getName());
		intent.putExtra("book-cover-url", book.getImageUrl());
		startActivity(intent);
	}
	
    public void onDoubleTap() {
    }
	
	public StoreGridViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_store_gridview, container, false);
		mIsScrollToLoadMore = true;
		this.inflater = inflater;
		mHomeBookInfosList = new ArrayList<VBBookInfo>();
		// The adapter gets the application context, not the activity.
		mGridAdapter = new BookAdapter(getActivity().getApplicationContext(), mHomeBookInfosList, R.layout.gridview_header,
				R.layout.column_book_item);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		mFragmentManager = getFragmentManager();
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mApp = ((SkyApplication) getActivity().getApplication());
		if (getArguments() != null)
			mCategoryIds = Arrays.toString(getArguments().getIntArray("category-ids"));
		mGridView = (GridView) view.findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setAdapter(mGridAdapter);

		// Fit the number of columns to the grid width once it is laid out
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// Example: a 1080px-wide grid with 300px columns gives floor(3.6) = 3 columns.
				float gridItemSize = getResources().getDimension(R.dimen.carddemo_gplay_grid_columnwidth);
				int numColumns = (int) Math.floor(mGridView.getWidth() / gridItemSize);
				// A grid not yet measured has width 0 and gives 0 columns, which is ignored; the
				// listener still removes itself below, so that layout pass is not retried.
				if (numColumns > 0) {
					if (mNumberColumns != numColumns) {
						mNumberColumns = numColumns;
						mGridView.setNumColumns(mNumberColumns);
						mGridAdapter.notifyDataSetChanged();
					}
				}
			
				// removeOnGlobalLayoutListener exists from API 16; older devices have only the
				// deprecated removeGlobalOnLayoutListener.
				if (Build.VERSION.SDK_INT >= 16) {
					mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		GetStoreEbooksLoader loader = new GetStoreEbooksLoader("getStoreEbooksList", getActivity());
		getTaskQueue().execute(loader);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registers the column fitting again because after a rotation the grid width is only known
        // at the next layout pass.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                float gridItemSize = getResources().getDimension(R.dimen.carddemo_gplay_grid_columnwidth);
                int numColumns = (int) Math.floor(mGridView.getWidth() / gridItemSize);
                if (numColumns > 0) {
                    if (mNumberColumns != numColumns) {
                        mNumberColumns = numColumns;
                        mGridView.setNumColumns(mNumberColumns);
                        mGridAdapter.notifyDataSetChanged();
                    }
                }

                if (Build.VERSION.SDK_INT >= 16) {
                    mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

	/**
	 * Requests the book list for mCategoryIds in doWork and adds it to the grid in onFinished.
	 */
	class GetStoreEbooksLoader extends ActivityTask {
		/**
		 * Stays null when the request throws, since doWork catches the exception.
		 */
		private VBGetBooksListResponse booksListResponse;
		Context mCtx;

		public GetStoreEbooksLoader(Object key, Activity activity) {
			super(key, activity);
			mCtx = activity;
		}

		@Override
		public void doWork() {
			try {
				// Errors are swallowed here, so onFinished sees a null response and shows nothing
				// new.
				booksListResponse = ApiClient.getInstance(mCtx, CommonUtils.getBaseUrl(mCtx)).getBooksList(mApp.session.deviceId, mCategoryIds, -1, -1, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished(Exception ex) {
			try {
				// Check connectivity to show Warning message
				if (NetworkUtils.isNetworkAvailable(mCtx)) {
					if (booksListResponse != null) {
						// add book list to adapter list
						mHomeBookInfosList.addAll(booksListResponse.getBooksList());
					}
					// Runs even for a null response, which hides the progress bar over a grid that
					// stays empty.
					mGridAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.GONE);
				} else
					((BaseActivity) mCtx).showToast(getString(R.string.not_connect));
			} catch (Exception e) {
				e.printStackTrace();
				if (Constants.ENABLE_LOGGING) {
				}
			}
		}
	};
}
