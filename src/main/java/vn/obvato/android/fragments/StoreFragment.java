/*
 * Shows the store home screen: a banner flipper on top and a grid of content blocks below, both
 * filled by background loaders queued on getRequestQueue(). onCreateView builds the lists, the
 * adapter, the flipper animations and an 8-second timer that advances the banners. onViewCreated
 * wires the grid and its scroll paging, then starts the first content and banner loads.
 * GetContentLoader pages blocks 12 at a time through the shared fields mCurrentPage, mLoadingMore
 * and mStopLoadingData. GetStoreBannerLoader replaces mStoreBanners and rebuilds the flipper
 * children, whose displayed index openBanner maps back to a banner on tap.
 */
package vn.obvato.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.syrevan.epubtest.BaseActivity;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.SearchActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreBanner;
import com.syrevan.epubtest.model.StoreHomeBlockContent;
import com.syrevan.epubtest.model.VBBookInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.vellaza.android.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.JsonUtils;
import app.api.NetworkUtils;
import app.reader.DisplayUtils;
import app.reader.GestureNavigationListener;
import vn.obvato.android.adapter.FeatureViewPagerAdapter;
import vn.obvato.android.adapter.SectionGridViewAdapter;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.utils.Constants;
import vn.obvato.android.view.CustomViewFlipper;

