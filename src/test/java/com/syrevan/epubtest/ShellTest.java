/*
 * Tests the parts every screen shares: the top tab bar, the side menu in the drawer, the exit
 * dialog, logout and the app's task queue. Each test signs in a new account and resets the static
 * current section, because the tab highlight reads that shared value. startedClass drains
 * Robolectric's queue of started intents until it finds an explicit one, so implicit intents fired
 * along the way do not break the checks. Logout is checked across the account manager, the
 * downloaded files, the local database and the backend.
 */
package com.syrevan.epubtest;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.api.PriorityTask;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell every screen shares: the tab bar, the side menu, the exit dialog and the task queue. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private SkyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "shell" + System.nanoTime() + "@example.com");
        // currentSection is static and outlives a test, so it is reset to 0, the store tab, before
        // every test.
        SkyApplication.currentSection = 0;
    }

    private String startedClass(BaseActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips intents without a component, e.g. implicit ones, and returns the first explicit
        // start's class, or null if none was queued.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tabsOpenTheirScreensWithTheCurrentTabHighlighted() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The highlighted tab's label is drawn in this color; the others use something else.
        int red = app.getResources().getColor(R.color.red);
        assertEquals(red, ((TextView) store.findViewById(R.id.label_top_store)).getCurrentTextColor());
        int[] tabs = {R.id.section_menu_category, R.id.section_menu_home, R.id.section_menu_newsfeed, R.id.section_menu_profile};
        Class<?>[] screens = {StoreCategoryActivity.class, HomeActivity.class, NewsFeedActivity.class, ProfileActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            store.findViewById(tabs[i]).performClick();
            assertEquals(screens[i].getName(), startedClass(store));
            // Each tab records its own section: category 1, home 2, newsfeed 3 and profile 4.
            assertEquals(i + 1, SkyApplication.currentSection);
        }
        SkyApplication.currentSection = 1;
        StoreCategoryActivity category = Robolectric.buildActivity(StoreCategoryActivity.class).setup().get();
        assertEquals(red, ((TextView) category.findViewById(R.id.label_top_category)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) category.findViewById(R.id.label_top_store)).getCurrentTextColor());
        // The current tab shows the hover icon while another tab keeps its plain icon.
        assertEquals(art(R.drawable.ico_top_bar_category_hover), shadowOf(((ImageView) category.findViewById(R.id.icon_top_category)).getDrawable()).getCreatedFromResId());
        assertEquals(art(R.drawable.ico_top_bar_news), shadowOf(((ImageView) category.findViewById(R.id.icon_top_news)).getDrawable()).getCreatedFromResId());
    }

    private int art(int drawable) {
        // Drawables are compared through the resource id they were created from, since the objects
        // themselves differ.
        return shadowOf(app.getDrawable(drawable)).getCreatedFromResId();
    }

    @Test
    public void sideMenuLiesInTheDrawerAndItsRowsAct() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The menu list must be the first child of the drawer's menu container, so the side menu
        // lives inside the drawer.
        assertSame(store.menuList, store.menuDrawer.getMenuContainer().getChildAt(0));
        store.menuDrawer.openMenu(false);
        assertTrue(store.menuDrawer.isMenuVisible());
        ListView menu = store.menuList;
        assertEquals(4, menu.getAdapter().getCount());
        Class<?>[] screens = {SearchActivity.class, StoreActivity.class, HomeActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            assertEquals(screens[i].getName(), startedClass(store));
        }
        // The fourth row logs out: it returns to home and, once settled, no account of the app's
        // type remains.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        assertEquals(HomeActivity.class.getName(), startedClass(store));
        TestBackend.settle(() -> AccountManager.get(app).getAccountsByType("com.vellaza.android.auth").length == 0);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.vellaza.android.auth").length);
    }

    @Test
    public void aTaskThatThrowsLeavesTheQueueRunning() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The first task throws; the second must still run within 5 seconds, or the await returns
        // false and the test fails.
        app.getTaskQueue().execute(new PriorityTask("broken") {
            public void run() {
                throw new IllegalStateException("broken");
            }
        });
        app.getTaskQueue().execute(new PriorityTask("next") {
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void backOnTheStoreAsksBeforeLeavingTheApp() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnExitApp).performClick();
        // Idles 400 ms so any delayed part of the exit runs before the started intents are read.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent home = shadowOf(store).getNextStartedActivity();
        // Skips other intents until the MAIN one; if none exists, home ends up null and the next
        // line fails the test.
        while (home != null && !Intent.ACTION_MAIN.equals(home.getAction())) {
            home = shadowOf(store).getNextStartedActivity();
        }
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void logoutFromAppSettingsSignsOutAndDeletesTheDevicesBooks() throws Exception {
        String deviceId = SkyApplication.session.deviceId;
        // Opens book 104 through home so its file is downloaded before logging out.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("RETURN_TO_BOOK_DETAIL", true).putExtra("download-open-bookid", 104)).setup().get();
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        File book = new File(PathHolder.getSharedPath() + "/books/book104");
        assertTrue(book.exists());

        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        settings.findViewById(R.id.app_setting_button_logout).performClick();
        // Waits first for the settings screen to finish and then for the account to be removed,
        // since removal can come later.
        TestBackend.settle(settings::isFinishing);
        TestBackend.settle(() -> AccountManager.get(app).getAccountsByType("com.vellaza.android.auth").length == 0);
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.vellaza.android.auth").length);
        assertFalse(book.exists());
        assertFalse(new File(PathHolder.getSharedPath() + "/covers/book104.jpg").exists());
        // Logout also empties the local book table and deletes the book file and its cover.
        assertEquals(0, app.database.fetchBooks(0, "").size());
        assertEquals(-1701, ApiClient.getInstance(app, CommonUtils.getBaseUrl(app)).getUserProfile(deviceId, -1).getResult());
    }
}
