/*
 * Shows a user profile screen in one of two modes, chosen by whether the launching intent carries
 * extras: the signed-in user's own page, or another user's page with a follow button and a close
 * button. When the screen resumes, ProfileFetchTask fetches the profile and bindProfile fills the
 * name, images, counts and follow state; on the own page it also stores the subscription expiry
 * and renders the days left. The bell icon opens a popup list whose adapter reads the same
 * notifications list that NotificationsTask refills. A cover change runs from PhotoSourceDialog to
 * the camera (request 1) or gallery (request 2), then to the crop screen (request 3), then to a
 * Base64 JPEG upload and a profile refetch. The follow button flips isFollowed at once, and
 * FollowTask flips it back if the server call fails.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannedString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.ApiService;
import app.api.NetworkUtils;

import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserActivityData;
import com.syrevan.epubtest.model.UserProfile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.reader.ChunkedByteArrayStream;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.PointerPopupWindow;

/**
 * Implements OnRefreshListener so that the pull gesture on the SwipeRefreshLayout inside the
 * notification popup calls onRefresh.
 */
public class ProfileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ImageView notificationIcon;
    private TextView nameView;
    private TextView followersView;
    private TextView followingView;
    private TextView readingBooksView;
    private TextView favoriteBooksView;
    private TextView subscriptionStatusView;
    /**
     * Non-null means another user's profile is shown. It is set in onCreate and read at run time
     * by the click handlers, onBackPressed, onResume and ProfileFetchTask, so it decides which
     * mode each of them follows.
     */
    private Bundle intentExtras;
    private SkyApplication app;

    private View headerLayout;
    private View settingsView;
    private ImageView coverView;
    private ImageView avatarView;
    private ImageButton followButton;
    private Button closeButton;
    private View couponView;
    private View giftCodeView;
    private View subscriptionView;
    private View favoritesView;
    private View purchasedView;


    /**
     * Shown follow state. A click flips it before the server answers, FollowTask flips it back on
     * failure, and bindProfile overwrites it with the server value after each successful fetch.
     */
    private boolean isFollowed = false;
    /**
     * Starts as an empty object, so the click handlers never dereference null. Before the first
     * fetch succeeds they pass whatever an empty UserProfile returns. It is replaced only when a
     * fetch returns result 1.
     */
    private UserProfile userProfile = new UserProfile();
    private Drawable subscribedIcon;
    private Drawable unsubscribedIcon;
    private Drawable arrowIcon;
    /**
     * Absolute path of the file handed to the camera, written by createImageFile and read when
     * request code 1 comes back.
     */
    private String imagePath;
    /**
     * Created on first use by showPhotoDialog and reused afterwards; onBackPressed also checks
     * whether it is showing.
     */
    private PhotoSourceDialog photoDialog;

    private PointerPopupWindow popupWindow;
    private ListView notificationList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The adapter holds this same instance, so NotificationsTask must change its contents in place
     * rather than assign a new list.
     */
    private ArrayList notifications = new ArrayList();
    private NotificationAdapter notificationAdapter;

    /**
     * Starts ImageCropActivity for a square 1:1 crop scaled to 256 by 256. Because return-data is
     * true, the cropped Bitmap comes back in the "data" extra that handleCropResult reads. The
     * result arrives in onActivityResult under request code 3.
     */
    private void launchCrop(Uri data) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop","true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Renders the subscription row from app.settings. It needs userProfile to be the fetched
     * profile first, because the days-left count comes from userProfile.getExpiredDaysLeft. An
     * empty or null expiry string, or one that fails CommonUtils.isTimestampValid, shows the
     * unsubscribed text with the red cross icon.
     */
    private void refreshSubscriptionStatus() {
        String status = app.settings.expiredDate;
        String currentDate = app.settings.lastCheckTime;
        // The stored check time only moves forward. With a stored value of 1000 and a current
        // value of 1500 it becomes 1500; with a current value of 900 it stays 1000. The local
        // currentDate keeps the value read above either way. The stored string must be a decimal
        // number, or Long.valueOf throws NumberFormatException.
        if (currentDate != null && !currentDate.isEmpty()) {
            if (Long.valueOf(CommonUtils.currentTimeMillisString()) > Long.valueOf(currentDate)) {
                app.settings.setLastCheckTime(CommonUtils.currentTimeMillisString());
            }
        } else {
            currentDate = CommonUtils.currentTimeMillisString();
            app.settings.setLastCheckTime(currentDate);
        }

        int daysLeft;
        if (status != null && !status.isEmpty()) {
            if (CommonUtils.isTimestampValid(this, status, currentDate)) {
                daysLeft = userProfile.getExpiredDaysLeft();
                // A value of 0 or 1 picks its own fixed string. Any other value, such as 5, is put
                // into the resource text by String.format after the styled text has been converted
                // to HTML, so its bold or color spans survive the formatting.
                if (daysLeft == 0) {
                    subscriptionStatusView.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_subscription_status_0)))));
                } else if (daysLeft == 1) {
                    subscriptionStatusView.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_subscription_status_1)))));
                } else {
                    subscriptionStatusView.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.profile_subscription_status))), daysLeft)));
                }
                subscriptionStatusView.setCompoundDrawablesWithIntrinsicBounds(subscribedIcon, null, arrowIcon, null);
            } else {
                subscriptionStatusView.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_unsubscribe_status)))));
                subscriptionStatusView.setCompoundDrawablesWithIntrinsicBounds(unsubscribedIcon, null, arrowIcon, null);
            }
        } else {
            subscriptionStatusView.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_unsubscribe_status)))));
            subscriptionStatusView.setCompoundDrawablesWithIntrinsicBounds(unsubscribedIcon, null, arrowIcon, null);
        }
    }

    /**
     * Creates an empty file in the app's own Pictures directory for the camera to write into and
     * keeps its path in imagePath for request code 1. createTempFile inserts a unique number
     * between the "JPEG_" + yyyyMMdd_HHmmss + "_" prefix and ".jpg", so two captures in the same
     * second get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = File.createTempFile(imageFileName, ".jpg",getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Compresses the cropped bitmap to JPEG at quality 70, Base64-encodes it and uploads it. The
     * progress dialog shown here is dismissed in ProfileUpdateTask.onFinished.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
             Bundle extras = data.getExtras();
             // The crop screen was asked for return-data, so the cropped Bitmap is carried in the
             // result extras under "data" rather than written to a file.
             Bitmap photoBitmap = (Bitmap)extras.getParcelable("data");
             ChunkedByteArrayStream stream = new ChunkedByteArrayStream();
             // Quality 70 on a scale of 0 to 100 trades size for detail before the bytes are
             // Base64-encoded into the request body.
             photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
             String encodedPhoto = CommonUtils.encodeBase64(stream.toByteArray());
             progressDialog.show();
             getTaskQueue().execute(new ProfileUpdateTask("update-profile", this, encodedPhoto));
         }
    }

    /**
     * Request 2 is the gallery pick, 3 is the crop and 1 is the camera capture, matching the codes
     * used in launchCrop and PhotoSourceDialog.onClick. The crop branch passes resultCode through,
     * and handleCropResult ignores any result other than RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                launchCrop(data.getData());
            }
        } else if (requestCode == 3) {
            if (data != null) {
                handleCropResult(resultCode, data);
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // When EXTRA_OUTPUT is set, the camera writes the full image to the file and may
            // return no data, so the crop reads the file saved in imagePath by createImageFile.
            launchCrop(Uri.fromFile(new File(imagePath)));
        }
    }

    /**
     * On another user's page, or while the photo dialog is showing, the standard back handling
     * runs. Otherwise, on the own page, control goes to requestExit.
     */
    @Override
    public void onBackPressed() {
        if (intentExtras != null) {
            super.onBackPressed();
        } else if (photoDialog != null && photoDialog.isShowing()) {
            super.onBackPressed();
        } else {
            requestExit();
        }
    }

    /**
     * Redraws the follow icon from isFollowed alone: ic_unfollow while following, ic_follow
     * otherwise.
     */
    private void updateFollowButton() {
        if (isFollowed) {
            followButton.setImageResource(R.drawable.ic_unfollow);
        } else {
            followButton.setImageResource(R.drawable.ic_follow);
        }
    }

    /**
     * Passes the current user id so the purchase screen knows whose subscription to show.
     */
    private void openSubscriptionPage() {
        Intent intent = new Intent(this, SubscriptionPurchaseActivity.class);
        intent.putExtra("user-id", userProfile.getUserId());
        startActivity(intent);
    }

    /**
     * The transparent window background lets the dialog layout's own shape show without the
     * default frame.
     */
    private void showPhotoDialog() {
        if (photoDialog == null) {
            photoDialog = new PhotoSourceDialog(this);
            photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        photoDialog.show();
    }

    /**
     * Applies a fetched profile to the views. A whoAmI of "me", compared without regard to case,
     * with a nonzero id shows the coupon, gift code and subscription rows and hides follow. Any
     * other whoAmI shows follow and hides those rows. "me" with id 0 hides only follow and leaves
     * the other rows as they were.
     */
    private void bindProfile(UserProfile profile) {
        if ((profile.getWhoAmI().equalsIgnoreCase("me")) && (profile.getUserId() != 0)) {
            followButton.setVisibility(View.GONE);
            profile.getInviteCode().isEmpty();
            couponView.setVisibility(View.VISIBLE);
            giftCodeView.setVisibility(View.VISIBLE);
            subscriptionView.setVisibility(View.VISIBLE);
        } else if (!profile.getWhoAmI().equalsIgnoreCase("me")) {
            followButton.setVisibility(View.VISIBLE);
            couponView.setVisibility(View.GONE);
            giftCodeView.setVisibility(View.GONE);
            subscriptionView.setVisibility(View.GONE);
        } else if (profile.getUserId() == 0) {
            followButton.setVisibility(View.GONE);
        }

        nameView.setText(profile.getName());

        CommonUtils.loadImage(this, coverView, profile.getCoverUrl());
        CommonUtils.loadImageStretched(this, avatarView, profile.getCoverUrl());

        // Each count is put into its styled resource text through the same HTML round trip used
        // for the subscription row, so the markup is kept.
        followersView.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.profile_followers))), profile.getFollower())));
        followingView.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.profile_following))), profile.getFollowing())));
        // Re-enables the button and syncs isFollowed with the server, which drops any local toggle
        // still in flight.
        followButton.setEnabled(true);
        if (profile.getIsFollowed()) {
            isFollowed = true;
            followButton.setImageResource(R.drawable.ic_unfollow);
        } else {
            isFollowed = false;
            followButton.setImageResource(R.drawable.ic_follow);
        }

        readingBooksView.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.profile_reading_book))), profile.getTotalReadingBooks())));
        favoriteBooksView.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.profile_favorite_book))), profile.getTotalFavoriteBooks())));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the settings and session (deviceId) used by
        // refreshSubscriptionStatus and by every task below.
        app = (SkyApplication)getApplication();
        inflateContent(R.layout.profile_page);

        headerLayout = findViewById(R.id.header_layout);
        settingsView = findViewById(R.id.user_setting);


        nameView = (TextView)findViewById(R.id.profile_name);
        coverView = (ImageView)findViewById(R.id.profile_cover);
        avatarView = (ImageView)findViewById(R.id.book_avatar);
        notificationIcon = (ImageView)findViewById(R.id.notification);
        ImageView settingsIcon = (ImageView)findViewById(R.id.setting);
        followButton = (ImageButton)findViewById(R.id.btn_follow);
        closeButton = (Button)findViewById(R.id.btn_close);

        followersView = (TextView)findViewById(R.id.following_num);
        followingView = (TextView)findViewById(R.id.lbl_following_num);
        readingBooksView = (TextView)findViewById(R.id.lbl_book_reading);
        favoriteBooksView = (TextView)findViewById(R.id.lbl_book_favorite);
        subscriptionStatusView = (TextView)findViewById(R.id.text_subscription_status);
        TextView lblCoupon = (TextView) findViewById(R.id.lbl_coupon);
        lblCoupon.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_coupon)))));

        TextView lblGiftCode = (TextView) findViewById(R.id.lbl_gift_code);
        lblGiftCode.setText(Html.fromHtml(Html.toHtml(new SpannedString(getText(R.string.profile_gift_code)))));


        subscribedIcon = getResources().getDrawable(R.drawable.ic_expire_clock);
        unsubscribedIcon = getResources().getDrawable(R.drawable.ic_red_cross);
        arrowIcon = getResources().getDrawable(R.drawable.ic_inner_arrow);

        couponView = findViewById(R.id.coupon_layout);
        giftCodeView = findViewById(R.id.gift_code_layout);
        subscriptionView = findViewById(R.id.subscription_layout);
        favoritesView = findViewById(R.id.favorite_layout);
        purchasedView = findViewById(R.id.purchased_layout);

        // Builds the notification popup once. A ListView sits inside a SwipeRefreshLayout, which
        // becomes the content of a PointerPopupWindow as wide as the screen. The adapter is handed
        // the shared notifications list.
        notificationAdapter = new NotificationAdapter(this.notifications, this);
        notificationList = new ListView(this);
        notificationList.setBackgroundColor(getResources().getColor(R.color.colorListDivider));
        TextView emptyView = new TextView(this);
        emptyView.setText(getString(R.string.empty_page_global));
        notificationList.setEmptyView(emptyView);
        notificationList.setAdapter(notificationAdapter);

        popupWindow = new PointerPopupWindow(this, getResources().getDisplayMetrics().widthPixels);
        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorButton);
        swipeRefresh.setBackgroundColor(Color.WHITE);
        swipeRefresh.addView(notificationList);
        popupWindow.setContentView(swipeRefresh);

        // Opening the popup and a pull-to-refresh (onRefresh) start the same NotificationsTask.
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup opens at once and fills when the task finishes.
                // NotificationsTask.onFinished dismisses the progress dialog.
                popupWindow.showAsPointer(notificationIcon);
                progressDialog.show();
                getTaskQueue().execute(new NotificationsTask("get-notifications", ProfileActivity.this));
            }
        });

        subscriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // intentExtras is checked at click time, so only the own page opens the purchase
                // screen, even though the row's visibility is also switched by bindProfile.
                if (userProfile != null && intentExtras == null) {
                    openSubscriptionPage();
                }
            }
        });

        // Opens the same grid screen as the favorites row; only the is-query-favorite flag set to
        // true tells them apart.
        purchasedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, StoreGridViewActivity.class);
                intent.putExtra("user-id", userProfile.getUserId());
                intent.putExtra("user-name", userProfile.getName());
                intent.putExtra("is-query-favorite", true);
                startActivity(intent);
            }
        });

        favoritesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, StoreGridViewActivity.class);
                intent.putExtra("user-id", userProfile.getUserId());
                intent.putExtra("user-name", userProfile.getName());
                startActivity(intent);
            }
        });

        // The following row sends is-query-followings false and the follower row sends true, both
        // with the profile's user id.
        findViewById(R.id.following_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, FollowingListActivity.class);
                intent.putExtra("is-query-followings", false);
                intent.putExtra("user-id", userProfile.getUserId());
                startActivity(intent);
            }
        });

        findViewById(R.id.follower_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, FollowingListActivity.class);
                intent.putExtra("is-query-followings", true);
                intent.putExtra("user-id", userProfile.getUserId());
                startActivity(intent);
            }
        });


        findViewById(R.id.profile_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                startActivity(intent);
            }
        });

        // Extras are present when another user's profile is opened
        intentExtras = getIntent().getExtras();
        // Extras decide the mode. Another user's page hides the header, bell, settings, edit,
        // coupon, gift code and subscription views, and shows follow and close. The own page does
        // the opposite. bindProfile may still change some of these rows once data arrives.
        if (intentExtras != null) {
            headerView.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
            couponView.setVisibility(View.GONE);
            giftCodeView.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.GONE);
            settingsIcon.setVisibility(View.GONE);
            findViewById(R.id.profile_edit).setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            subscriptionView.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            headerView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            notificationIcon.setVisibility(View.VISIBLE);
            settingsIcon.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
            couponView.setVisibility(View.VISIBLE);
            giftCodeView.setVisibility(View.VISIBLE);
            subscriptionView.setVisibility(View.VISIBLE);
        }

        // Only the own page lets the cover be changed; on another user's page the tap does
        // nothing.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intentExtras == null) {
                    showPhotoDialog();
                }
            }
        });

        // Settings receives the id and name as they stand when tapped, which are the empty
        // profile's values before the first fetch completes.
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, AppSettingActivity.class);
                intent.putExtra("user-id", userProfile.getUserId());
                intent.putExtra("user-name", userProfile.getName());
                startActivity(intent);
            }
        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is applied before the request, so the icon changes at once;
                // FollowTask undoes it if the call fails.
                isFollowed = !isFollowed;
                updateFollowButton();
                // A profile opened by its data string has no extras; the fetched profile's id is
                // used then.
                getTaskQueue().execute(new FollowTask("follow", ProfileActivity.this, getIntent().getIntExtra("user-id", userProfile.getUserId()), isFollowed));
            }
        });

        //Coupon section .................
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coupon and gift code rows open the same purchase screen, each with a flag
                // naming which sub-screen to open. The gift code row also sends the profile's
                // invite code as share text.
                Intent intent = new Intent(ProfileActivity.this, SubscriptionPurchaseActivity.class);
                intent.putExtra("user-id", userProfile.getUserId());
                intent.putExtra("open-coupon-screen", true);
                startActivity(intent);
            }
        });

        //Gift code section ...............
        giftCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, SubscriptionPurchaseActivity.class);
                intent.putExtra("user-id", userProfile.getUserId());
                intent.putExtra("open-giftcode-screen", true);
                intent.putExtra("share-giftcode-text", userProfile.getInviteCode());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0,0);

        // The auth token is requested each time the screen resumes, before any task is queued.
        requestAuthToken("com.vellaza.android.auth", "Full access");
        // With extras, the image from the extras is shown first, and the fetch then uses the
        // extras' user-id. getInt returns 0 if that key is absent.
        if (intentExtras != null) {
            CommonUtils.loadImage(this, coverView, intentExtras.getString("user-image-url"));
            CommonUtils.loadImage(this, avatarView, intentExtras.getString("user-image-url"));
            getTaskQueue().execute(new ProfileFetchTask("get-profile", this, intentExtras.getInt("user-id")));
        } else {
            Intent data = getIntent();
            if (data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    // A data string such as a deep link supplies the id. If no id can be extracted
                    // from it, no fetch is queued. A non-numeric extracted value makes
                    // Integer.valueOf throw NumberFormatException.
                    String extractUserId = CommonUtils.extractDealId(dataString);
                    if (extractUserId != null) {
                        getTaskQueue().execute(new ProfileFetchTask("get-profile", this, Integer.valueOf(extractUserId)));
                    }
                }
                else {
                    // -1 is passed when no user is named; ProfileUpdateTask refetches with the
                    // same value after an upload.
                    getTaskQueue().execute(new ProfileFetchTask("get-profile", this, -1));
                }
            } else {
                getTaskQueue().execute(new ProfileFetchTask("get-profile", this, -1));
            }
        }
    }

    /**
     * Called by the SwipeRefreshLayout pull. NotificationsTask.onFinished clears both the spinner
     * and the progress dialog.
     */
    @Override
    public void onRefresh() {
        playTapSound();
        progressDialog.show();
        getTaskQueue().execute(new NotificationsTask("get-notifications", this));
    }

    /**
     * Fetches one profile in doWork and applies it in onFinished. The own-page subscription state
     * is updated only when intentExtras is null.
     */
    class ProfileFetchTask extends ActivityTask {
        Activity activity;
        int userId;
        UserProfile profile;

        public ProfileFetchTask(Object key, Activity activity, int userId) {
            super(key, activity);
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public void doWork() {
            try {
                // An exception is printed and leaves profile null, so onFinished shows nothing
                // beyond the network check.
                profile = repository.getUserProfile(app.session.deviceId, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e) {
            try {
                // With no network the task ends with a toast and the current views stay as they
                // are.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    showToast(getString(R.string.no_internet_access));
                    return;
                }
                if (profile != null && profile.getResult() == 1) {
                    userProfile = profile;
                    // Saves the link status and last login type of the fetched profile in the
                    // default SharedPreferences, where other screens can read them.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putBoolean("isLink",profile.isStatus_link_profile());
                    editor.putString("type",profile.getLast_type_login());
                    editor.apply();
                    
                    if (intentExtras == null) {
                        // The expiry must be stored before refreshSubscriptionStatus runs, because
                        // that method reads it from app.settings; userProfile was assigned just
                        // above for getExpiredDaysLeft.
                        app.settings.setExpiredDate(userProfile.getExpiredDate());
                        refreshSubscriptionStatus();
                    }
                    bindProfile(profile);
                } else if (profile != null) {
                    // A non-null profile whose result is not 1 shows the server's message and
                    // code; a null profile shows nothing.
                    showError(true, profile.getMessage(), profile.getResult());
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Loads the first page of activities (page 1, size 25) into the shared notifications list that
     * the popup's adapter displays.
     */
    class NotificationsTask extends ActivityTask {
        private Activity activity;
        private ArrayList result;

        public NotificationsTask(Object key, Activity activity) {
            super(key, activity);
            this.activity = activity;
        }

        public void doWork() {
            ApiService client = ApiClient.getInstance(this.activity, CommonUtils.getBaseUrl(this.activity));
            this.result = client.getActivities(app.session.deviceId, 25, 1, true);
        }

        public void onFinished(Exception e) {
            // The progress dialog and spinner are cleared first, whatever the result, so neither
            // stays on screen when the list fails to load.
            ProfileActivity.this.progressDialog.dismiss();
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            try {
                if (this.result != null) {
                    // The list is cleared and refilled in place so the adapter, which holds this
                    // instance, sees the new items. A null result keeps the old items.
                    ProfileActivity.this.notifications.clear();
                    ProfileActivity.this.notifications.addAll(this.result);
                    // An empty page closes the popup and shows an empty-state error instead of a
                    // blank list.
                    if (this.result.size() == 0) {
                        popupWindow.dismiss();
                        showError(true, getString(R.string.home_activity_empty), null);
                    }
                }
                ProfileActivity.this.notificationAdapter.notifyDataSetChanged();
                NetworkUtils.isNetworkAvailable(this.activity);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Uploads the Base64 cover image and, when the result is greater than 0, queues a
     * ProfileFetchTask with id -1 so the new image and data are shown.
     */
    class ProfileUpdateTask extends ActivityTask {
        Activity activity;
        String imageData;
        CommonJsonResponse response;

        public ProfileUpdateTask(Object key, Activity activity, String imageData) {
            super(key, activity);
            this.activity = activity;
            this.imageData = imageData;
        }

        @Override
        public void doWork() {
            try {
                response = repository.updateProfilePhoto(app.session.deviceId, imageData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e) {
            // Dismisses the progress dialog shown by handleCropResult before any branch, including
            // the no-network one.
            progressDialog.dismiss();
            try {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    showToast(getString(R.string.no_internet_access));
                } else if (response != null) {
                    if (response.getResult() > 0) {
                        getTaskQueue().execute(new ProfileFetchTask("get-profile", activity, -1));
                    } else {
                        showError(true, response.getMessage(), response.getResult());
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sends the follow change for userId. shouldFollow holds the state already shown on the button.
     */
    class FollowTask extends ActivityTask {
        Activity activity;
        CommonJsonResponse response;
        int userId;
        /**
         * Equals isFollowed at click time, after the toggle.
         */
        boolean shouldFollow;

        public FollowTask(Object key, Activity activity, int userId, boolean shouldFollow) {
            super(key, activity);
            this.activity = activity;
            this.userId = userId;
            this.shouldFollow = shouldFollow;
        }

        @Override
        public void doWork() {
            try {
                // The repository receives the inverse of shouldFollow. Following someone sets
                // isFollowed and shouldFollow to true, and false is sent.
                response = repository.follow(app.session.deviceId, userId, !shouldFollow, userProfile.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A failure from no network or no response, a result other than 1, or an exception here
         * undoes the toggle made on click. The button is redrawn in every case so it matches
         * isFollowed.
         */
        @Override
        public void onFinished(Exception e) {
            try {
                if (!NetworkUtils.isNetworkAvailable(activity) || response == null) {
                    isFollowed = !isFollowed;
                    showToast(getString(R.string.no_internet_access));
                } else if (response != null && response.getResult() != 1) {
                    isFollowed = !isFollowed;
                    showError(true, response.getMessage(), response.getResult());
                    // After the error for this specific result code is shown, the auth token is
                    // also requested again.
                    if (response.getResult() == -1701) {
                        requestAuthToken("com.vellaza.android.auth", "Full access");
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                isFollowed = !isFollowed;
            }
            updateFollowButton();
        }
    }

    /**
     * Two-choice dialog for the cover photo. The negative button opens the gallery and the
     * positive button opens the camera; the third button is hidden. Its click handler calls
     * ProfileActivity's startActivityForResult, so the results come back to onActivityResult.
     */
    class PhotoSourceDialog extends Dialog implements View.OnClickListener {
        Activity activity;
        Button cameraButton;
        Button galleryButton;
        TextView messageView;
        TextView titleView;
        Button thirdButton;

        public PhotoSourceDialog(Context context) {
            super(context);
            // The cast requires an Activity as the context; showPhotoDialog passes the outer
            // activity.
            this.activity = (Activity) context;
            // Android requires Window.FEATURE_NO_TITLE to be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.user_profile_dialog);

            this.titleView = (TextView) findViewById(R.id.title);
            this.messageView = (TextView) findViewById(R.id.message);
            this.galleryButton = (Button) findViewById(R.id.negative_button);
            this.cameraButton = (Button) findViewById(R.id.positive_button);
            this.thirdButton = (Button) findViewById(R.id.third_button);

            this.galleryButton.setText(ProfileActivity.this.getString(R.string.dlg_choose_photo));
            this.cameraButton.setText(ProfileActivity.this.getString(R.string.dlg_take_photo));
            this.thirdButton.setVisibility(View.GONE);

            this.galleryButton.setOnClickListener(this);
            this.cameraButton.setOnClickListener(this);
            this.thirdButton.setOnClickListener(this);

            this.titleView.setText(ProfileActivity.this.getString(R.string.dlg_set_cover));
            this.messageView.setText("");
        }

        // Dismiss when touched outside the dialog
        public boolean dispatchTouchEvent(MotionEvent motionEvent) {
            Rect dialogBounds = new Rect();
            getWindow().getDecorView().getHitRect(dialogBounds);
            if (!dialogBounds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                dismiss();
            }
            // The event is still dispatched after a dismiss, so the touch is delivered normally.
            return super.dispatchTouchEvent(motionEvent);
        }

        public void onClick(View view) {
            Button button = (Button) view;
            // Restyles the pressed button before the dialog closes.
            button.setTextColor(Color.DKGRAY);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

            if (view == galleryButton) {
                Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
                // Dialog has no startActivityForResult, so this call and getPackageManager below
                // resolve to ProfileActivity, and the pick returns there as request 2.
                startActivityForResult(intent, 2);
            } else if (view == cameraButton) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture intent is sent only if some app can handle it. If none can, or the
                // file cannot be created, nothing is launched and the dialog still closes.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException e) {
                    }
                    if (photoFile != null) {
                        // The camera gets a content Uri from FileProvider for the file; the
                        // authority must match a provider declared in the manifest. The result
                        // returns as request 1.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ProfileActivity.this, "com.vellaza.android.provider", photoFile));
                        startActivityForResult(intent, 1);
                    }
                }
            }
            // Runs after every click, whichever button was pressed.
            dismiss();
        }
    }

    /**
     * Binds the shared notifications list to notification_item rows. The row layout and the click
     * target depend on each item's type.
     */
    public class NotificationAdapter extends BaseAdapter {
        private Context context;
        private ArrayList items;

        /**
         * Caches the four child views in the row's tag, so a recycled row skips the findViewById
         * calls.
         */
        class ViewHolder {
            ImageView avatarView;
            ImageView coverView;
            TextView textView;
            TextView timeView;
        }

        public NotificationAdapter(ArrayList items, Context context) {
            this.items = items;
            this.context = context;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id; ids are not stable across refreshes.
            return position;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            final UserActivityData item = (UserActivityData) this.items.get(position);
            // A row is inflated only when the ListView has no recycled view to offer; otherwise
            // the cached holder is reused.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(this.context).inflate(R.layout.notification_item, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.text);
                viewHolder.avatarView = (ImageView) view.findViewById(R.id.avatar);
                viewHolder.timeView = (TextView) view.findViewById(R.id.time);
                viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.textView.setText(item.getText());
            viewHolder.timeView.setText(CommonUtils.formatRelativeTime(this.context, item.getNotifyDate()));

            // Category, ebook and link items show the stretched cover and hide the avatar with
            // INVISIBLE, which keeps its space. A category opens the store grid, an ebook opens
            // the book detail, and a link tap does nothing.
            if (item.getNotifyType().equalsIgnoreCase("category")) {
                viewHolder.avatarView.setVisibility(View.INVISIBLE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                CommonUtils.loadImageStretched(this.context, viewHolder.coverView, item.getNotifyImageUrl());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(NotificationAdapter.this.context, StoreGridViewActivity.class);
                        intent.putExtra("category-id", item.getNotifyObjectId());
                        startActivity(intent);
                    }
                });
            } else if (item.getNotifyType().equalsIgnoreCase("ebook")) {
                viewHolder.avatarView.setVisibility(View.INVISIBLE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                CommonUtils.loadImageStretched(this.context, viewHolder.coverView, item.getNotifyImageUrl());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(NotificationAdapter.this.context, BookDetailActivity.class);
                        intent.putExtra("book-id", item.getNotifyObjectId());
                        startActivity(intent);
                    }
                });
            } else if (item.getNotifyType().equalsIgnoreCase("link")) {
                viewHolder.avatarView.setVisibility(View.INVISIBLE);
                viewHolder.coverView.setVisibility(View.VISIBLE);
                CommonUtils.loadImageStretched(this.context, viewHolder.coverView, item.getNotifyImageUrl());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
            } else if (item.getNotifyType().equalsIgnoreCase("user")) {
                // A user item shows the avatar, removes the cover with GONE and opens
                // ProfileActivity with a user-id extra, so the new screen starts in the other-user
                // mode.
                viewHolder.avatarView.setVisibility(View.VISIBLE);
                viewHolder.coverView.setVisibility(View.GONE);
                CommonUtils.loadImage(this.context, viewHolder.avatarView, item.getNotifyImageUrl());
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(NotificationAdapter.this.context, ProfileActivity.class);
                        intent.putExtra("user-id", item.getNotifyObjectId());
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }
}
