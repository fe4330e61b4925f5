/*
 * Store home screen: a grid of content blocks loaded page by page, a rotating banner flipper,
 * swipe-to-refresh, and a background profile fetch whose link state is saved to preferences.
 * onCreateView builds the lists, the adapter, the refresh layout, the flipper animations and the
 * banner timer. onViewCreated then binds the grid and queues the first content, banner and profile
 * tasks. HomeContentTask and the scroll listener share page, loading and endReached: page 1
 * replaces the items, later pages append until a page of fewer than 12 arrives. onRefresh goes
 * back to page 1 and reloads banners, and onDestroyView releases the sound and stops the timer.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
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

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrevan.epubtest.BaseActivity;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.R;
import com.syrevan.epubtest.SearchActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreBanner;
import com.syrevan.epubtest.model.StoreHomeBlockContent;
import com.syrevan.epubtest.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.JsonUtils;
import app.api.NetworkUtils;
import app.reader.DisplayUtils;
import app.reader.GestureNavigationListener;

import ui.adapter.StoreBlockAdapter;

import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.CustomViewFlipper;

public class StoreHomeFragment extends AppFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private int startPage = 1;
    /**
     * 1-based page number sent with each content request. The scroll listener raises it and
     * onRefresh resets it to 1; HomeContentTask reads it both in doWork and in onFinished.
     */
    private int page = 1;

    private SkyApplication app;

    private LayoutInflater inflater;

    private ArrayList homeItems;
    private ArrayList blockItems;
    private ArrayList banners;
    private StoreBlockAdapter homeAdapter;

    private CustomViewFlipper bannerFlipper;
    private HashMap itemMap;
    private ArrayList itemList;

    private FragmentManager fragmentManager;
    /**
     * Starts true so that the scroll callback fired at first layout cannot queue a second page
     * while the first load is running. Only a HomeContentTask that gets non-null results clears
     * it.
     */
    private boolean loading = true;
    /**
     * Set once a page holds fewer than 12 items, which stops scroll paging. A finished page-1 load
     * resets it.
     */
    private boolean endReached = false;

    private SwipeRefreshLayout refreshLayout;
    private GridView gridView;
    private ProgressBar progressBar;
    private MediaPlayer player;

    private Animation prevInAnimation;
    private Animation nextOutAnimation;
    private Animation prevOutAnimation;
    private Animation nextInAnimation;
    /**
     * Fires once after 8 s and restarts itself in onFinish, so the banner advances every 8 s.
     * Made with each view in onCreateView and cancelled in onDestroyView.
     */
    CountDownTimer bannerTimer;

    /**
     * Rebuilds the flipper from scratch, one CENTER_CROP image per banner, each tagged with its
     * banner index and filled from its image URL. The flipper's child positions therefore match
     * the banners list, which openBanner relies on.
     */
    private void showBanners() {
        bannerFlipper.removeAllViews();

        for (int i = 0; i < banners.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTag(i);
            bannerFlipper.addView(imageView);

            CommonUtils.loadImage(getActivity(), imageView, ((StoreBanner) banners.get(i)).getImageUrl());
        }
    }

    private void openBanner(int index) {
        // Banners may not be loaded yet
        if (index < 0 || index >= banners.size())
            return;
        final StoreBanner storeBanner = (StoreBanner) banners.get(index);

        // Banner types are matched ignoring case, and an unknown type does nothing. For category,
        // ebook and user banners, the url holds JSON whose "id" field is read; for link banners,
        // the url is opened as is.
        if (storeBanner.getType().equalsIgnoreCase("category")) {
            if (storeBanner.getUrl() != null) {
                final String categoryId = (String) JsonUtils.parseField(storeBanner.getUrl(), String.class, "id");

                if (categoryId != null) {
                    Intent intent = new Intent(getActivity(), StoreGridViewActivity.class);
                    // The id string is turned into an Integer here, so an id that is not numeric
                    // throws NumberFormatException out of the tap handler.
                    intent.putExtra("category-id", Integer.valueOf(categoryId));
                    startActivity(intent);
                }
            }
        } else if (storeBanner.getType().equalsIgnoreCase("link")) {
            if (storeBanner.getUrl() != null) {
                // ACTION_VIEW with only a data URI lets the system choose which app opens the
                // link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(storeBanner.getUrl()));
                startActivity(intent);
            }
        } else if (storeBanner.getType().equalsIgnoreCase("ebook")) {
            if (storeBanner.getUrl() != null) {
                final String bookId = (String) JsonUtils.parseField(storeBanner.getUrl(), String.class, "id");

                if (bookId != null) {
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    intent.putExtra("book-id", Integer.valueOf(bookId));
                    startActivity(intent);
                }
            }
        } else if (storeBanner.getType().equalsIgnoreCase("user")) {
            if (storeBanner.getUrl() != null) {
                final String id = (String) JsonUtils.parseField(storeBanner.getUrl(), String.class, "id");

                if (id != null) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    // An id of 0 leaves the "user-id" extra unset, so ProfileActivity is started
                    // without a user id.
                    if (!(Integer.valueOf(id) == 0)) {
                        intent.putExtra("user-id", Integer.valueOf(id));
                    }
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Sets the grid's height to hold every module without scrolling. Each module adds its block
     * height plus the header and footer heights, in pixels, truncated to int per module. Example:
     * two book modules with a 200 px block, 40 px header and 20 px footer give 2 × 260 = 520 px.
     * Banner modules use the banner block height instead.
     */
    private void resizeHomeGrid(GridView gridView, ArrayList modules, int columns) {
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = 0;

        for (StoreHomeBlockContent module : (ArrayList<StoreHomeBlockContent>)modules) {
            if (module.getType().equalsIgnoreCase("banner")) {
                layoutParams.height += (int) (getResources().getDimension(R.dimen.store_home_banner_block_height)
                        + getResources().getDimension(R.dimen.store_home_grid_header_height)
                        + getResources().getDimension(R.dimen.store_home_grid_footer_height));
            } else {
                layoutParams.height += (int) (getResources().getDimension(R.dimen.store_home_book_block_height)
                        + getResources().getDimension(R.dimen.store_home_grid_header_height)
                        + getResources().getDimension(R.dimen.store_home_grid_footer_height));
            }
        }

        // Writing the params back is what makes the grid lay itself out again at the new height.
        gridView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MediaPlayer.create returns null when it fails, which is why onRefresh and onDestroyView
        // check player first.
        player = MediaPlayer.create(getActivity(), R.raw.sound);

        app = (SkyApplication) getActivity().getApplication();

        gridView = (GridView) view.findViewById(R.id.home_grid_view);

        gridView.setOnItemClickListener(this);
        // homeAdapter already exists here because onCreateView runs before onViewCreated.
        gridView.setAdapter(homeAdapter);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True whenever the last item is visible, including at first layout; the loading
                // and endReached flags stop duplicate or useless requests. loading is set and page
                // raised before the task is queued; page is read in doWork.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading && !endReached) {
                        loading = true;
                        page++;
                        HomeContentTask homeContentTask = new HomeContentTask("getStoreHomeContent", getActivity());
                        getTaskQueue().execute(homeContentTask);
                    }
                }
            }
        });

        // The content, banner and profile tasks are queued independently, so they may finish in
        // any order. Each onFinished only touches its own part of the screen.
        HomeContentTask homeContentTask = new HomeContentTask("getStoreHomeContent", getActivity());
        getTaskQueue().execute(homeContentTask);

        BannerTask bannerTask = new BannerTask("getStoreBanners", getActivity());
        getTaskQueue().execute(bannerTask);

        ProfileTask profileTask = new ProfileTask("get-profile", getActivity(), -1);
        getTaskQueue().execute(profileTask);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        if (player != null) {
            player.start();
        }
        // With page set back to 1, the finishing task clears homeItems and endReached before
        // adding. Setting loading also keeps scroll paging off until that reload succeeds.
        loading = true;
        page = 1;
        HomeContentTask homeContentTask = new HomeContentTask("getStoreHomeContent", getActivity());
        getTaskQueue().execute(homeContentTask);

        BannerTask bannerTask = new BannerTask("getStoreBanners", getActivity());
        getTaskQueue().execute(bannerTask);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    class ProfileTask extends ActivityTask {
        Activity activity;
        int userId;
        UserProfile profile;

        public ProfileTask(Object id, Activity activity, int userId) {
            super(id, activity);

            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public void doWork() {
            try {
                // Any failure is caught and leaves profile null, so onFinished then does nothing
                // beyond the network check.
                profile = ApiClient.getInstance(activity, CommonUtils.getBaseUrl(activity)).getUserProfile(app.session.deviceId, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e) {
            try {
                // Preferences are written only when the network is up and the result code is 1.
                // Any other result shows the server's message, and no network shows the
                // no-connection toast.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    if (profile != null) {
                        if (profile.getResult() == 1) {
                            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            final SharedPreferences.Editor editor = sp.edit();

                            // The profile's link status and last login type are stored under
                            // "isLink" and "type" in the default shared preferences; apply writes
                            // them asynchronously.
                            editor.putBoolean("isLink", profile.isStatus_link_profile());
                            editor.putString("type", profile.getLast_type_login());
                            editor.apply();
                        } else {
                            showToast(profile.getMessage());
                        }
                    }
                } else {
                    showToast(getString(R.string.msg_no_internet_connection));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Intent bookDetailIntent = new Intent(getActivity(), BookDetailActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_home, container, false);
        this.inflater = inflater;

        homeItems = new ArrayList();
        blockItems = new ArrayList();
        banners = new ArrayList();

        // The adapter keeps homeItems and blockItems by reference, so HomeContentTask only has to
        // change homeItems and call notifyDataSetChanged.
        homeAdapter = new StoreBlockAdapter(getActivity(), homeItems, blockItems, R.layout.store_home_book_grid_view_block, R.layout.store_banner_flipper);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        rootView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // The refresh spinner stops 60 dp from the top, converted to pixels for this display.
        refreshLayout.setProgressViewOffset(false, 0, DisplayUtils.dpToPx(getActivity(), 60.0F));
        refreshLayout.setColorSchemeResources(R.color.refresh_bar_color_end, R.color.refresh_bar_color_start);

        bannerFlipper = (CustomViewFlipper) rootView.findViewById(R.id.viewFlipper);

        prevInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in);
        nextOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out);
        nextInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in);
        prevOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out);

        bannerFlipper.setInAnimation(nextInAnimation);
        bannerFlipper.setOutAnimation(nextOutAnimation);
        bannerFlipper.setFlipInterval(8000);
        bannerTimer = new CountDownTimer(8000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // The forward animation pair is set again on every tick because a right swipe may
                // have left the reverse pair in place.
                bannerFlipper.setInAnimation(nextInAnimation);
                bannerFlipper.setOutAnimation(nextOutAnimation);
                bannerFlipper.showNext();
                // Starting the timer again from onFinish makes it repeat. Only the cancel in
                // onDestroyView stops the cycle.
                bannerTimer.start();
            }
        }.start();

        bannerFlipper.setOnTouchListener(new GestureNavigationListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                // A right swipe steps back with the right-push animations, and a left swipe steps
                // forward with the left-push pair.
                bannerFlipper.setInAnimation(prevInAnimation);
                bannerFlipper.setOutAnimation(prevOutAnimation);
                bannerFlipper.showPrevious();
            }

            @Override
            public void onSwipeLeft() {
                bannerFlipper.setInAnimation(nextInAnimation);
                bannerFlipper.setOutAnimation(nextOutAnimation);
                bannerFlipper.showNext();
            }

            @Override
            public void onSwipeDown() {

            }

            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onTap(float y) {
                // The displayed child index equals the banner index because showBanners adds one
                // view per banner in order. With no banners loaded, openBanner's range check
                // ignores the tap.
                openBanner(bannerFlipper.getDisplayedChild());
            }

        });

        fragmentManager = getChildFragmentManager();

        itemList = new ArrayList();
        itemMap = new HashMap();

        return rootView;
    }

    class BannerTask extends ActivityTask {
        Activity activity;
        /**
         * This field shadows the fragment's banners list, so the shared list is reached through
         * StoreHomeFragment.this.
         */
        private ArrayList banners;

        public BannerTask(Object id, Activity activity) {
            super(id, activity);
            this.activity = activity;
        }

        @Override
        public void doWork() {
            banners = ApiClient.getInstance(activity, CommonUtils.getBaseUrl(activity)).getStoreBanners(app.session.deviceId);
        }

        @Override
        public void onFinished(Exception e) {
            // The refresh spinner is stopped when the banner task finishes, whether or not the
            // content reload has finished yet.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            try {
                // The shared list is cleared even when the fetch returned null, so a failed fetch
                // leaves the flipper empty after showBanners.
                StoreHomeFragment.this.banners.clear();
                if (banners != null) {
                    StoreHomeFragment.this.banners.addAll(banners);
                }

                showBanners();

                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    ((BaseActivity) activity).showToast(getString(R.string.msg_no_internet_connection));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class HomeContentTask extends ActivityTask {
        private ArrayList results;
        Context context;

        public HomeContentTask(Object id, Activity activity) {
            super(id, activity);

            context = activity;
        }

        @Override
        public void doWork() {
            loading = true;

            // 12 is the page size, and the same number is used in onFinished to decide that the
            // last page has arrived.
            results = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).getStoreHomeContent(app.session.deviceId, 12, page);
        }

        @Override
        public void onFinished(Exception e) {
            try {
                // On a page-1 load the old items are dropped before the new ones are added, so a
                // refresh replaces the grid instead of appending to it.
                if (page == 1) {
                    StoreHomeFragment.this.homeItems.clear();
                    endReached = false;
                }

                if (results != null) {
                    StoreHomeFragment.this.homeItems.addAll(results);

                    // Example: page 3 returning 7 items sets endReached, and no more pages are
                    // requested. A full page of 12 allows one more request, which ends paging if
                    // it comes back with fewer, including an empty list.
                    if (results.size() < 12) {
                        endReached = true;
                    }

                    resizeHomeGrid(gridView, StoreHomeFragment.this.homeItems, 1);
                    homeAdapter.notifyDataSetChanged();

                    // loading is cleared only when results arrived. A failed load keeps it true,
                    // so scroll paging stays off until a later load succeeds. The progress bar is
                    // hidden after the first successful load.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                }

                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ((BaseActivity) context).showToast(getString(R.string.msg_no_internet_connection));
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (player != null) {
            player.release();
        }
        // The timer is cancelled here because each onCreateView starts a new one. Without the
        // cancel, an old timer would keep flipping a view that is no longer shown.
        bannerTimer.cancel();
    }
}
