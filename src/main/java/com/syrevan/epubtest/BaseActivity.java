/*
 * Sets up the shared screen frame for the app's activities: onCreate puts a shared layout in front
 * of a slide-out side menu, wires a top tab bar and a four-row menu list, initialises the image
 * loader and API client, and starts sign-in through AccountManager when no user id or device id is
 * stored. Tab and menu clicks launch other screens and write the chosen tab into the static
 * SkyApplication.currentSection, which updateMenuState reads in setupViews and on every onResume
 * to highlight one tab. Subclasses fill the content area with inflateContent or replaceContent,
 * learn that sign-in has finished through setCallbackListener, and react to the header menu button
 * through setMenuListener. Helper methods show toasts, a shared alert dialog, a progress spinner
 * and an exit confirmation.
 */
package com.syrevan.epubtest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import ui.adapter.TypedListAdapter;
import app.api.ApiClient;
import app.api.ApiService;
import app.api.TaskQueue;
import app.api.TaskQueueProvider;
import icon.IconDrawable;
import app.reader.ActionCallback;
import app.reader.Callback;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;

public class BaseActivity extends FragmentActivity implements View.OnClickListener,
        View.OnTouchListener, TypedListAdapter.ActiveViewListener {

    /**
     * Tab containers, labels and icons, all looked up in setupViews; updateMenuState recolours the
     * labels and swaps the icons.
     */
    private View storeTab, profileTab, homeTab, newsFeedTab, categoryTab;
    private TextView storeLabel, profileLabel,  homeLabel, newsFeedLabel, categoryLabel;
    private ImageView storeIcon, profileIcon,  homeIcon, newsFeedIcon, categoryIcon;
    /**
     * tapSound is created lazily and set back to null in onDestroy, so playTapSound can build a
     * new player later.
     */
    private MediaPlayer introSound, tapSound;
    /**
     * Static, so every activity shares the loader and the options that the most recent onCreate
     * set.
     */
    public static ImageLoader imageLoader;
    public static DisplayImageOptions displayOptions;
    protected Callback callbackListener;
    private LinearLayout contentContainer;
    protected ListView menuList;
    protected MenuDrawer menuDrawer;
    protected TypedListAdapter menuAdapter;
    private ImageView menuButton;
    protected View headerView;
    protected ProgressBar progressBar;
    protected ApiService repository;
    private EditText searchInput;
    /**
     * Index of the highlighted side-menu row; it starts at 1 and is kept across recreation through
     * onSaveInstanceState.
     */
    private int activePosition = 1;
    /**
     * Both dialogs are built once in onCreate and reused; showError changes only alertDialog's
     * message and positive button.
     */
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * Grab App name from manifest
     */
    private String getAppName() {
        // labelRes is 0 when the manifest label is a plain string rather than a resource, and
        // getString(0) then throws Resources.NotFoundException.
        int stringId = getApplicationInfo().labelRes;
        return getString(stringId);
    }

    @Override
    public void onClick(View view) {
    }

    private void setupViews() {
        // These ids belong to the layout set in onCreate, so this method must run after
        // menuDrawer.setContentView.
        headerView = findViewById(R.id.primary_nav_header);
        storeLabel = (TextView) findViewById(R.id.label_top_store);
        homeLabel = (TextView) findViewById(R.id.label_top_home);
        newsFeedLabel = (TextView) findViewById(R.id.label_top_newsfeed);
        profileLabel = (TextView) findViewById(R.id.label_top_profile);
        categoryLabel = (TextView) findViewById(R.id.label_top_category);
        categoryIcon = (ImageView) findViewById(R.id.icon_top_category);
        homeIcon = (ImageView) findViewById(R.id.icon_top_home);
        profileIcon = (ImageView) findViewById(R.id.icon_top_profile);
        storeIcon = (ImageView) findViewById(R.id.icon_top_cart);
        newsFeedIcon = (ImageView) findViewById(R.id.icon_top_news);
        newsFeedTab = findViewById(R.id.section_menu_newsfeed);
        homeTab = findViewById(R.id.section_menu_home);
        profileTab = findViewById(R.id.section_menu_profile);
        storeTab = findViewById(R.id.section_menu_cart);
        categoryTab = findViewById(R.id.section_menu_category);

        // Highlights the tab for whatever section is already stored, before any click happens.
        updateMenuState();
        introSound = MediaPlayer.create(BaseActivity.this, R.raw.flash);
        // The player is reused across calls and is only rebuilt after onDestroy has nulled it.
        if (tapSound == null) {
            tapSound = MediaPlayer.create(BaseActivity.this, R.raw.tap);
        }
        storeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        categoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section is stored before the launch, so the target screen's onResume
                // highlights the category tab.
                SkyApplication.currentSection = 1;
                Intent intent = new Intent(getApplicationContext(), StoreCategoryActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the target forward instead of
                // stacking a new one, and NO_ANIMATION suppresses the transition, so tab switches
                // look like in-place swaps.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing no book sets section 2 and tells HomeActivity not to return to a book
                // detail.
                openHomeWithBook(null);
            }
        });
        newsFeedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyApplication.currentSection = 3;
                // Resets the shared feed position to 0 on every press of this tab.
                SkyApplication.newsFeedPosition = 0;
                Intent intent = new Intent(getApplicationContext(), NewsFeedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        profileTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkyApplication.currentSection = 4;
                SkyApplication.profilePosition = 0;
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    private void updateMenuState() {
        // All five tabs are first reset to gray text and plain icons, so only one stays
        // highlighted. Sections 0 to 4 map to store, category, home, news feed and profile; any
        // other value leaves every tab plain.
        int highlightedColor = getResources().getColor(R.color.red);
        int normalColor = getResources().getColor(android.R.color.darker_gray);
        profileLabel.setTextColor(normalColor);
        storeLabel.setTextColor(normalColor);
        homeLabel.setTextColor(normalColor);
        newsFeedLabel.setTextColor(normalColor);
        categoryLabel.setTextColor(normalColor);
        profileIcon.setImageResource(R.drawable.ico_top_bar_profile);
        categoryIcon.setImageResource(R.drawable.ico_top_bar_category);
        homeIcon.setImageResource(R.drawable.ico_top_bar_home);
        newsFeedIcon.setImageResource(R.drawable.ico_top_bar_news);
        storeIcon.setImageResource(R.drawable.ico_top_bar_store);

        switch (SkyApplication.currentSection) {
            case 0:
                storeLabel.setTextColor(highlightedColor);
                storeIcon.setImageResource(R.drawable.ico_top_bar_store_hover);
                break;
            case 1:
                categoryLabel.setTextColor(highlightedColor);
                categoryIcon.setImageResource(R.drawable.ico_top_bar_category_hover);
                break;
            case 2:
                homeLabel.setTextColor(highlightedColor);
                homeIcon.setImageResource(R.drawable.ico_top_bar_home_hover);
                break;
            case 3:
                newsFeedLabel.setTextColor(highlightedColor);
                newsFeedIcon.setImageResource(R.drawable.ico_top_bar_news_hover);
                break;
            case 4:
                profileLabel.setTextColor(highlightedColor);
                profileIcon.setImageResource(R.drawable.ico_top_bar_profile_hover);
                break;
            default:
                break;
        }
    }

    public void requestExit() {
        showExitDialog();
    }

    public TaskQueue getTaskQueue() {
        // The cast requires the Application class to implement TaskQueueProvider; if it does not,
        // a ClassCastException is thrown.
        return ((TaskQueueProvider) getApplication()).getTaskQueue();
    }

    /**
     * Assigned in onCreate before any auth call, and every account helper below depends on it.
     */
    protected AccountManager accountManager;

    /**
     * Grab auth token, invokes callback when done w/ callback listener, else exits activity
     */
    protected void requestAuthToken(final String accountType, String tokenType) {
        // Passing this activity lets AccountManager show its own add-account or login screen when
        // needed; with a null handler the callback runs on the main thread.
        accountManager.getAuthTokenByFeatures(accountType, tokenType, null, this,
                null, null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult rethrows whatever made the request fail, so reaching the
                            // next line means a token was obtained.
                            future.getResult();
                            if (callbackListener != null) callbackListener.onDone();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A user cancelling the login is treated like success for the
                            // listener, so the screen continues signed out; any other failure,
                            // such as an authenticator or I/O error, finishes this activity.
                            if (e instanceof OperationCanceledException) {
                                if (callbackListener != null) callbackListener.onDone();
                            } else {
                                finish();
                            }
                        }
                    }
                }, null);
    }

    /**
     * Wrap opening HomeActivity with some flags
     */
    protected void openHome(boolean backFlag) {
        // CLEAR_TOP on its own finishes and recreates an existing HomeActivity in the task,
        // dropping every screen above it. The else branch adds SINGLE_TOP, which keeps that
        // instance and hands it the intent through onNewIntent. Neither path changes
        // currentSection.
        if (backFlag) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    public void showProgress() {
        // The spinner takes the menu button's place, so the button cannot be touched again until
        // hideProgress runs.
        progressBar.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
    }

    protected void logoutAccount(final Account accountToRemove, String tokenType) {
        // The request starts here, but its result is read on a new thread because
        // AccountManagerFuture.getResult blocks and must not run on the main thread.
        final AccountManagerFuture<Bundle> future = accountManager.getAuthToken(accountToRemove, tokenType, null, BaseActivity.this, null, null);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle result = future.getResult();
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is invalidated before the account is removed, so the cached token
                    // cannot be handed out again.
                    accountManager.invalidateAuthToken(accountToRemove.type, token);

                    SkyApplication skyApplication = (SkyApplication) getApplication();
                    // The device id is cleared only when fetching the token succeeded; any
                    // exception in this chain is printed and the remaining steps, including
                    // account removal, are skipped.
                    skyApplication.session.deviceId = "";
                    // Removal runs with no callback or handler, and its outcome is not checked.
                    accountManager.removeAccount(accountToRemove, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Open HomeActivity with active position item is book detail
     */
    protected void openHomeWithBook(Integer bookid) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // A non-null id, for example 42, sends RETURN_TO_BOOK_DETAIL true and download-open-bookid
        // 42 and leaves currentSection unchanged; null selects section 2 and sends false.
        if (bookid != null) {
            intent.putExtra("RETURN_TO_BOOK_DETAIL", true);
            intent.putExtra("download-open-bookid", (int) bookid);
        } else {
            SkyApplication.currentSection = 2;
            intent.putExtra("RETURN_TO_BOOK_DETAIL", false);
        }
        startActivity(intent);
    }

    /**
     * Open StoreActivity with active menu item is Store
     */
    protected void openStore() {
        // Section 0 is the store tab for updateMenuState.
        SkyApplication.currentSection = 0;
        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    protected void playTapSound() {
        // Rebuilt here when onDestroy has released and nulled the player.
        if (tapSound == null) {
            tapSound = MediaPlayer.create(BaseActivity.this, R.raw.tap);
        }

        // The length and the interval are both 500 ms, so the timer only fires onFinish, half a
        // second after start, which cuts the sound off at that point if it is still playing.
        int duration = 500;
        CountDownTimer soundTimer = new CountDownTimer(duration, duration) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Pausing and rewinding, unlike stop(), leaves the player ready for the next start().
                if (tapSound != null && tapSound.isPlaying()) {
                    tapSound.pause();
                    tapSound.seekTo(0);
                }
            }
        };
        // The sound starts before the timer, so the 500 ms count covers its play.
        tapSound.start();
        soundTimer.start();
    }

    /**
     * Add callback listener, which is called when the auth token request completes
     */
    protected void setCallbackListener(Callback callback) {
        this.callbackListener = callback;
    }

    protected void replaceContent(View view) {
        // Both content helpers clear the container first, so it only ever holds the latest
        // content.
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    protected void inflateContent(int layout) {
        contentContainer.removeAllViews();
        // Inflating with the container as parent and attach set to true applies the layout root's
        // parameters against the container.
        LayoutInflater.from(this).inflate(layout, contentContainer, true);
    }

    protected ActionCallback menuListener;

    public void setMenuListener(ActionCallback callback) {
        // The callback runs on an ACTION_UP of the header menu button; see onTouch.
        this.menuListener = callback;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every adapter item must be a SlideMenuItem or this cast throws. Header rows return early
            // and never become the active row. Action types other than 0, 1, 2 and 4 do nothing
            // but still mark the row active.
            int menuActionType = ((SlideMenuItem) menuAdapter.getItem(position)).getCategoryCode();
            int menuViewType = menuAdapter.getItemViewType(position);
            // view type 0 is a header, 2 an item
            if (menuViewType == 0)
                return;
            else if (menuViewType == 2) {
                switch (menuActionType) {
                    case 0: // search, or sign-in when there is no session
                        // session is read as a static here; the sign-in path reports back through
                        // callbackListener once the token request ends.
                        if (SkyApplication.session == null)
                            requestAuthToken("com.vellaza.android.auth", "Full access");
                        else
                            startActivity(new Intent(getApplicationContext(), SearchActivity.class));
                        break;
                    case 2: // recommendation
                        openHome(false);
                        break;
                    case 1: // bookstore
                        Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
                        startActivity(intent);
                        break;
                    case 4: // logout
                        if (SkyApplication.session != null) {
                            // With dialog set to false, this shows the logging-out text as a long
                            // centered toast.
                            showError(false, getString(R.string.title_logging_out), null);
                            Account[] accountList = accountManager.getAccountsByType("com.vellaza.android.auth");
                            // Only the first stored account of the type is logged out; with none
                            // stored, the screen still goes home.
                            if (accountList.length != 0) {
                                logoutAccount(accountList[0], "Full access");
                            }
                            // Home opens right away, while the logoutAccount thread may still be
                            // working.
                            openHome(true);
                        }
                        break;
                }
            }
            // Reached for every non-header row, including action codes that do nothing.
            activePosition = position;
            menuAdapter.setActivePosition(position);
        }
    };

    public void showExitDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the layout root's params are ignored and the dialog decides
        // the size.
        View layout = inflater.inflate(R.layout.dialog_closing_confirm, null);

        Button buttonExitApp = (Button) layout.findViewById(R.id.btnExitApp);
        Button buttonStayApp = (Button) layout.findViewById(R.id.btnStayApp);
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        // Zero spacing removes the default padding around the custom view.
        alert.setView(layout, 0, 0, 0, 0);

        buttonExitApp.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // The 1000 ms interval is longer than the 300 ms total, so onTick never fires and
                // onFinish runs once, 300 ms after the dialog was dismissed.
                CountDownTimer exitTimer = new CountDownTimer(300, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // not in use
                    }

                    public void onFinish() {
                        // Launching the home-screen intent sends the whole app to the background;
                        // this activity itself is not finished.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };
                exitTimer.start();
            }
        });
        buttonStayApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        // The animation style is set before show so that it applies when the dialog opens.
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        alert.show();
    }

    public void showError(final boolean dialog, final String message, final Integer authCode) {
        // Null or empty messages are dropped on both the dialog path and the toast path.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (dialog) {
            // The shared dialog keeps its positive button between calls, so a call with a null
            // authCode changes only the message and leaves any button an earlier call set.
            alertDialog.setMessage(message);
            if (authCode != null) {
                // These six codes get a button that starts sign-in; any other non-null code gets a
                // button that opens a link built from a string resource.
                if (authCode == -1601 || authCode == -1701 || authCode == -1901 || authCode == -2205 || authCode == -2401 || authCode == -2501) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_content_buynow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestAuthToken("com.vellaza.android.auth", "Full access");
                        }
                    });
                } else {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The code's absolute value is appended to the resource text; for
                            // example, authCode -305 adds 305.
                            intent.setData(Uri.parse(getString(R.string.seller_info) + Math.abs(authCode)));
                            startActivity(intent);
                        }
                    });
                }
            }
            // Unlike the toast path, this is not posted to the UI thread, so callers must already
            // be on it.
            alertDialog.show();
        } else {
            // Posted through runOnUiThread so the toast can be requested from worker threads.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    public void showToast(final String message) {
        if (TextUtils.isEmpty(message))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
                // Shown at top center for a short time, unlike showError's long, centered toast.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                // Text toasts have no view of their own from Android 11 on; they keep the
                // system's text size there.
                ViewGroup group = (ViewGroup) toast.getView();
                if (group != null) {
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    // setTextSize(float) takes scaled pixels, so this is 18sp.
                    messageTextView.setTextSize(18);
                }
                toast.show();
            }
        });
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7000 has to match the request code used when the scan screen was started, and
        // SCAN_RESULT carries the scanned text.
        if (requestCode == 7000) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK, data is assumed to be non-null.
                String contents = data.getStringExtra("SCAN_RESULT");
                Log.d("SearchDialog", "contents: " + contents);
                // Handle successful scan; a screen without a search field ignores it.
                if (searchInput != null) {
                    searchInput.setText(contents);
                    // An Enter key-up is dispatched so any key listener on the field reacts as if
                    // the user had pressed Enter after typing the text.
                    searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Log.d("SearchDialog", "RESULT_CANCELED");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Cleared for each new screen; onResume finishes the activity whenever something has set
        // it to true.
        SkyApplication.exitRequested = false;
        // Set once per process, from the app's private files directory and its label.
        if (PathHolder.getSharedPath() == null) {
            PathHolder.setSharedPath(getFilesDir().getAbsolutePath(), getAppName());
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can cancel the dialog but a touch outside cannot; alertDialog is configured the
        // same way.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        // The Cancel button needs no work, because dialog buttons dismiss the dialog on their own.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        accountManager = AccountManager.get(this);
        if (savedInstanceState != null) {
            // Restores the highlighted menu row after recreation, using the key written in
            // onSaveInstanceState.
            activePosition = savedInstanceState.getInt("vn.obvato.android.menudrawer.activePosition");
        }
        // Every findViewById below and in setupViews targets this layout, so it must be set first.
        // The side menu lies behind it and is pulled in from the screen's left edge.
        menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
        menuDrawer.setContentView(R.layout.menu_container);

        getWindowManager().getDefaultDisplay();

        // Looked up after setContentView because these views live in menu_container.
        contentContainer = (LinearLayout) findViewById(R.id.contentContainer);
        menuButton = (ImageView) findViewById(R.id.button_primary_menu);
        progressBar = (ProgressBar) findViewById(R.id.primary_nav_progress);
        // The menu button gets a touch listener rather than a click listener; onTouch acts on
        // ACTION_UP.
        menuButton.setOnTouchListener(this);

        setupViews();

        List<Object> items = new ArrayList<Object>();
        // Each row is built with 2 and one of the action codes 0, 1, 2 or 4 that itemClickListener
        // switches on; code 3 has no row.
        items.add(new SlideMenuItem(
                getString(R.string.search),
                new IconDrawable.ImageFactoryBuilder(this, R.string.search_icon_resources).build(),
                2, 0));
        items.add(new SlideMenuItem(
                getString(R.string.title_menu_storename),
                new IconDrawable.ImageFactoryBuilder(this, R.string.storeicon_resources).build(),
                2, 1));
        items.add(new SlideMenuItem(
                getString(R.string.title_menu_recommendation),
                new IconDrawable.ImageFactoryBuilder(this, R.string.home_icon_resources).build(),
                2, 2));
        items.add(new SlideMenuItem(
                getString(R.string.title_menu_logout),
                new IconDrawable.ImageFactoryBuilder(this, R.string.logout_icon_resources).build(),
                2, 4));

        menuList = new ListView(this);
        menuAdapter = new TypedListAdapter(this, items);
        menuAdapter.setActiveViewListener(this);
        // The saved or default row (1 by default) is highlighted before the list is shown.
        menuAdapter.setActivePosition(activePosition);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(itemClickListener);
        menuDrawer.setMenuView(menuList);

        // Initialize UIL global resources
        BaseActivity.imageLoader = ImageLoader.getInstance();
        // ImageLoader.init does nothing once the loader is initialised, so the first activity's
        // configuration stays in effect. The display options are rebuilt each time: failed or
        // empty image URIs show no_image_land, with memory and disk caching.
        BaseActivity.imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        BaseActivity.displayOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.no_image_land).showImageForEmptyUri(R.drawable.no_image_land).cacheInMemory(true).cacheOnDisk(true).build();
        repository = ApiClient.getInstance(this, CommonUtils.getBaseUrl(getApplicationContext()));

        final SkyApplication skyApplication = (SkyApplication) getApplication();

        String userId = skyApplication.settings.userId;
        // With no user id or an empty device id, the first stored account of the type is logged
        // out and a fresh token is requested; the logout thread and the token request run at the
        // same time.
        if (userId == null || userId.isEmpty() || skyApplication.session.deviceId.isEmpty()) {
            Account[] accountList = accountManager.getAccountsByType("com.vellaza.android.auth");
            if (accountList.length != 0) {
                logoutAccount(accountList[0], "Full access");
            }
            requestAuthToken("com.vellaza.android.auth", "Full access");
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.facebook.samples.hellofacebook", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // Logs a Base64 SHA digest of each signing certificate of the named package; if
                // that package is not installed, only the exception message is logged.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("BaseActivity", "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BaseActivity", "NameNotFoundException keyHash: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("BaseActivity", "NoSuchAlgorithmException keyHash: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // introSound is released but not nulled, while tapSound is nulled so a later playTapSound
        // builds a new player.
        if (introSound != null) {
            introSound.release();
        }
        if (tapSound != null) {
            tapSound.release();
            tapSound = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplication());
        // Refreshes the tab highlight on every return, because activities brought forward by
        // REORDER_TO_FRONT are resumed rather than recreated.
        updateMenuState();
        // A set exit flag makes each BaseActivity finish itself when it resumes.
        if (SkyApplication.exitRequested) {
            finish();
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the highlighted row for onCreate to read back.
        outState.putInt("vn.obvato.android.menudrawer.activePosition", activePosition);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Touches on the two header buttons are consumed by returning true; any other view gets
        // false, so its normal handling runs.
        switch (id) {
            case R.id.button_primary_menu: {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (menuListener != null) {
                        // Progress is shown only when a menu listener exists; without one, the
                        // touch is consumed and nothing happens.
                        showProgress();
                        menuListener.onAction();
                        contentContainer.invalidate();
                    }
                }
                break;
            }
            case R.id.button_secondary_menu: {
                // touch is consumed without any action
                if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onActiveViewChanged(View view) {
	}

}
