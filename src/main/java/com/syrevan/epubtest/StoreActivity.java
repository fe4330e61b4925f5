/*
 * Builds a store screen from a ViewPager with two tabs. Page 0 is a category list. Page 1 is
 * either a book grid for one category, when the activity was started with extras, or the store
 * home. onCreate reads the extras into the fields that the pager adapter reads later. If the
 * session has no device id, onCreate requests an auth token and builds the pager in onDone.
 * Otherwise it builds the pager at once and queues UserProfileTask. Each resume queues
 * TimestampTask to update the server clock offset, and the screen finishes if the app-wide exit
 * flag is set.
 */
package com.syrevan.epubtest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ActivityTask;
import app.api.NetworkUtils;
import app.reader.ActionCallback;
import app.reader.Callback;
import app.ui.CategoryFragment;
import app.ui.StoreHomeFragment;
import vn.obvato.android.fragments.StoreGridViewFragment;

import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserProfile;

import java.util.concurrent.atomic.AtomicInteger;

public class StoreActivity extends BaseActivity implements Callback
{
    /**
     * This count is shared by every instance. Each onCreate with extras raises it and an onCreate
     * without extras resets it to 0. While it is above zero, back closes this screen instead of
     * requesting an exit.
     */
    private static int backPressCount;

    /**
     * Tab titles are indexed by page position. pageCount is set to this array's length, 2, in
     * every onCreate branch, so getPageTitle can index the array directly.
     */
    private static final int[] tabTitleIds = {R.string.book_category, R.string.book_shelves};

    Context appContext;

    String partnerId = "YOUR_PARTNER_ID";

    /**
     * This field is a boxed Boolean. Both onCreate branches set it before the adapter exists, so
     * getPageWidth never unboxes a null.
     */
    private Boolean hasChild;
    private int categoryId;
    private boolean hasExtras;
    private SkyApplication app;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * This is the page that setupPager scrolls to after its delay. onCreate sets it to 1 in every
     * branch.
     */
    private int currentPage = 0;
    private int pageCount;
    AtomicInteger requestCounter = new AtomicInteger();

    private boolean isDeviceSupported()
    {
        return true;
    }

