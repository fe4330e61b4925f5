/*
 * Shows store categories in a ViewFlipper with two pages. Page 0 lists the top-level ("hot")
 * categories and has a footer row that flips to page 1. Page 1 is a flat list of all store
 * categories, each followed by its subcategories. onCreate wires the views and queues two
 * CategoryLoadTasks, one per list. Each task fetches in doWork, then in onFinished replaces the
 * matching list's contents and notifies that list's adapter. Tapping a category in either list
 * opens the grid screen for it. Pull-to-refresh reloads only the top-level list, and back returns
 * to page 0 or, from page 0, requests an exit.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.adapter.CategoryAdapter;
import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.NetworkUtils;
import app.config.AppConfig;

import com.syrevan.epubtest.model.VBBookCategory;

import java.util.ArrayList;
import java.util.Iterator;

import vn.obvato.android.utils.CommonUtils;

public class StoreCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The adapters hold these same list objects. The tasks clear and refill them in place, so
     * notifyDataSetChanged is enough to show new data.
     */
    private ArrayList categories;
    private ArrayList subCategories;

    private ListView categoryList;
    private ListView subCategoryList;
    /**
     * This footer row is added under the top-level list, and tapping it flips to the subcategory
     * page.
     */
    private View footerView;
    private SkyApplication app;
    private SubCategoryAdapter subCategoryAdapter;
    private ViewFlipper viewFlipper;
    private CategoryAdapter categoryListAdapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onRefresh()
    {
        playTapSound();
        // A refresh reloads only the top-level list. The subcategory list keeps its earlier
        // contents.
        CategoryLoadTask categoryLoadTask = new CategoryLoadTask("getStoreCategories", this, true);
        getTaskQueue().execute(categoryLoadTask);
    }

    @Override
    public void onBackPressed()
    {
        // From the subcategory page, back returns to the first page instead of leaving.
        if(viewFlipper.getDisplayedChild() == 0)
        {
            requestExit();
        } else
        {
            viewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (SkyApplication) getApplication();

        inflateContent(R.layout.category_store);
        viewFlipper = (ViewFlipper) findViewById(R.id.mainView);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.colorAccent);

        categories = new ArrayList();
        subCategories = new ArrayList();
        categoryList = (ListView) findViewById(R.id.catList);
        subCategoryList = (ListView) findViewById(R.id.subCatList);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent and added before setAdapter, which older Android
        // versions require for ListView footers.
        footerView = layoutInflater.inflate(R.layout.category_footer, null, false);
        categoryList.addFooterView(footerView);
        categoryListAdapter = new CategoryAdapter(categories, this);
        subCategoryAdapter = new SubCategoryAdapter(subCategories, this);
        categoryList.setAdapter(categoryListAdapter);
        // Both lists share this listener. onItemClick reads items through the adapter of whichever
        // list was tapped.
        categoryList.setOnItemClickListener(this);
        subCategoryList.setAdapter(subCategoryAdapter);
        subCategoryList.setOnItemClickListener(this);
        this.footerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewFlipper.setDisplayedChild(1);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewFlipper.setDisplayedChild(0);
            }
        });

        View searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(StoreCategoryActivity.this, SearchActivity.class));
            }
        });
        // Each task dismisses the dialog in onFinished, so it closes when the first of the two
        // tasks finishes.
        progressDialog.show();
        CategoryLoadTask topLevelTask = new CategoryLoadTask("getStoreCategories", this, true);
        getTaskQueue().execute(topLevelTask);
        // This task has the same name as the one above and differs only in topLevel. It fills the
        // subcategory page.
        CategoryLoadTask subCategoryTask = new CategoryLoadTask("getStoreCategories", this, false);
        getTaskQueue().execute(subCategoryTask);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        if(position == parent.getAdapter().getCount())
        {
            return;
        }
        // A null item skips navigation, so no screen is opened for it.
        VBBookCategory category = (VBBookCategory) parent.getAdapter().getItem(position);
        if(category != null)
        {
            // The category's id, its child flag and its name travel to the grid screen as extras.
            Intent intent = new Intent(this, StoreGridViewActivity.class);
            intent.putExtra("category-id", category.getId());
            intent.putExtra("category-has-child", category.getHasChild());
            intent.putExtra("category-name", category.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    class CategoryLoadTask extends ActivityTask
    {
        private ArrayList result;
        boolean topLevel;
        Context context;

        public CategoryLoadTask(Object taskName, Activity activity, boolean topLevel)
        {
            super(taskName, activity);
            this.context = activity;
            this.topLevel = topLevel;
        }

        @Override
        public void doWork()
        {
            try
            {
                // The top-level task asks for the hot categories. The other task asks for all
                // store categories, passing 0 as the second argument.
                if(topLevel)
                    result = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).getHotCategories(app.session.deviceId);
                else
                    result = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).getStoreCategories(app.session.deviceId, 0);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception e)
        {
            // The refresh spinner and the dialog are stopped before results are applied, so they
            // stop even if applying the results throws.
            if(swipeRefresh.isRefreshing())
            {
                swipeRefresh.setRefreshing(false);
            }
            progressDialog.dismiss();
            try
            {
                // A failed fetch leaves result null. Both lists then keep what they showed before.
                if(result != null)
                {
                    if(topLevel)
                    {
                        categories.clear();
                        categories.addAll(result);
                        categoryListAdapter.notifyDataSetChanged();
                    } else
                    {
                        // The tree is flattened one level deep. For example, A with [A1, A2] and B
                        // with none become A, A1, A2, B.
                        subCategories.clear();
                        Iterator<VBBookCategory> iterator = result.iterator();
                        while(iterator.hasNext())
                        {
                            VBBookCategory category = iterator.next();
                            subCategories.add(category);
                            if(category.getSubCats() != null)
                            {
                                subCategories.addAll(category.getSubCats());
                            }
                        }
                        subCategoryAdapter.notifyDataSetChanged();
                    }
                }

                // The toast depends only on current connectivity, checked after the results are
                // applied, and not on whether this fetch succeeded.
                if(!NetworkUtils.isNetworkAvailable(context))
                {
                    showToast(getString(R.string.network_error));
                }
            } catch(Exception error)
            {
                error.printStackTrace();
                boolean debug = AppConfig.debug;
            }
        }
    }

    /**
     * This adapter shows the flattened category list. It reads the list it was given each time it
     * is asked, so changes to that list appear after a notify.
     */
    public class SubCategoryAdapter extends BaseAdapter
    {

        private ArrayList items;
        private Context context;

        public SubCategoryAdapter(ArrayList items, Context context)
        {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView;
            CategoryViewHolder holder;
            VBBookCategory item = (VBBookCategory) items.get(position);
            // A new row view is inflated and its child views cached in a holder only when no
            // recycled view is offered. A reused row gets its holder back from its tag.
            if(convertView == null)
            {
                holder = new CategoryViewHolder();
                rowView = LayoutInflater.from(context).inflate(R.layout.category_item, null);
                holder.titleView = (TextView) rowView.findViewById(R.id.titleView);
                holder.iconView = (ImageView) rowView.findViewById(R.id.iconView);
                rowView.setTag(holder);
            } else
            {
                rowView = convertView;
                holder = (CategoryViewHolder) rowView.getTag();
            }
            holder.titleView.setText(item.getName());
            // A level-0 row removes the icon completely. A deeper row keeps the icon's space but
            // leaves it invisible, so deeper rows line up differently from top-level ones.
            if(item.getLevel() == 0)
            {
                holder.iconView.setVisibility(View.GONE);
            } else
            {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            return rowView;
        }

        class CategoryViewHolder
        {
            TextView titleView;
            ImageView iconView;
        }
    }
}
