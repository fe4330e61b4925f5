/*
 * Robolectric tests of NewsFeedActivity with a signed-in user and helper users from
 * ProfileTest.otherUser. They cover following a suggestion, which fills the feed grid, then paging
 * by selecting the last item, refreshing, and opening a card's user and book. A shifted
 * SkyApplication.serverTimeOffset makes requests fail on purpose; each test resets it to 0 itself,
 * because the field is static and shared with every other test. Further tests cover an
 * SMS-registered account kept out of the feed until a social id is linked, and the empty state
 * when signed out, which reloads after the settings screen returns.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import app.api.ApiClient;
import app.api.ApiService;
import app.net.RequestParam;
import com.syrevan.epubtest.model.UserProfile;
import vn.obvato.android.utils.CommonUtils;

/** The news feed tab: suggestions, follows, the feed with its paging, the SMS gate and the empty state. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    SkyApplication app;
    ApiService api;
    /**
     * The address is unique per test instance; the signed-out test signs back in with it and
     * "secret1".
     */
    String email = "feed" + System.nanoTime() + "@x.com";

    @Before
    public void signIn() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, email);
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        // Every media source gets an empty MediaInfo, so screens using MediaPlayer can prepare
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    NewsFeedActivity openFeed() throws Exception {
        NewsFeedActivity feed = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        TestBackend.settle();
        return feed;
    }

    @Test
    public void followingASuggestionFillsTheFeedWhichPagesRefreshesAndOpensItsRows() throws Exception {
        // The helper user reads books 101 to 112, and the next line rates book 101.
        String reader = ProfileTest.otherUser("Reader", 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112);
        api.submitRating(reader, 101, 4, "Lovely");
        NewsFeedActivity feed = openFeed();
        ListView suggestions = feed.findViewById(R.id.list);
        GridView grid = feed.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        feed.findViewById(R.id.button2).performClick();
        // button2 only starts a chooser intent; nothing is chosen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(feed).getNextStartedActivity().getAction());
        int row = 0, readerId = api.getUserProfile(reader, -1).getUserId();
        while (((UserProfile) suggestions.getAdapter().getItem(row)).getUserId() != readerId) row++;
        suggestions.getAdapter().getView(row, null, suggestions).findViewById(R.id.button8).performClick();
        TestBackend.settle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(12, grid.getCount());
        // a later page that fails leaves the loaded feed on screen
        SkyApplication.serverTimeOffset = 3 * 24 * 3600;
        // Selecting index 11, the last of 12 items, asks for the next page.
        grid.setSelection(11);
        TestBackend.settle();
        SkyApplication.serverTimeOffset = 0;
        assertEquals(View.VISIBLE, grid.getVisibility());
        // a refresh reloads page 1 in place; the grid still sits at its end, so page 2 follows
        feed.findViewById(R.id.button_search).performClick();
        TestBackend.settle();
        // 13 is one more than the 12 of the first page, so the second page appended one item.
        assertEquals(13, grid.getCount());
        View card = grid.getAdapter().getView(0, null, grid);
        card.findViewById(R.id.user_name).performClick();
        // The name on a card opens that user's profile; its cover opens the book detail for book
        // 101.
        assertEquals(readerId, shadowOf(feed).getNextStartedActivity().getIntExtra("user-id", 0));
        card.findViewById(R.id.product_image).performClick();
        Intent book = shadowOf(feed).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(101, book.getIntExtra("book-id", 0));
        // a refresh that fails leaves no rows behind whose items are gone
        SkyApplication.serverTimeOffset = 3 * 24 * 3600;
        feed.findViewById(R.id.button_search).performClick();
        TestBackend.settle();
        SkyApplication.serverTimeOffset = 0;
        // A failed refresh clears the grid to 0 items instead of keeping stale rows.
        assertEquals(0, grid.getCount());
    }

    @Test
    public void smsAccountSeesTheFeedOnlyOnceFacebookIsLinked() throws Exception {
        // the app has no SMS sign-in of its own: this device signs in to an account registered by SMS
        String device = SkyApplication.session.deviceId;
        // ts is in seconds and is signed together with the device id. Params are written as JSON
        // literals, so strings carry their own quotes and ts stays bare.
        long ts = System.currentTimeMillis() / 1000;
        ((ApiClient) api).postRequest(CommonUtils.getBaseUrl(app) + "login", Arrays.asList(new RequestParam("device_id", "\"" + device + "\""),
                new RequestParam("ts", "" + ts), new RequestParam("sign", "\"" + CommonUtils.signRequest(device, ts) + "\""),
                new RequestParam("identify_id", "\"sms" + ts + "\""), new RequestParam("identify_type", "\"sms\"")));
        Robolectric.buildActivity(ProfileActivity.class).setup();
        TestBackend.settle();
        NewsFeedActivity feed = openFeed();
        View loginButton = feed.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        String taken = "fb" + System.nanoTime();
        // The first id is linked to another user up front, so linking it from this account must be
        // refused.
        api.linkSocialProfile(ProfileTest.otherUser("Taken"), "facebook", taken);
        // The taken id must leave the login button showing; a fresh id must hide it.
        for (String facebookId : new String[] {taken, "fb" + System.nanoTime()}) {
            LoginManager.getInstance().setIdentity(new JSONObject().put("id", facebookId).put("name", "Sam"));
            loginButton.performClick();
            // Idling lets the confirmation dialog appear before its positive button is pressed.
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestBackend.settle();
            // an id linked to another account leaves the gate shut
            assertEquals(facebookId.equals(taken), loginButton.getVisibility() == View.VISIBLE);
        }
        // A successful link is remembered as the "isLink" flag in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isLink", false));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void signedOutFeedShowsTheEmptyStateAndSettingsReloadIt() throws Exception {
        api.logout(SkyApplication.session.deviceId);
        NewsFeedActivity feed = openFeed();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.text_empty).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.grid).getVisibility());
        feed.findViewById(R.id.button_setting).performClick();
        // Settings is started for a result, with the flag asking it to open the find-friends
        // screen.
        Intent settings = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertTrue(settings.getBooleanExtra("open-find-friends-screen", false));
        api.signIn(SkyApplication.session.deviceId, email, "secret1");
        // Even a cancelled result makes the feed reload, and the sign-in just made means the
        // reload fills it.
        shadowOf(feed).receiveResult(settings, Activity.RESULT_CANCELED, null);
        TestBackend.settle();
        assertEquals(View.GONE, feed.findViewById(R.id.text_empty).getVisibility());
    }
}
