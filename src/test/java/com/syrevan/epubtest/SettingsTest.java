/*
 * Tests the app settings screen reached from the profile, with each test signing a fresh account
 * in to the backend. openSettings follows the real route: it builds the profile screen, lets it
 * load, clicks its setting row and builds the settings activity from the intent that click
 * started. The tests check the backend's cloud settings before and after toggles, resolve the
 * intent each row starts into a single string, and follow the profile page and find-friends list
 * into the screens they open.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.api.ApiClient;
import app.api.ApiService;
import com.syrevan.epubtest.model.CloudSetting;
import vn.obvato.android.utils.CommonUtils;

/** The app settings screen (reached from the profile) and the web pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SkyApplication app;
    ApiService api;
    String device;

    @Before
    public void signIn() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        // nanoTime makes a new account each run, so no test sees settings, follows or links that
        // another test left behind.
        TestBackend.signIn(app, "set" + System.nanoTime() + "@x.com");
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        // The device id from sign-in identifies this user in every api call below.
        device = SkyApplication.session.deviceId;
    }

    AppSettingActivity openSettings() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.settle();
        profile.findViewById(R.id.setting).performClick();
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        TestBackend.settle();
        return settings;
    }

    void tapToggle(TextView row) throws Exception {
        // Sends only a down event, with downTime 0, five pixels from the row's right end; the
        // toggle acts on that down with no up event.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, row.getRight() - 5, 5, 0));
        // Settle lets the changed setting reach the backend before the test reads it back.
        TestBackend.settle();
    }

    @Test
    public void settingsShowTheVersionToggleCloudSettingsAndOpenTheirLinks() throws Exception {
        AppSettingActivity settings = openSettings();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.app_setting_textview_version_code)).getText().toString());
        CloudSetting before = api.getCloudSetting(device);
        tapToggle(settings.findViewById(R.id.app_setting_textview_notify_follow));
        tapToggle(settings.findViewById(R.id.app_setting_textview_public));
        CloudSetting after = api.getCloudSetting(device);
        assertEquals(!before.isNotifyFollow(), after.isNotifyFollow());
        assertEquals(!before.isPublicReadingList(), after.isPublicReadingList());
        // The refer notification was not tapped, so it must keep its old value; this shows each
        // tap changed only its own setting.
        assertEquals(before.isNotifyRefer(), after.isNotifyRefer());
        int[] rows = {R.id.app_setting_textview_share, R.id.app_setting_textview_rate, R.id.app_setting_button_email, R.id.app_setting_button_phone,
                R.id.app_setting_button_google_plus, R.id.app_setting_textview_contact, R.id.app_setting_textview_link,
                R.id.app_setting_textview_news, R.id.app_setting_textview_about, R.id.app_setting_textview_tos,
                R.id.app_setting_button_edit_profile, R.id.app_setting_textview_settings};
        // Parallel to rows: entry i is the value that row i's started intent must resolve to.
        String[] targets = {Intent.ACTION_CHOOSER, "market://details?id=com.vellaza.android", Intent.ACTION_CHOOSER, "tel:%2B15550100",
                settings.getString(R.string.google_plus_link), settings.getString(R.string.contact_link), settings.getString(R.string.app_our_links),
                "http://pageturn.example/news", "http://pageturn.example/about", "http://pageturn.example/tos",
                EditProfileActivity.class.getName(), SettingActivity.class.getName()};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            // Explicit intents resolve to their class name and implicit ones to their action; a
            // data URI overrides both, and a webview-url extra overrides everything. For example,
            // the share row yields ACTION_CHOOSER.
            String target = next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
            if (next.getData() != null) target = next.getDataString();
            if (next.hasExtra("webview-url")) target = next.getStringExtra("webview-url");
            assertEquals(targets[i], target);
        }
    }

    @Test
    public void myProfilePageOpensInTheWebview() throws Exception {
        AppSettingActivity settings = openSettings();
        settings.findViewById(R.id.app_setting_textview_profile).performClick();
        TestBackend.settle();
        Intent page = shadowOf(settings).getNextStartedActivity();
        // The profile URL is the configured link plus the hashed user id the backend reports for
        // this user.
        String url = settings.getString(R.string.hash_profile_link) + api.getUserProfile(device, -1).getHashUserId();
        assertEquals(url, page.getStringExtra("webview-url"));
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        assertEquals("My profile", ((TextView) webview.findViewById(R.id.webview_title)).getText().toString());
        // The webview screen both titles the page and loads exactly the URL passed in the extra.
        assertEquals(url, shadowOf((WebView) webview.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void findFriendsFollowsALinkedFriendAndOpensTheirProfile() throws Exception {
        String friend = ProfileTest.otherUser("Linked");
        api.linkSocialProfile(friend, "facebook", "fb" + System.nanoTime());
        // A second linked friend makes the list hold more than one row, so the test looks up the
        // friend's row by user id.
        api.linkSocialProfile(ProfileTest.otherUser("Linked too"), "facebook", "fb" + System.nanoTime());
        int friendId = api.getUserProfile(friend, -1).getUserId();
        ActivityController<AppSettingActivity> screen = Robolectric.buildActivity(AppSettingActivity.class,
                new Intent().putExtra("open-find-friends-screen", true)).setup();
        AppSettingActivity settings = screen.get();
        TestBackend.settle();
        ListView list = settings.findViewById(R.id.app_setting_listview_friends_list);
        int row = 0;
        while (((com.syrevan.epubtest.model.UserProfile) list.getAdapter().getItem(row)).getUserId() != friendId) row++;
        // getView with a null convertView builds a new row from the adapter's data, so labels read
        // later reflect that data rather than an old view.
        list.getAdapter().getView(row, null, list).findViewById(R.id.text_profile_follow).performClick();
        TestBackend.settle();
        assertTrue(api.getUserProfile(device, friendId).getIsFollowed());
        TextView button = list.getAdapter().getView(row, null, list).findViewById(R.id.text_profile_follow);
        assertEquals("Following", button.getText().toString());
        list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1).performClick();
        // Clicking the friend's name opens their profile, passing their id as the user-id extra.
        assertEquals(friendId, shadowOf(settings).getNextStartedActivity().getIntExtra("user-id", 0));
        // back from the profile the list reloads without the friend, and the row's label doesn't stay behind
        screen.pause().resume();
        TestBackend.settle();
        assertEquals("Follow", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.text_profile_follow)).getText().toString());
    }
}