    private void setupPager()
    {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0); // 0px
        // A limit of 4 is more than the two pages, so both fragments stay alive once they have
        // been created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0, true);
        // The Handler uses the calling thread's looper. One second later it animates from page 0
        // to currentPage, which with onCreate's value means a scroll to page 1.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                viewPager.setCurrentItem(currentPage, true);
            }
        }, 1000);
    }

    @Override
    public void onDone()
    {
        // Registered through setCallbackListener(this) in onCreate. This is where the pager gets built
        // when onCreate had to request a token, and the signed-in user's info is fetched.
        setupPager();
        getTaskQueue().execute(new UserProfileTask("get-sub-date", this));
    }

    @Override
    public void onBackPressed()
    {
        // This instance was opened with extras on top of another store screen, so it only closes
        // itself and lowers the count.
        if(backPressCount > 0)
        {
            --backPressCount;
            super.onBackPressed();
        } else
        {
            // At count 0 this is the root store screen, so back asks the app to exit instead of
            // just closing.
            requestExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The layout must be inflated before the findViewById call that looks up the pager.
        inflateContent(R.layout.fragment_tabs);

        appContext = getApplicationContext();

        app = (SkyApplication) getApplication();
        if(extras != null)
        {
            categoryId = extras.getInt("category-id", 0);
            hasChild = extras.getBoolean("category-has-child", false);
            hasExtras = true;
            // Both branches give the same values: two pages, starting on page 1.
            if(hasChild)
            {
                pageCount = tabTitleIds.length;
                currentPage = 1;
            } else
            {
                pageCount = tabTitleIds.length;
                currentPage = 1;
            }
            ++backPressCount;
        } else
        {
            // This is the root launch. There is no category (id 0), and hasChild is true, so
            // getPageWidth applies the resource width to page 0.
            categoryId = 0;
            hasChild = true;
            hasExtras = false;
            pageCount = tabTitleIds.length;
            currentPage = 1;
            backPressCount = 0;
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is created only after pageCount, hasExtras, hasChild and categoryId are set,
        // because its methods read them when called.
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), this);
        setCallbackListener(this);
        String accountId = ((SkyApplication) getApplication()).session.deviceId;
        // A null or empty device id means the session has no account yet. The pager then stays
        // without an adapter until onDone runs.
        if(accountId == null || accountId.isEmpty())
        {
            requestAuthToken("com.vellaza.android.auth", "Full access");
        } else
        {
            setupPager();
            UserProfileTask userProfileTask = new UserProfileTask("get-sub-date", this);
            getTaskQueue().execute(userProfileTask);
        }
        // The menu action hides the progress indicator in both cases. It re-attaches the adapter
        // only when the network is available.
        setMenuListener(new ActionCallback()
        {
            @Override
            public void onAction()
            {
                if(NetworkUtils.isNetworkAvailable(StoreActivity.this))
                {
                    hideProgress();
                    viewPager.setAdapter(pagerAdapter);
                } else
                {
                    hideProgress();
                }
            }
        });
        // Write access to storage is requested on each creation while it is not granted. 0x45 is
        // the request code that the permission result comes back with.
        if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x45);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        overridePendingTransition(0, 0);
        if(!Build.MANUFACTURER.equalsIgnoreCase("amazon"))
        {
            isDeviceSupported();
        }

        // The timestamp is fetched again on every resume, so serverTimeOffset is refreshed each
        // time the screen returns.
        TimestampTask timestampTask = new TimestampTask("get-timestamp", this);
        getTaskQueue().execute(timestampTask);
        // The timestamp task is queued before this check, so it is still queued when the exit flag
        // makes this screen finish.
        if(SkyApplication.exitRequested)
        {
            finish();
        }
    }

    /**
     * Results are applied in onFinished. doWork catches its own exceptions, so a failed fetch leaves
     * profile null and nothing is stored.
     */
    class UserProfileTask extends ActivityTask
    {
        /**
         * The profile stays null unless the repository call in doWork succeeds.
         */
        UserProfile profile;
        Activity activity;

        public UserProfileTask(Object taskName, Activity activity)
        {
            super(taskName, activity);
            this.activity = activity;
        }

        @Override
        public void doWork()
        {
            try
            {
                profile = repository.getUserProfile(app.session.deviceId);
            } catch(Exception error)
            {
                error.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e)
        {
            try
            {
                // Results are stored only while the network is available. When offline, a toast is
                // shown and any profile fetched is ignored.
                if(NetworkUtils.isNetworkAvailable(activity))
                {
                    if(profile != null)
                    {
                        app.settings.setExpiredDate(profile.getExpiredDate());
                        int unreadAlerts = profile.getUnreadAlerts();
                        // A zero count leaves the static value as it was. A profile with 0 unread
                        // alerts therefore does not clear an earlier nonzero count.
                        if(unreadAlerts != 0)
                        {
                            SkyApplication.unreadAlerts = unreadAlerts;
                        }
                        int unreadActivities = profile.getUnreadActivities();
                        if(unreadActivities != 0)
                        {
                            SkyApplication.unreadActivities = unreadActivities;
                        }
                    }
                } else
                {
                    showToast(getString(R.string.network_error));
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }
        }
    }

    /**
     * As an inner class, the adapter reads the activity's fields each time it is called, so it
     * always sees the values onCreate set.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter
    {

        private Context context;

        public CategoryPagerAdapter(FragmentManager fm, Context context)
        {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Every branch returns the same title, looked up by position. This is valid only for
            // positions 0 and 1.
            if(hasExtras)
            {
                if(hasChild)
                {
                    return context.getString(tabTitleIds[position]);
                } else
                {
                    return context.getString(tabTitleIds[position]);
                }
            } else
            {
                return context.getString(tabTitleIds[position]);
            }
        }

        @Override
        public float getPageWidth(int position)
        {
            // Page 0 takes its width fraction from a dimension resource read as a float, and only
            // when hasChild is true. A fraction below 1 lets page 1 show beside it. All other
            // pages use the full width.
            if(hasChild)
            {
                if(position == 0)
                {
                    TypedValue outValue = new TypedValue();
                    getResources().getValue(R.dimen.nav_drawer_elevation, outValue, true);
                    return outValue.getFloat();
                } else
                {
                    return 1.0f;
                }
            }
            return 1.0f;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            // Positions above 1 fall through to null. getCount returns 2, which keeps them from
            // being requested.
            switch(position)
            {
                case 0:
                    // The category list receives categoryId, which is 0 when the activity was
                    // started without extras.
                    fragment = new CategoryFragment();
                    Bundle argsCategoryTab = new Bundle();
                    argsCategoryTab.putInt("category-id", categoryId);
                    fragment.setArguments(argsCategoryTab);
                    return fragment;
                case 1:
                    // With extras, page 1 shows the books of the one opened category.
                    if(hasExtras)
                    {
                        fragment = new StoreGridViewFragment();
                        Bundle argsHomeTab = new Bundle();
                        // The grid takes an array of category ids. Here it holds just the one
                        // category that was opened.
                        int[] categoryIds = new int[] {categoryId};
                        argsHomeTab.putIntArray("category-ids", categoryIds);
                        fragment.setArguments(argsHomeTab);
                        return fragment;
                    } else
                    {
                        return new StoreHomeFragment();
                    }
            }
            return null;
        }
    }

    class TimestampTask extends ActivityTask
    {
        CommonJsonResponse response;
        Activity activity;

        public TimestampTask(Object taskName, Activity activity)
        {
            super(taskName, activity);
            this.activity = activity;
        }

        @Override
        public void doWork()
        {
            try
            {
                // The app's own versionName is sent with the device id in the timestamp request.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                response = repository.getTimestamp(app.session.deviceId, packageInfo.versionName);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e)
        {
            try
            {
                if(NetworkUtils.isNetworkAvailable(activity))
                {
                    if(response != null)
                    {
                        // Only a result code of 1 updates the offset. For example, a server
                        // timestamp of 1000 with a device clock of 995000 ms gives 1000 - 995 = 5
                        // seconds.
                        if(response.getResult() == 1)
                        {
                            // offset of the server clock from the device clock, in seconds
                            SkyApplication.serverTimeOffset = response.getTimestamp() - System.currentTimeMillis() / 1000;
                        }
                    }
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }
        }
    }
}
