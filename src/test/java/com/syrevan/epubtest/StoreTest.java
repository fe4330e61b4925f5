/*
 * Tests the store home, category, book grid and search screens of a signed-in user, and the older
 * store and category fragments hosted on their own. Before a screen opens, other users and their
 * shelves are created through the same ApiService the app uses, so the screen's first load sees
 * them. Screens are built with open. open waits through settle until the app's TaskQueue has had
 * nothing pending or running on two checks in a row. Taps are then checked with next against the
 * intent they started. The other store tests import these helpers statically, and resetSort clears
 * the sort kept in SkyApplication after each test.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.syrevan.epubtest.model.VBBookInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.api.ApiClient;
import app.api.ApiService;
import app.api.PriorityTask;
import app.api.TaskQueue;
import app.ui.CategoryFragment;
import app.ui.StoreHomeFragment;
import vn.obvato.android.fragments.StoreGridViewFragment;
import vn.obvato.android.utils.CommonUtils;

/** The store, category, book grid and search screens, signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    SkyApplication app;
    ApiService api;
    /**
     * The signed-in user's id as returned by TestBackend.signIn. It is used as the user-id extra
     * and as the user other devices follow.
     */
    int me;

    @Before
    public void signIn() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        // The nanoTime in the email makes each test a new user.
        me = TestBackend.signIn(app, "store" + System.nanoTime() + "@example.org");
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        // the screens' sounds play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void resetSort() {
        // The sort choice is kept in static fields, so it outlives the activity. Clearing it keeps
        // the sort test from changing the book order that other tests expect.
        SkyApplication.sortField = null;
        SkyApplication.sortOrder = null;
    }

    /** Another signed-in device; returns its id. */
    static String device(ApiService api) {
        // A new id on every call, with the email built from it, so sign-up never meets an existing
        // user.
        String id = "dev" + System.nanoTime(), email = id + "@example.org";
        // The device is registered first, and sign-in then uses the same id, so later calls that
        // pass this id act as that user.
        api.registerDevice(id, "m", "m", "Android", "15");
        api.signUp(email, "secret1", "Other " + id, "1/1/1990");
        api.signIn(id, email, "secret1");
        return id;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // setup takes the activity through create, start and resume. settle then waits for the
        // loads those steps queued. Many tests pass a null intent.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the task queue has stood empty twice in a row. */
    static void settle() throws InterruptedException {
        // The counter lives in an array so the lambda can change it. It drops back to 0 whenever
        // the queue is busy, so a single empty moment between two tasks doesn't count as done. For
        // example, the checks empty, busy, empty, empty stop on the fourth.
        int[] quiet = {0};
        TestBackend.settle(() -> (queueEmpty() ? ++quiet[0] : (quiet[0] = 0)) >= 2);
    }

    static boolean queueEmpty() {
        try {
            TaskQueue queue = ((SkyApplication) RuntimeEnvironment.getApplication()).getTaskQueue();
            // pendingTasks and currentTask are read by reflection. If a field is missing, the
            // check throws AssertionError instead of passing.
            Field pending = TaskQueue.class.getDeclaredField("pendingTasks"), current = TaskQueue.class.getDeclaredField("currentTask");
            pending.setAccessible(true);
            current.setAccessible(true);
            // Both reads happen while holding the pending list's monitor. A queue that moves tasks
            // under that same lock can't be caught between the two reads.
            synchronized (pending.get(queue)) {
                return ((List<?>) pending.get(queue)).isEmpty() && current.get(queue) == null;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Extras come as key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. Integer and Boolean values are unboxed, so getIntExtra and getBooleanExtra
     * find them. Any other value is cast to String. For example, intent(X, "category-id", 22) puts
     * the int 22 under category-id.
     */
    static Intent intent(Class<?> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (boolean) (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the posts that fall due. The banner
        // and pager tests use it for their timed changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent next(Activity activity, Class<?> type) {
        // Pops one started intent. If nothing was started, the result is null and the getComponent
        // call throws, which fails the test. The type is compared by class name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static View page(StoreActivity store, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of that type, or null if none is attached.
        for (Fragment f : store.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    static void click(AdapterView<?> list, int position) {
        // The position is turned into a child index by subtracting the first visible position, so
        // only items on screen can be clicked. For example, position 7 with position 5 first on
        // screen clicks child 2. The id passed is the position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    static String title(GridView home, int row) {
        // The block title of each home row is in its text1 view.
        return ((TextView) home.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    static RecyclerView row(GridView home, String title) {
        // Only the children that have been laid out are searched, so a block off screen gives
        // null.
        for (int i = 0; i < home.getChildCount(); i++) if (title(home, i).equals(title)) return home.getChildAt(i).findViewById(R.id.recycler_view);
        return null;
    }

    static void touch(View view, int action, float x, long time) {
        // Builds a one-pointer event at (x, 10) at the given time. Callers space the times out to
        // set how fast a swipe moves.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 10, 0));
    }

    /** Shows the list's end twice before the task queue can run the load that the first one queued. */
    static void scrollToEndTwice(AbsListView list) throws Exception {
        // The hold task signals held as soon as it runs and then waits for release. While it runs,
        // the queue can't start the page load that the first scroll asks for.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        ((SkyApplication) RuntimeEnvironment.getApplication()).getTaskQueue().execute(new PriorityTask("hold") {
            public void run() {
                held.countDown();
                // An interrupt is swallowed, and the task then simply returns and frees the queue.
                try { release.await(); } catch (InterruptedException e) { }
            }
        });
        // Waits until hold is actually running, so the queue is sure to be blocked before the list
        // is scrolled.
        held.await();
        for (int i = 0; i < 2; i++) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Frees the queue, then settle lets the queued page loads run so the list grows.
        release.countDown();
        settle();
    }

    @Test
    public void storeOpensOnHomeWithBlocksBannersAndCategoryPane() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        ViewPager pager = store.findViewById(R.id.pager);
        // The pager has two pages and starts on page 0; after 1000 ms it has moved to page 1 by
        // itself.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        GridView home = store.findViewById(R.id.home_grid_view);
        assertTrue(home.getCount() >= 6);
        assertEquals("New arrivals", title(home, 1));
        // Checks that the Most read block carries 10 books, the banner flipper three banners, and
        // the category pane four categories.
        assertEquals(10, row(home, "Most read").getAdapter().getItemCount());
        assertEquals(View.GONE, store.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(3, ((ViewFlipper) store.findViewById(R.id.viewFlipper)).getChildCount());
        ListView categories = (ListView) ((ViewGroup) page(store, CategoryFragment.class)).getChildAt(0);
        assertEquals(4, categories.getCount());
        assertEquals(0x45, shadowOf(store).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openingRefreshesUserInfoClockAndLinkState() throws Exception {
        // Another device follows me, which should give one unread alert. The stale expiry date and
        // the 5000 offset show, once checked below, that opening the store refreshed them from the
        // server.
        api.follow(device(api), me, false, "");
        app.settings.setExpiredDate("stale");
        SkyApplication.unreadAlerts = 0;
        SkyApplication.serverTimeOffset = 5000;
        open(StoreActivity.class, null);
        assertEquals("", app.settings.expiredDate);
        assertEquals(1, SkyApplication.unreadAlerts);
        assertTrue(Math.abs(SkyApplication.serverTimeOffset) <= 2);
        // The sign-in type is read from the default shared preferences under type, and it is email
        // for this user.
        assertEquals("email", PreferenceManager.getDefaultSharedPreferences(app).getString("type", null));
    }

    @Test
    public void menuButtonRebuildsPagesAndStays() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        View menu = store.findViewById(R.id.button_primary_menu);
        // An ACTION_UP is sent straight to the activity's onTouch. Afterwards the button is still
        // shown and the progress indicator is gone, so the rebuild has finished.
        store.onTouch(menu, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.primary_nav_progress).getVisibility());
    }

    @Test
    public void backLeavesACategoryStoreAndAsksBeforeLeavingTheApp() throws Exception {
        StoreActivity root = open(StoreActivity.class, null);
        // A category store opened with category-has-child finishes on back. The root store stays
        // open and shows a confirm dialog instead.
        StoreActivity fiction = open(StoreActivity.class, intent(StoreActivity.class, "category-id", 1, "category-has-child", true));
        fiction.onBackPressed();
        assertTrue(fiction.isFinishing());
        root.onBackPressed();
        assertFalse(root.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void categoryPaneOpensTheStoreOfACategoryWithItsBooks() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        ListView categories = (ListView) ((ViewGroup) page(store, CategoryFragment.class)).getChildAt(0);
        // The first category in the pane is id 1, which has children, so it opens another
        // StoreActivity and not a grid.
        click(categories, 0);
        Intent intent = next(store, StoreActivity.class);
        assertEquals(1, intent.getIntExtra("category-id", 0));
        assertTrue(intent.getBooleanExtra("category-has-child", false));
        StoreActivity fiction = open(StoreActivity.class, intent);
        categories = (ListView) ((ViewGroup) page(fiction, CategoryFragment.class)).getChildAt(0);
        // The child store's pane lists 3 subcategories and its grid lists 5 books. Tapping the
        // first book passes the book's id and its category name.
        assertEquals(3, categories.getCount());
        GridView books = page(fiction, StoreGridViewFragment.class).findViewById(R.id.asset_grid);
        assertEquals(5, books.getCount());
        click(books, 0);
        Intent details = next(fiction, BookDetailActivity.class);
        assertEquals(101, details.getIntExtra("book-id", 0));
        assertEquals("Mystery", details.getStringExtra("category-name"));
    }

    @Test
    public void homeBlocksOpenBooksBannersAuthorsCategoriesAndSearch() throws Exception {
        // Another reader shelves book 104 before the store opens, so this data is already in the
        // first home load.
        api.addToLibrary(device(api), 104);
        StoreActivity store = open(StoreActivity.class, null);
        GridView home = store.findViewById(R.id.home_grid_view);
        // The second book of the Mystery block; its intent carries the id, the name, the category
        // id and a cover url.
        row(home, "Mystery").getChildAt(1).performClick();
        Intent book = next(store, BookDetailActivity.class);
        assertEquals(102, book.getIntExtra("book-id", 0));
        assertEquals("Nine Keys to the Orchard", book.getStringExtra("book-name"));
        assertEquals(11, book.getIntExtra("category-id", 0));
        assertNotNull(book.getStringExtra("book-cover-url"));
        ((RecyclerView) home.getChildAt(0).findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        // The second item of the first block opens the grid of category 21.
        assertEquals(21, next(store, StoreGridViewActivity.class).getIntExtra("category-id", 0));
        row(home, "Readers to follow").getChildAt(0).performClick();
        assertTrue(next(store, ProfileActivity.class).getIntExtra("user-id", 0) > 0);
        // The title of child 4 opens the grid of that block's category.
        home.getChildAt(4).findViewById(R.id.cat_title).performClick();
        Intent category = next(store, StoreGridViewActivity.class);
        assertEquals(11, category.getIntExtra("category-id", 0));
        assertEquals("Mystery", category.getStringExtra("category-name"));
        store.findViewById(R.id.search_view).performClick();
        // Search opened from the store has no extras, so it is not limited to a category.
        assertNull(next(store, SearchActivity.class).getExtras());
    }

    @Test
    public void bannersAdvanceSwipeAndOpenTheirTarget() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        ViewFlipper banners = store.findViewById(R.id.viewFlipper);
        int shown = banners.getDisplayedChild();
        // 8000 ms of idle moves the banner on by one; the modulo 3 wraps from the last banner back
        // to the first.
        idle(8000);
        assertEquals((shown + 1) % 3, banners.getDisplayedChild());
        long t = SystemClock.uptimeMillis();
        touch(banners, MotionEvent.ACTION_DOWN, 20, t);
        touch(banners, MotionEvent.ACTION_MOVE, 150, t + 20);
        // A swipe from x 20 to 260 within 40 ms goes back one banner. Together with the automatic
        // step above, that lands on shown again.
        touch(banners, MotionEvent.ACTION_UP, 260, t + 40);
        assertEquals(shown, banners.getDisplayedChild());
        while (banners.getDisplayedChild() != 0) banners.showNext();
        t = SystemClock.uptimeMillis();
        // A tap that doesn't move, on banner 0 and after 400 ms of idle, opens that banner's book,
        // 103.
        touch(banners, MotionEvent.ACTION_DOWN, 20, t);
        touch(banners, MotionEvent.ACTION_UP, 20, t + 10);
        idle(400);
        assertEquals(103, next(store, BookDetailActivity.class).getIntExtra("book-id", 0));
    }

    @Test
    public void bannersStopWithTheirScreen() throws Exception {
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class).setup();
        settle();
        ViewFlipper banners = store.get().findViewById(R.id.viewFlipper);
        // The screen is destroyed before the clock moves, and the banner must stay the same, which
        // shows its timer stopped with the screen.
        store.pause().stop().destroy();
        int shown = banners.getDisplayedChild();
        idle(8000);
        assertEquals(shown, banners.getDisplayedChild());
        // the older store screen, hosted alone
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment older = new vn.obvato.android.fragments.StoreFragment();
        // commitNow adds the fragment at once, so its view exists before settle runs.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, older).commitNow();
        settle();
        // In the older layout the flipper's id is viewflipper, all in lower case.
        banners = older.getView().findViewById(R.id.viewflipper);
        host.pause().stop().destroy();
        shown = banners.getDisplayedChild();
        idle(8000);
        assertEquals(shown, banners.getDisplayedChild());
    }

    @Test
    public void pullToRefreshReplacesTheBlocks() throws Exception {
        StoreActivity store = open(StoreActivity.class, null);
        // The book is shelved after the first load, so only the refresh can pick it up.
        api.addToLibrary(device(api), 112);
        SwipeRefreshLayout refresh = store.findViewById(R.id.refresh_layout);
        // setRefreshing(true) acts as the pull, and onRefresh is then called on the home fragment.
        // The indicator must be off again once the reload ends.
        refresh.setRefreshing(true);
        for (Fragment f : store.getSupportFragmentManager().getFragments()) if (f instanceof StoreHomeFragment) ((StoreHomeFragment) f).onRefresh();
        settle();
        assertFalse(refresh.isRefreshing());
        GridView home = store.findViewById(R.id.home_grid_view);
        // The expected count is fetched the way the screen loads it, 12 per page from page 1, so
        // the grid is replaced and not appended to.
        assertEquals(api.getStoreHomeContent(SkyApplication.session.deviceId, 12, 1).size(), home.getCount());
        assertNotNull(row(home, "Readers to follow"));
        // The last laid-out block is Poetry.
        assertEquals("Poetry", title(home, home.getChildCount() - 1));
    }

    @Test
    public void pullToRefreshRunsWhenItsSoundCannotBeMade() throws Exception {
        // The media info provider returns null, so the refresh sound can't be prepared; the reload
        // must still run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        StoreActivity store = open(StoreActivity.class, null);
        for (Fragment f : store.getSupportFragmentManager().getFragments()) if (f instanceof StoreHomeFragment) ((StoreHomeFragment) f).onRefresh();
        settle();
        assertEquals(api.getStoreHomeContent(SkyApplication.session.deviceId, 12, 1).size(), ((GridView) store.findViewById(R.id.home_grid_view)).getCount());
    }

    @Test
    public void olderCategoryPaneListsTheCategories() throws Exception {
        // The older category pane is hosted alone in a plain FragmentActivity and must still load
        // four categories.
        Fragment pane = new vn.obvato.android.fragments.CategoryFragment();
        Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        settle();
        assertEquals(4, ((ListView) ((ViewGroup) pane.getView()).getChildAt(0)).getCount());
    }

    @Test
    public void categoryTabListsHotAndAllCategoriesAndOpensOne() throws Exception {
        StoreCategoryActivity tab = open(StoreCategoryActivity.class, null);
        ListView hot = tab.findViewById(R.id.catList), all = tab.findViewById(R.id.subCatList);
        // The hot list shows the 4 categories plus one more item. That extra item, at index 4,
        // switches the flipper to the all-categories view, and back returns to it.
        assertEquals(4 + 1, hot.getCount());
        assertEquals(11, all.getCount());
        // Rows are made straight from the adapter with a null convertView, so items off screen can
        // be checked too. Item 0's icon is GONE and item 1's is INVISIBLE.
        assertEquals(View.GONE, all.getAdapter().getView(0, null, all).findViewById(R.id.iconView).getVisibility());
        assertEquals(View.INVISIBLE, all.getAdapter().getView(1, null, all).findViewById(R.id.iconView).getVisibility());
        ViewFlipper flipper = tab.findViewById(R.id.mainView);
        hot.getChildAt(4).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        tab.findViewById(R.id.back).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        // After a refresh the count is still 5, so the list was replaced and not added to.
        tab.onRefresh();
        settle();
        assertEquals(4 + 1, hot.getCount());
        // Item 1 of the hot list is Mystery, id 11, and it opens that category's grid.
        click(hot, 1);
        Intent intent = next(tab, StoreGridViewActivity.class);
        assertEquals(11, intent.getIntExtra("category-id", 0));
        assertEquals("Mystery", intent.getStringExtra("category-name"));
        tab.findViewById(R.id.searchButton).performClick();
        next(tab, SearchActivity.class);
    }

    @Test
    public void gridShowsACategoryOpensBooksAndSearchesWithin() throws Exception {
        // The category name passed is x, but the screen shows Mystery, so the title comes from the
        // loaded data and not from the extra.
        StoreGridViewActivity grid = open(StoreGridViewActivity.class, intent(StoreGridViewActivity.class, "category-id", 11, "category-name", "x"));
        GridView books = grid.findViewById(R.id.bookGrid);
        assertEquals(2, books.getCount());
        assertEquals("Mystery", ((TextView) grid.findViewById(R.id.categoryName)).getText().toString());
        click(books, 1);
        Intent book = next(grid, BookDetailActivity.class);
        assertEquals(102, book.getIntExtra("book-id", 0));
        assertEquals("Nine Keys to the Orchard", book.getStringExtra("book-name"));
        grid.findViewById(R.id.btn_search).performClick();
        // Search opened from a grid carries the grid's category id.
        assertEquals(11, next(grid, SearchActivity.class).getExtras().getInt("category-id"));
        grid.findViewById(R.id.btn_back).performClick();
        assertTrue(grid.isFinishing());
    }

    @Test
    public void gridOpensFromALink() throws Exception {
        // The link path names category 21, so the grid loads that category, whose first book is
        // 106.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/action:category/id:21"));
        link.setClass(app, StoreGridViewActivity.class);
        GridView books = open(StoreGridViewActivity.class, link).findViewById(R.id.bookGrid);
        assertEquals(2, books.getCount());
        assertEquals(106, ((VBBookInfo) books.getItemAtPosition(0)).getBookId());
    }

    @Test
    public void gridShowsAUsersFavouritesAndReadingList() throws Exception {
        // The user rates 110 and shelves 106. The favourites grid then lists only 110 and the
        // reading list only 106, each with its own label.
        api.submitRating(SkyApplication.session.deviceId, 110, 5, "");
        api.addToLibrary(SkyApplication.session.deviceId, 106);
        StoreGridViewActivity favourites = open(StoreGridViewActivity.class,
                intent(StoreGridViewActivity.class, "user-id", me, "user-name", "Me", "is-query-favorite", true));
        GridView books = favourites.findViewById(R.id.bookGrid);
        assertEquals(1, books.getCount());
        assertEquals(110, ((VBBookInfo) books.getItemAtPosition(0)).getBookId());
        assertEquals(app.getString(R.string.my_favorite), ((TextView) favourites.findViewById(R.id.authorLabel)).getText().toString());
        // Sorting is hidden for the favourites grid.
        assertEquals(View.INVISIBLE, favourites.findViewById(R.id.btn_sort).getVisibility());
        StoreGridViewActivity reading = open(StoreGridViewActivity.class, intent(StoreGridViewActivity.class, "user-id", me, "user-name", "Me"));
        books = reading.findViewById(R.id.bookGrid);
        assertEquals(1, books.getCount());
        assertEquals(106, ((VBBookInfo) books.getItemAtPosition(0)).getBookId());
        assertEquals(app.getString(R.string.reading_list), ((TextView) reading.findViewById(R.id.authorLabel)).getText().toString());
    }

    @Test
    public void sortChoiceReordersAndStaysForLaterGrids() throws Exception {
        StoreGridViewActivity grid = open(StoreGridViewActivity.class, intent(StoreGridViewActivity.class, "category-id", 1));
        GridView books = grid.findViewById(R.id.bookGrid);
        // With no sort chosen, category 1 lists 101 first.
        assertEquals(101, ((VBBookInfo) books.getItemAtPosition(0)).getBookId());
        grid.findViewById(R.id.btn_sort).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choosing name descending reorders the 5 books and closes the dialog. The choice outlives
        // the screen, so a grid opened afterwards uses the same order until resetSort clears it.
        dialog.findViewById(R.id.sort_name_desc).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(5, books.getCount());
        assertEquals("Where the River Forgets", ((VBBookInfo) books.getItemAtPosition(0)).getName());
        books = open(StoreGridViewActivity.class, intent(StoreGridViewActivity.class, "category-id", 1)).findViewById(R.id.bookGrid);
        assertEquals("Where the River Forgets", ((VBBookInfo) books.getItemAtPosition(0)).getName());
    }

    static EditText searchBox(SearchActivity search) {
        // The EditText is the first child of the toolbar's first child, so any change to that
        // layout breaks these casts.
        return (EditText) ((ViewGroup) ((ViewGroup) search.findViewById(R.id.searchToolbar)).getChildAt(0)).getChildAt(0);
    }

    static void search(SearchActivity search, String text) throws Exception {
        searchBox(search).setText(text);
        // onEditorAction with IME_ACTION_SEARCH starts the search as the keyboard's search key
        // would.
        searchBox(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    @Test
    public void searchFindsBooksClearsAndOpensThem() throws Exception {
        SearchActivity search = open(SearchActivity.class, null);
        EditText box = searchBox(search);
        // The box has a drawable on its left side.
        assertNotNull(box.getCompoundDrawables()[0]);
        GridView results = search.findViewById(R.id.gridView);
        // A single letter finds nothing and short finds two; text with no match shows the empty
        // view, and salt finds book 103 and hides it.
        search(search, "s");
        assertEquals(0, results.getCount());
        search(search, "short");
        assertEquals(2, results.getCount());
        search(search, "nothing like this");
        assertEquals(0, results.getCount());
        assertEquals(View.VISIBLE, search.findViewById(android.R.id.empty).getVisibility());
        search(search, "salt");
        assertEquals(1, results.getCount());
        assertEquals(View.GONE, search.findViewById(android.R.id.empty).getVisibility());
        click(results, 0);
        assertEquals(103, next(search, BookDetailActivity.class).getIntExtra("book-id", 0));
        // An ACTION_DOWN one pixel inside the right edge empties the box.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getRight() - 1, 5, 0));
        assertEquals("", box.getText().toString());
        search.findViewById(R.id.btnBack).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchStaysWithinTheCategoryItWasOpenedFrom() throws Exception {
        // Opened with category 3, the search for short narrows from two results to one, book 110.
        SearchActivity search = open(SearchActivity.class, intent(SearchActivity.class, "category-id", 3));
        search(search, "short");
        GridView results = search.findViewById(R.id.gridView);
        assertEquals(1, results.getCount());
        assertEquals(110, ((VBBookInfo) results.getItemAtPosition(0)).getBookId());
    }

    @Test
    public void searchOfflineSaysSo() throws Exception {
        SearchActivity search = open(SearchActivity.class, null);
        // With no active network, the search shows the network error toast instead of loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(search, "salt");
        assertEquals(app.getString(R.string.err_network_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerThatDoesNotAnswerSaysSo() throws Exception {
        int port;
        // Opens a socket on a free port and closes it right away, so the port most likely refuses
        // connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // The call returns null when the server doesn't answer. The error toast may come later on
        // the main looper, so the test waits until one is shown.
        assertNull(ApiClient.getInstance(app, "http://localhost:" + port + "/").getBookDetails(SkyApplication.session.deviceId, 103));
        TestBackend.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_unexspected)));
    }
}
