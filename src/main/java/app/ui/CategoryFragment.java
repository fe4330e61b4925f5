/*
 * Shows the store subcategories of one parent category in a list and opens StoreActivity for the
 * one tapped. onCreateView builds the list, its adapter and the categories list they share.
 * onViewCreated then reads the parent id from the arguments and queues CategoriesTask, whose
 * doWork fetches the children and whose onFinished appends them and refreshes the adapter. The
 * task depends on that order: categories and adapter must exist before it finishes.
 */
package app.ui;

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

import com.syrevan.epubtest.BaseActivity;
import com.syrevan.epubtest.R;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreActivity;
import com.syrevan.epubtest.model.VBBookCategory;

import java.util.ArrayList;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.NetworkUtils;
import ui.adapter.CategoryAdapter;
import vn.obvato.android.utils.CommonUtils;

public class CategoryFragment extends AppFragment implements AdapterView.OnItemClickListener {

    private int categoryId;
    private ArrayList categories;
    private CategoryAdapter adapter;
    private SkyApplication app;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        app = (SkyApplication) getActivity().getApplication();

        if (getArguments() != null) {
            // A missing "category-id" key gives 0, and with no arguments at all categoryId keeps
            // its field default of 0.
            categoryId = getArguments().getInt("category-id", 0);
        }

        CategoriesTask categoriesTask = new CategoriesTask("getStoreCategories", getActivity());
        getTaskQueue().execute(categoriesTask);
    }

    /**
     * Loads the child categories of categoryId into the list. A failed fetch leaves result null
     * and the list as it was.
     */
    class CategoriesTask extends ActivityTask {
        private ArrayList result;
        Context context;

        public CategoriesTask(Object id, Activity activity) {
            super(id, activity);
            context = activity;
        }

        @Override
        public void doWork() {
            // categoryId and app are read when the work runs; both are set in onViewCreated before
            // the task is queued.
            result = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).getStoreCategories(app.session.deviceId, categoryId);
        }

        @Override
        public void onFinished(Exception e) {
            if (result != null) {
                // Results are appended rather than replacing the list, so each finished run adds
                // to whatever is already shown.
                categories.addAll(result);
            }
            adapter.notifyDataSetChanged();

            // The no-connection toast depends only on the current network state, not on whether
            // the fetch worked, and it needs the context to be a BaseActivity.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                ((BaseActivity) context).showToast(getString(R.string.msg_no_internet_connection));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        VBBookCategory category = (VBBookCategory) adapter.getItem(position);

        if (category != null) {
            // The category's id, whether it has children and its name go to StoreActivity as
            // extras, under the same "category-id" key this fragment reads from its own arguments.
            Intent intent = new Intent(getActivity(), StoreActivity.class);
            intent.putExtra("category-id", category.getId());
            intent.putExtra("category-has-child", category.getHasChild());
            intent.putExtra("category-name", category.getName());
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(getActivity());
        ListView listView = new ListView(getActivity());

        // This list is handed to the adapter by reference, so the task's addAll followed by
        // notifyDataSetChanged is what updates the list on screen.
        categories = new ArrayList();

        adapter = new CategoryAdapter(categories, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        rootView.addView(listView);

        return rootView;
    }

}
