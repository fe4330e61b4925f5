/*
 * Robolectric tests of the profile screens, each run by a freshly signed-up user whose id is kept
 * in me. otherUser creates further users on their own devices straight through the API, and open
 * builds a screen and settles the backend so its loads finish first. The tests click through
 * ProfileActivity, EditProfileActivity, FollowingListActivity and ImageCropActivity and check
 * either the intents they start or the server state read back through ApiService. Network failure
 * is produced by pointing a screen's repository field at a port with nothing listening.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.api.ApiClient;
import app.api.ApiService;
import com.syrevan.epubtest.model.UserProfile;
import vn.obvato.android.utils.CommonUtils;

/** The profile screens: own and another user's profile, notifications, cover photo, edit, follow lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 24 * 3600 * 1000L;
    SkyApplication app;
    ApiService api;
    /**
     * This is the signed-in user's id on the server.
     */
    int me;

    @Before
    public void signIn() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        me = TestBackend.signIn(app, "me" + System.nanoTime() + "@x.com");
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Signs another device up and in as a new user named name, who reads the given books; returns its device id. */
    static String otherUser(String name, int... books) {
        ApiService api = ApiClient.getInstance(RuntimeEnvironment.getApplication(), CommonUtils.getBaseUrl(RuntimeEnvironment.getApplication()));
        // nanoTime keeps device ids unique across calls, and the email is derived from the device
        // id.
        String device = "dev" + System.nanoTime();
        api.registerDevice(device, Build.MANUFACTURER, Build.MODEL, "Android", Build.VERSION.RELEASE);
        api.signUp(device + "@x.com", "secret1", name, "1/1/1990");
        api.signIn(device, device + "@x.com", "secret1");
        // Each book is marked as read by this user, which gives the feed tests items to show.
        for (int book : books) api.read(device, book);
        return device;
    }

    int idOf(String device) {
        // -1 asks for the profile of the user signed in on that device.
        return api.getUserProfile(device, -1).getUserId();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestBackend.settle();
        return activity;
    }

    String text(Activity activity, int id) {
        // Trimming lets the checks ignore spacing the layout puts around values.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void ownProfileShowsCountsStatusAndOpensItsScreens() throws Exception {
        api.follow(otherUser("Fan"), me, false, "");
        ProfileActivity profile = open(ProfileActivity.class, null);
        assertEquals("Test Reader", text(profile, R.id.profile_name));
        assertTrue(text(profile, R.id.following_num).contains("1"));
        assertEquals("No subscription", text(profile, R.id.text_subscription_status));
        // Rows and screens pair up by index; the first five rows must pass my own user id.
        int[] rows = {R.id.following_layout, R.id.follower_layout, R.id.favorite_layout, R.id.purchased_layout, R.id.setting,
                R.id.profile_edit, R.id.subscription_layout, R.id.coupon_layout, R.id.gift_code_layout};
        Class<?>[] screens = {FollowingListActivity.class, FollowingListActivity.class, StoreGridViewActivity.class,
                StoreGridViewActivity.class, AppSettingActivity.class, EditProfileActivity.class, SubscriptionPurchaseActivity.class,
                SubscriptionPurchaseActivity.class, SubscriptionPurchaseActivity.class};
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            Intent next = shadowOf(profile).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i < 5) assertEquals(me, next.getIntExtra("user-id", 0));
        }
    }

    @Test
    public void subscriptionStatusFollowsServerExpiryUnlessTheClockWentBack() throws Exception {
        // The next payment is approved for 30 days, so redeeming a code yields a 30-day
        // subscription.
        TestBackend.server.approveNextPayment(30);
        assertNotNull(api.redeemCode(SkyApplication.session.deviceId, "GIFT"));
        assertEquals("30 days of subscription left", text(open(ProfileActivity.class, null), R.id.text_subscription_status));
        // a device clock set back behind the last check no longer counts as subscribed
        app.settings.setLastCheckTime(String.valueOf(System.currentTimeMillis() + DAY));
        assertEquals("No subscription", text(open(ProfileActivity.class, null), R.id.text_subscription_status));
    }

    /** Whether the follow button shows the given icon. */
    boolean shows(ProfileActivity profile, int icon) {
        Drawable shown = ((ImageButton) profile.findViewById(R.id.btn_follow)).getDrawable();
        // The drawables are compared by their constant states, since getDrawable returns a new
        // instance on each call.
        return shown.getConstantState().equals(profile.getDrawable(icon).getConstantState());
    }

    @Test
    public void otherProfileFollowsAndUnfollows() throws Exception {
        Intent ann = new Intent().putExtra("user-id", idOf(otherUser("Ann")));
        ProfileActivity profile = open(ProfileActivity.class, ann);
        assertEquals("Ann", text(profile, R.id.profile_name));
        assertFalse(profile.findViewById(R.id.coupon_layout).isShown());
        profile.findViewById(R.id.btn_follow).performClick();
        TestBackend.settle();
        // the follow state shown on a profile is the server's
        profile = open(ProfileActivity.class, ann);
        assertTrue(shows(profile, R.drawable.ic_unfollow));
        profile.findViewById(R.id.btn_follow).performClick();
        TestBackend.settle();
        assertFalse(api.getUserProfile(SkyApplication.session.deviceId, ann.getIntExtra("user-id", 0)).getIsFollowed());
        // a profile opened by a link's data string, with no extras, follows too
        profile = open(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("vellaza://x/action:user/id:" + ann.getIntExtra("user-id", 0))));
        profile.findViewById(R.id.btn_follow).performClick();
        TestBackend.settle();
        assertTrue(api.getUserProfile(SkyApplication.session.deviceId, ann.getIntExtra("user-id", 0)).getIsFollowed());
    }

    @Test
    public void aRefusedFollowTurnsTheButtonBack() throws Exception {
        // No user has id 999999, so the server refuses the follow.
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user-id", 999999));
        profile.findViewById(R.id.btn_follow).performClick();
        // The button switches at once, before the answer comes; the refusal then switches it back.
        assertTrue(shows(profile, R.drawable.ic_unfollow));
        TestBackend.settle();
        assertTrue(shows(profile, R.drawable.ic_follow));
        // so does one that gets no answer
        profile.repository = ApiClient.getInstance(app, "http://localhost:1/");
        profile.findViewById(R.id.btn_follow).performClick();
        TestBackend.settle();
        assertTrue(shows(profile, R.drawable.ic_follow));
    }

    @Test
    public void notificationsPopupListsFollowsAndOpensTheUser() throws Exception {
        String fan = otherUser("Fan");
        api.follow(fan, me, false, "");
        ProfileActivity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.notification).performClick();
        TestBackend.settle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // SwipeRefreshLayout adds its progress circle as child 0, so the content list is child 1.
        ListView list = (ListView) ((SwipeRefreshLayout) popup.getContentView()).getChildAt(1);
        assertEquals(1, list.getAdapter().getCount());
        api.follow(otherUser("Bob"), me, false, "");
        // onRefresh is called directly to reload the list without a swipe gesture.
        profile.onRefresh();
        TestBackend.settle();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is Fan, so the newer follow, Bob's, is listed first.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(idOf(fan), shadowOf(profile).getNextStartedActivity().getIntExtra("user-id", 0));
    }

    @Test
    public void coverPhotoFromGalleryIsCroppedAndUploaded() throws Exception {
        ProfileActivity profile = open(ProfileActivity.class, null);
        // A 300x200 PNG in the cache directory acts as the gallery pick.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.profile_cover).performClick();
        // The negative button of the source dialog chooses the gallery, shown by the ACTION_PICK
        // intent that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropRequest = shadowOf(profile).getNextStartedActivity();
        ImageCropActivity crop = open(ImageCropActivity.class, cropRequest);
        // the crop window keeps the 1:1 the profile asks for, so the 256x256 result isn't stretched
        CropImageView view = crop.findViewById(R.id.cropView);
        view.setImageBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // An exact 320x400 measure gives the view a non-square area, so a square cropping window
        // shows that the ratio is enforced.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
        Bitmap window = view.getCroppedImage();
        assertEquals(window.getWidth(), window.getHeight());
        crop.findViewById(R.id.btnOK).performClick();
        Bitmap cropped = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        assertEquals(256, cropped.getWidth());
        // with no image loaded there is nothing to crop: OK closes like Cancel
        ImageCropActivity empty = open(ImageCropActivity.class, null);
        empty.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        // The crop screen's result is handed back to the profile, which uploads it.
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        TestBackend.settle();
        assertTrue(api.getUserProfile(SkyApplication.session.deviceId, -1).getCoverUrl().contains("/photo/"));
    }

    @Test
    public void coverPhotoFromCameraGoesToCrop() throws Exception {
        // The resolve info makes the capture intent resolve to an activity.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        ProfileActivity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.profile_cover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        capture = shadowOf(profile).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI whose last segment is the name of a new file in the
        // external pictures directory.
        assertEquals("content", output.getScheme());
        File photo = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        assertEquals(photo.getName(), output.getLastPathSegment());
        // The camera writes to the output URI, so the result carries no data; the crop request
        // points at that file's path.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropRequest = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        assertEquals(photo.getPath(), cropRequest.getData().getPath());
    }

    @Test
    public void editProfileLoadsPicksBirthdayAndSaves() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, null);
        // The stored birthday is shown in year-month-day form.
        assertEquals("1990-01-01", text(edit, R.id.birthdateInput));
        edit.findViewById(R.id.birthdateInput).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based: 2 is March, so the saved date is 1985-03-07.
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) edit.findViewById(R.id.nameInput)).setText("Mia");
        edit.findViewById(R.id.femaleButton).performClick();
        edit.findViewById(R.id.updateBtn).performClick();
        TestBackend.settle(edit::isFinishing);
        assertTrue(edit.isFinishing());
        UserProfile saved = api.getUserProfile(SkyApplication.session.deviceId, -1);
        assertEquals("Mia 1985-03-07 F", saved.getName() + " " + saved.getBirthdate() + " " + saved.getGender());
    }

    @Test
    public void editProfileReportsRequestsThatGetNoAnswer() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, null);
        // With an unreachable repository, reloading the own profile (-1) through the task queue
        // shows a toast, and pressing update shows the same message in a dialog.
        edit.repository = ApiClient.getInstance(app, "http://localhost:1/");
        edit.getTaskQueue().execute(edit.new LoadProfileTask("get-profile", edit, -1));
        TestBackend.settle();
        assertTrue(ShadowToast.showedToast(edit.getString(R.string.message_network_not_found)));
        edit.findViewById(R.id.updateBtn).performClick();
        TestBackend.settle();
        assertEquals(edit.getString(R.string.message_network_not_found), shadowOf(edit.alertDialog).getMessage().toString());
    }

    @Test
    public void followListsToggleFollowAndOpenProfiles() throws Exception {
        int ann = idOf(otherUser("Ann"));
        // Ann is followed from my device before the list opens.
        api.follow(SkyApplication.session.deviceId, ann, false, "Ann");
        ProfileActivity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.follower_layout).performClick();
        FollowingListActivity list = open(FollowingListActivity.class, shadowOf(profile).getNextStartedActivity());
        ListView rows = list.findViewById(R.id.listview);
        TextView button = rows.getAdapter().getView(0, null, rows).findViewById(R.id.follow);
        assertEquals(list.getString(R.string.following), button.getText().toString());
        // Pressing "following" unfollows on the server and relabels the row "follow".
        button.performClick();
        TestBackend.settle();
        assertFalse(api.getUserProfile(SkyApplication.session.deviceId, ann).getIsFollowed());
        assertEquals(list.getString(R.string.follow), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.follow)).getText().toString());
        // The row's text1 view opens that user's profile with their id.
        rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1).performClick();
        assertEquals(ann, shadowOf(list).getNextStartedActivity().getIntExtra("user-id", 0));
    }
}