public class StoreFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		FeatureViewPagerAdapter.IFeatureViewPagerListener, StickyGridHeadersGridView.OnHeaderClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private LayoutInflater inflater;
	float lastX;
	private GridView mGridView;
	private SectionGridViewAdapter mGridAdapter;
	private FeatureViewPagerAdapter mViewPagerAdapter;
	/**
	 * The same list instance is handed to mGridAdapter, so loaders change it in place and then
	 * call notifyDataSetChanged instead of replacing it.
	 */
	private ArrayList<StoreHomeBlockContent> mHomeContentBlocksList;
	/**
	 * Also shared with mGridAdapter; addBooksInSection rebuilds it from mHomeContentBlocksList.
	 */
	private ArrayList<VBBookInfo> mHomeBookInfosList;
	private ProgressBar mProgressBar;
	private ViewPager mPager;
	private CustomViewFlipper mViewFlipper;
	
	/**
	 * Restarts itself from onFinish, so it fires every 8 seconds until onDestroyView cancels it.
	 */
	CountDownTimer timer;
	/**
	 * Kept in the same order as the flipper children that makeBannerLayout creates, so a child
	 * index is also an index into this list.
	 */
	private ArrayList<StoreBanner> mStoreBanners;
	private SkyApplication mApp;
	
	private FragmentManager mFragmentManager;
	private ArrayList<String> mNames;
	private HashMap<String, BaseFragment> mSections;
	/**
	 * Number of books addBooksInSection takes from the front of each block.
	 */
	private int mNumberColumns = 1;
	/**
	 * One-based page passed to the content API; page 1 makes GetContentLoader.onFinished replace
	 * the list instead of appending to it.
	 */
	private int mCurrentPage = 1;
	/**
	 * Starts true so the scroll listener cannot request page 2 before the first page has arrived.
	 */
	private boolean mLoadingMore = true;
	/**
	 * Set once a page returns fewer than 12 blocks; cleared again only when page 1 is reloaded.
	 */
	private boolean mStopLoadingData = false;
	private SwipeRefreshLayout mSwipeRefresh;
	private MediaPlayer mpRefresh;
	private Animation slide_in_left_to_right;
	private Animation slide_out_right_to_left;
	private Animation slide_in_right_to_left;
	private Animation slide_out_left_to_right;
	private GestureDetector mGestureDetector;

	public StoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_store, container, false);
		this.inflater = inflater;
		mHomeContentBlocksList = new ArrayList<StoreHomeBlockContent>();
		mHomeBookInfosList = new ArrayList<VBBookInfo>();
		mStoreBanners = new ArrayList<StoreBanner>();
		mGridAdapter = new SectionGridViewAdapter(getActivity(), mHomeContentBlocksList, mHomeBookInfosList, R.layout.gridview_header,
				R.layout.store_home_horizontal_list);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		rootView.findViewById(R.id.icon_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), SearchActivity.class);
				startActivity(i);
				
			}
		});
		
		mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefresh.setOnRefreshListener(this);
		// The refresh spinner comes down to 60dp from the top instead of its default offset.
		mSwipeRefresh.setProgressViewOffset(false, 0, DisplayUtils.dpToPx(getActivity(), 60));
		mSwipeRefresh.setColorSchemeResources(R.color.green, R.color.menu_red);
		
		mViewFlipper = (CustomViewFlipper) rootView.findViewById(R.id.viewflipper);
		
		slide_in_left_to_right = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right_in);
		slide_out_right_to_left = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left_out);

		slide_in_right_to_left = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_left_in);
		slide_out_left_to_right = AnimationUtils.loadAnimation(getActivity(), R.anim.left_to_right_out);
		mViewFlipper.setInAnimation(slide_in_right_to_left);
		mViewFlipper.setOutAnimation(slide_out_right_to_left);
		mViewFlipper.setFlipInterval(8000);
		
		
		// Counts down 8000 ms with an unused 1000 ms tick; only onFinish matters.
		timer = new CountDownTimer(8000, 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				// The animations are set again because a right swipe leaves the flipper on the
				// left-to-right pair.
				mViewFlipper.setInAnimation(slide_in_right_to_left);
				mViewFlipper.setOutAnimation(slide_out_right_to_left);
				mViewFlipper.showNext();
				timer.start();
			}
		};
		timer.start();
		// Swipes move the banners by hand in either direction; a tap opens whichever banner is
		// showing.
		mViewFlipper.setOnTouchListener(new GestureNavigationListener(getActivity()) {
			public void onSwipeUp() {
				
			}

			public void onSwipeRight() {
				
				mViewFlipper.setInAnimation(slide_in_left_to_right);
				mViewFlipper.setOutAnimation(slide_out_left_to_right);
				mViewFlipper.showPrevious();
				
			}

			public void onSwipeLeft() {
				
				mViewFlipper.setInAnimation(slide_in_right_to_left);
				mViewFlipper.setOutAnimation(slide_out_right_to_left);
				mViewFlipper.showNext();
				
			}

			public void onSwipeDown() {
				
			}
			
			@Override
			public void onTap(float x) {
				// getDisplayedChild matches an mStoreBanners index because makeBannerLayout adds
				// one child per banner in list order.
				openBanner(mViewFlipper.getDisplayedChild());
			}

		});
		
		mFragmentManager = getFragmentManager();
		mNames = new ArrayList<String>();
		mSections = new HashMap<String, BaseFragment>();
		
		return rootView;
	}
	
	/**
	 * Chooses the target screen from the banner type, compared without case. For category, ebook
	 * and user banners the id comes from the "id" field that JsonUtils.parseField reads out of the
	 * banner url. A link banner opens the url itself with ACTION_VIEW. Any other type, or a null
	 * url or id, opens nothing. A non-numeric id makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private void openBanner(int index) {
		// Banners may not be loaded yet
		if (index < 0 || index >= mStoreBanners.size())
			return;
		StoreBanner banner = mStoreBanners.get(index);
		// Sends an analytics event labelled with the banner position, for example "Top Banner 2"
		// for the third banner.
		SkyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("Home Actions").setAction("Banner Click").setLabel("Top Banner " + index).build());
		if (banner.getType().equalsIgnoreCase("category")) {
			if (banner.getUrl() != null) {
				String catId = (String) JsonUtils.parseField(banner.getUrl(), String.class, "id");
				if(catId != null) {
					Intent i = new Intent(getActivity(), StoreGridViewActivity.class);
					i.putExtra("category-id", Integer.valueOf(catId));
					startActivity(i);
				}
			}
		} else if (banner.getType().equalsIgnoreCase("link")) {
			if (banner.getUrl() != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(banner.getUrl()));
				startActivity(i);
			}
		} else if (banner.getType().equalsIgnoreCase("ebook")) {
			if (banner.getUrl() != null) {
				String ebookId = (String) JsonUtils.parseField(banner.getUrl(), String.class, "id");
				if (ebookId != null) {
					Intent i = new Intent(getActivity(), BookDetailActivity.class);
					i.putExtra("book-id", Integer.valueOf(ebookId));
					startActivity(i);
				}
			}
		} else if (banner.getType().equalsIgnoreCase("user")) {
			if (banner.getUrl() != null) {
				String userId = (String) JsonUtils.parseField(banner.getUrl(), String.class, "id");
				if (userId != null) {
					Intent i = new Intent(getActivity(), ProfileActivity.class);
					// An id of "0" still opens ProfileActivity, but with no "user-id" extra.
					if (Integer.valueOf(userId) != 0)
						i.putExtra("user-id", Integer.valueOf(userId));
					startActivity(i);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // The player is created in onViewCreated, so it is still null if the view was never
	    // created. Both it and the banner timer belong to this view and go with it.
	    if (mpRefresh != null)
	    mpRefresh.release();
	    timer.cancel();
	}
	
	/**
	 * Pull-to-refresh handler. It plays the refresh sound if the player exists and resets paging
	 * to page 1, which makes the content loader clear the grid and allow paging again. It then
	 * reloads both content and banners; the spinner is stopped by GetStoreBannerLoader.onFinished.
	 */
	@Override
	public void onRefresh() {
		if (mpRefresh != null)
			mpRefresh.start();
		SkyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(getActivity().getClass().getSimpleName()).setAction("refresh")
			    .setLabel("").build());
		mLoadingMore = true;
		mCurrentPage = 1;
		GetContentLoader loader = new GetContentLoader("getStoreHomeContent", getActivity());
		getRequestQueue().execute(loader);
		GetStoreBannerLoader bannerLoader = new GetStoreBannerLoader("getStoreBanners", getActivity());
		getRequestQueue().execute(bannerLoader);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// MediaPlayer.create returns null when the player cannot be created, which is why
		// onRefresh and onDestroyView check it.
		mpRefresh = MediaPlayer.create(getActivity(), R.raw.refresh);
		// mApp must be set before the loaders below run, because their doWork reads
		// mApp.session.deviceId.
		mApp = ((SkyApplication) getActivity().getApplication());	
		
		mGridView = (GridView) view.findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);
		mGridView.setAdapter(mGridAdapter);

	    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	 
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
	 
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
	             
	            // Load the next page when the end of the grid is reached
	            int lastInScreen = firstVisibleItem + visibleItemCount;
	            // Example: with 10 items in total, 3 of them visible and the first visible at
	            // position 7, lastInScreen is 10 and the next page is requested.
	            if((lastInScreen == totalItemCount) && !mLoadingMore && !mStopLoadingData) {
	            	// Set and incremented before enqueuing: the loader reads mCurrentPage when it
	            	// executes, and further scroll callbacks must start no second load.
	            	mLoadingMore = true;
	            	mCurrentPage += 1;
	            	GetContentLoader loader = new GetContentLoader("getStoreHomeContent", getActivity());
	        		getRequestQueue().execute(loader);
	            }
	        }
	    });
	    
	    ((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener(this);
		
		// Load home content and banners
		GetContentLoader loader = new GetContentLoader("getStoreHomeContent", getActivity());
		// First page of content, with mCurrentPage still 1 and mLoadingMore still true from its
		// initial value.
		getRequestQueue().execute(loader);
		GetStoreBannerLoader bannerLoader = new GetStoreBannerLoader("getStoreBanners", getActivity());
		getRequestQueue().execute(bannerLoader);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
    public void onDoubleTap() {
        // Double tap scrolls the grid back to its first item.
        mGridView.smoothScrollToPosition(0);
    }
	
	/**
	 * Replaces every flipper child with one full-size, center-cropped ImageView per banner, tagged
	 * with its index and filled by CommonUtils.loadImage. With no banners the flipper is left
	 * empty.
	 */
	private void makeBannerLayout() {
		mViewFlipper.removeAllViews();
		for (int i = 0 ; i < mStoreBanners.size(); i++) {
			ImageView imv = new ImageView(getActivity());
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imv.setLayoutParams(lp);
			imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imv.setTag(Integer.valueOf(i));
			mViewFlipper.addView(imv);
			CommonUtils.loadImage(getActivity(), imv, mStoreBanners.get(i).getImageUrl());
		}
	}
	
	/**
	 * Sets the grid height to the sum of its block heights, so the grid takes its full content
	 * height instead of scrolling inside a fixed box. A "banner" block adds the banner item height
	 * and any other block adds the grid column height; each also adds the header height and the
	 * item margin. Example: one banner block and one book block give bannerHeight + columnHeight +
	 * 2 × (header + margin). Each block's sum is truncated to an int.
	 */
	private void resizeGridView(GridView gridView, ArrayList<StoreHomeBlockContent> blockItems, int columns) {
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = 0;
		for (StoreHomeBlockContent block : blockItems) {
			if (block.getType().equalsIgnoreCase("banner"))
				params.height += (int) (getResources().getDimension(R.dimen.store_home_banner_item_height) + getResources().getDimension(R.dimen.gridview_header_height) + getResources().getDimension(R.dimen.store_home_item_margin));
			else
				params.height += (int) (getResources().getDimension(R.dimen.carddemo_gplay_grid_columnheight) + getResources().getDimension(R.dimen.gridview_header_height) + getResources().getDimension(R.dimen.store_home_item_margin));
		}
		gridView.setLayoutParams(params);
	}

	/**
	 * Flattens the blocks into mHomeBookInfosList by taking the first mNumberColumns books of
	 * each. With mNumberColumns = 1 and three blocks holding 5, 0 and 2 books, the list ends with
	 * two books, because the empty block adds none.
	 */
	private void addBooksInSection() {
		mHomeBookInfosList.clear();
		for (StoreHomeBlockContent block : mHomeContentBlocksList) {
			for (int i=0; i < mNumberColumns; i++) {
				if (i < block.getBooksInfo().size()) {
					VBBookInfo book = block.getBooksInfo().get(i);
					mHomeBookInfosList.add(book);
				}
			}
		}
	}
	
	/**
	 * doWork fetches the banners; onFinished replaces the banner list and rebuilds the flipper.
	 */
	class GetStoreBannerLoader extends ActivityTask {
		/**
		 * Written in doWork and read in onFinished; null when the API gives no list.
		 */
		private ArrayList<StoreBanner> banners;
		private Activity mCtx;

		public GetStoreBannerLoader(Object key, Activity activity) {
			super(key, activity);
			mCtx = activity;
		}

		@Override
		public void doWork() {
			banners = ApiClient.getInstance(mCtx, CommonUtils.getBaseUrl(mCtx)).getStoreBanners(mApp.session.deviceId);
		}

		@Override
		public void onFinished(Exception ex) {
			// Only this loader stops the refresh spinner, so the spinner stays until the banners
			// have loaded.
			if (mSwipeRefresh.isRefreshing())
				mSwipeRefresh.setRefreshing(false);
			try {
				// add banner list to adapter list
				mStoreBanners.clear();
				if (banners != null) {
					mStoreBanners.addAll(banners);
				}
				// Runs even when banners is null, so a failed load leaves the flipper empty rather
				// than showing stale images.
				makeBannerLayout();
				// Check connectivity to show Warning message
				if (!NetworkUtils.isNetworkAvailable(mCtx)) {
					((BaseActivity) mCtx).showToast(getString(R.string.not_connect));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Constants.ENABLE_LOGGING) {
				}
			}
			
			

		}
	};
	
	/**
	 * Loads one page of home blocks in doWork, then merges it into mHomeContentBlocksList in
	 * onFinished and updates the paging flags that the scroll listener reads.
	 */
	class GetContentLoader extends ActivityTask {
		private ArrayList<StoreHomeBlockContent> homeContentList;
		Context mCtx;

		public GetContentLoader(Object key, Activity activity) {
			super(key, activity);
			mCtx = activity;
		}

		@Override
		public void doWork() {
			// Blocks further scroll paging until onFinished. If the page comes back null, paging
			// stays blocked until a later load succeeds.
			mLoadingMore = true;
			// Asks for 12 blocks at page mCurrentPage. The size check below relies on the same
			// 12.
			homeContentList = ApiClient.getInstance(mCtx, CommonUtils.getBaseUrl(mCtx)).getStoreHomeContent(mApp.session.deviceId, 12, mCurrentPage);
		
		}

		@Override
		public void onFinished(Exception ex) {
			
			try {
				// Page 1 comes from the first load or from onRefresh; it discards the old blocks
				// and allows paging to go on again.
				if (mCurrentPage == 1){
					mHomeContentBlocksList.clear();
					mStopLoadingData = false;
				}
					
				// On a null page nothing is appended, mLoadingMore stays true and the progress bar
				// stays visible.
				if (homeContentList != null) {
					mHomeContentBlocksList.addAll(homeContentList);
					// Example: a page of 7 blocks is short of 12, so it is taken to be the last
					// one and scrolling requests no more.
					if (homeContentList.size() < 12)
						mStopLoadingData = true;
					// Resizes for all blocks loaded so far, not only the new page.
					resizeGridView(mGridView, mHomeContentBlocksList, 1);
					mGridAdapter.notifyDataSetChanged();
					// Cleared only after the adapter is updated, so the scroll listener can
					// request the next page only from here on.
					mLoadingMore = false;
					
					// Hide ProgressBar
					mProgressBar.setVisibility(View.GONE);
				}
				
				// Check connectivity to show Warning message
				if (!NetworkUtils.isNetworkAvailable(mCtx)) {
					((BaseActivity) mCtx).showToast(getString(R.string.not_connect));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (Constants.ENABLE_LOGGING) {
				}
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), BookDetailActivity.class);
	}
	
	

	@Override
	public void onItemClick(VBBookInfo product) {
	}
	
	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
	}
	
}
