/*
 * Builds the store home screen as a sticky-header grid in which each entry is one content block.
 * Each block has a header with the block's category name and a cell holding a horizontal
 * TwoWayView row. getView gives each row a fresh HorizontalListAdapter over the block's books,
 * banners or users, and passes the block id from getHeaderId as the row's analytics label. Banner
 * blocks get their own cell layout and view type and hide the header's category link. All other
 * blocks use the item layout supplied at construction. Tapping a header's category link opens that
 * category's grid.
 */
package vn.obvato.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreHomeBlockContent;
import com.syrevan.epubtest.model.VBBookInfo;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.vellaza.android.R;

import java.util.List;

import org.lucasr.twowayview.widget.TwoWayView;

public class SectionGridViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Caches a header's views in the header view's tag, so a recycled header skips the
     * findViewById lookups.
     */
    protected class HeaderViewHolder {
        public RelativeLayout catLabel;
        public TextView textView;
        public View divider;
    }

    /**
     * Stored as the cell's tag. It keeps the row view and the adapter most recently attached to
     * it.
     */
    protected class ViewHolder {
        private HorizontalListAdapter mAdapter;
        private TwoWayView mRecyclerView;
    }
    protected static final String TAG = SectionGridViewAdapter.class.getSimpleName();

    private int mHeaderResId;
    private int mItemResId;

    private Activity mContext;
    private LayoutInflater mInflater;
    private List<StoreHomeBlockContent> mItemHeaders;
    private List<VBBookInfo> mItems;
    private int mNumberOfItemsDisplayed = 1;

    public SectionGridViewAdapter(Activity context, List<StoreHomeBlockContent> headers, List<VBBookInfo> items, int headerResId, int itemResId) {
        init(context, headers, items, headerResId, itemResId);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // There is one grid entry per block, not per book.
        return mItemHeaders.size();
    }

    @Override
    public StoreHomeBlockContent getItem(int position) {
        return mItemHeaders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Banner blocks and the other blocks use different cell layouts, so each kind recycles only
     * its own cells.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for banner blocks and 0 for all others. These values must stay within 0 to
        // getViewTypeCount() minus 1.
        return mItemHeaders.get(position).getType().equalsIgnoreCase("banner") ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The layout is chosen only when inflating. A reused view always matches the block type,
        // because the grid recycles cells only within the same view type.
        if (convertView == null) {
            if (mItemHeaders.get(position).getType().equalsIgnoreCase("banner")){
                convertView = mInflater.inflate(R.layout.store_home_banner_list_item, parent, false);
            } else {
                convertView = mInflater.inflate(mItemResId, parent, false);
            }
            holder = new ViewHolder();
            holder.mRecyclerView = (TwoWayView) convertView.findViewById(R.id.list);
            // The row is configured once per inflated cell. The spacing decoration is added only
            // here, so recycled cells do not stack decorations.
            holder.mRecyclerView.setLongClickable(true);
            holder.mRecyclerView.setHorizontalScrollBarEnabled(false);
            holder.mRecyclerView.addItemDecoration(new SpacesItemDecoration(5));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Bound on every call, so a recycled cell shows this block's items. The block id from
        // getHeaderId becomes the analytics label for clicks inside the row. The title is always
        // shown.
        holder.mAdapter = new HorizontalListAdapter(mContext, holder.mRecyclerView, mItemHeaders.get(position).getBooksInfo(), mItemHeaders.get(position).getBanners(), mItemHeaders.get(position).getUsers(), mItemHeaders.get(position).getType(), false, getHeaderId(position));
        holder.mRecyclerView.setAdapter(holder.mAdapter);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        StoreHomeBlockContent item = getItem(position);
        return item.getBlockId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        final StoreHomeBlockContent item = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.catLabel = (RelativeLayout) convertView.findViewById(R.id.cat_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Only the first header hides its divider. INVISIBLE keeps its space, and the state is set
        // both ways because headers are recycled.
        if (position == 0){
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The listener is set again on every bind so that it captures this position's block rather
        // than one bound earlier to the same view.
        holder.catLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, StoreGridViewActivity.class);
                i.putExtra("category-id", item.getCatId());
                i.putExtra("category-name", item.getCatName());
                SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Home Actions")
                        .setAction("View Category")
                        .setLabel(item.getCatName())
                        .build());
                mContext.startActivity(i);
            }
        });
        // Banner blocks hide the category link but keep its space, and their header still gets the
        // block's category name as text.
        if (item.getType().equalsIgnoreCase("banner")){
            holder.catLabel.setVisibility(View.INVISIBLE);
        } else {
            holder.catLabel.setVisibility(View.VISIBLE);
        }
        holder.textView.setText(item.getCatName());
        return convertView;
    }

    private void init(Activity context, List<StoreHomeBlockContent> headers, List<VBBookInfo> items, int headerResId, int itemResId) {
        mItemHeaders = headers;
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The grid is refreshed only when the value actually changes.
     */
    public void setNumberOfItemsDisplayedInSection(int n) {
        if (mNumberOfItemsDisplayed != n) {
            mNumberOfItemsDisplayed = n;
            notifyDataSetChanged();
        }
    }

    /**
     * Gives each row item a right gap of space pixels and only the first item a left gap, so every
     * gap, including both outer edges, is one space wide. With the 5 used above, the first item
     * gets 5 on both sides and later items 5 on the right only.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.top = 0;
            outRect.right = space;
            outRect.bottom = 0;

            // Add left margin only for the first item to avoid double space between items
            if(parent.getChildPosition(view) == 0)
                outRect.left = space;
        }
    }
}
