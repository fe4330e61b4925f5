/*
 * Shows the book categories for one category id and opens StoreActivity for the tapped one.
 * onCreateView builds a list view backed by a CategoryAdapter over mCategoriesList. onViewCreated
 * reads the id from the arguments and queues GetCategoriesLoader on the shared request queue. The
 * loader fetches the categories in doWork; onFinished then appends them to the list, refreshes the
 * adapter and, when the id is 0, also replaces the application's main category list.
 */
package vn.obvato.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.syrevan.epubtest.BaseActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreActivity;
import com.syrevan.epubtest.model.VBBookCategory;
import com.vellaza.android.R;

import java.util.ArrayList;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.NetworkUtils;
import ui.adapter.CategoryAdapter;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.utils.Constants;

public class CategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private SkyApplication mApp;
    private int mCategoryId;

    private CategoryAdapter adapter;

    private ArrayList<VBBookCategory> mCategoriesList;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the adapter, which wraps mCategoriesList. The id, child flag and name
        // are passed to StoreActivity under the category keys.
        VBBookCategory cat = (VBBookCategory) adapter.getItem(position);
        if (cat != null) {
            Intent i = new Intent(getActivity(),  StoreActivity.class);
            i.putExtra("category-id",cat.getId());
            i.putExtra("category-has-child", cat.getHasChild());
            i.putExtra("category-name", cat.getName());
            startActivity(i);
        }
    }

    @Override
    public void onDoubleTap() {

    }

    /**
     * Declared as an inner class, so it reads the fragment's mApp, mCategoryId, mCategoriesList
     * and adapter directly.
     */
    class GetCategoriesLoader  extends ActivityTask {

        private ArrayList<VBBookCategory> bookCatList;
        Context mCtx;

        public GetCategoriesLoader(Object key, Activity activity) {
            super(key, activity);
            mCtx = activity;
        }

        @Override
        public void doWork() {
            // Failures are only printed, which leaves bookCatList null, so onFinished just
            // refreshes the list unchanged.
            try {
                bookCatList = ApiClient.getInstance(mCtx, CommonUtils.getBaseUrl(mCtx))
                        .getStoreCategories(mApp.session.deviceId, mCategoryId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception ex) {
            try {
                if (bookCatList != null) {
                    // Results are appended to whatever entries the list already holds.
                    mCategoriesList.addAll(bookCatList);

                    // For id 0, which is the default when no id is passed, the application's
                    // mMainCategoryList is cleared and refilled with the same results.
                    if (mCategoryId == 0) {
                        mApp.mMainCategoryList.clear();
                        mApp.mMainCategoryList.addAll(bookCatList);
                    }
                }

                adapter.notifyDataSetChanged();

                // After the refresh, a toast appears when there is no network, which requires mCtx
                // to be a BaseActivity for the cast.
                if (!NetworkUtils.isNetworkAvailable(mCtx)) {
                    ((BaseActivity) mCtx).showToast(getString(R.string.not_connect));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (Constants.ENABLE_LOGGING) {
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = new LinearLayout(getActivity());
        ListView lv = new ListView(getActivity());

        // Each time the view is created, a new empty list and adapter are built, so no entries
        // carry over from an earlier view.
        mCategoriesList = new ArrayList<VBBookCategory>();
        adapter = new CategoryAdapter(mCategoriesList,getActivity());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        ll.addView(lv);
        return ll;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mApp = (SkyApplication) getActivity().getApplication();

        if (getArguments() != null) {
            // Without arguments or the key, the id stays 0. The loader reads mApp and mCategoryId,
            // so it is queued only after they are set.
            mCategoryId = getArguments().getInt("category-id", 0);
        }
        getRequestQueue().execute(new GetCategoriesLoader("getStoreCategories", getActivity()));
    }
}
