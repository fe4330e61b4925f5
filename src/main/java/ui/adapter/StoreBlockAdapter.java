/*
 * Builds a store screen as a vertical list of blocks, each row holding a header and a horizontal
 * RecyclerView of that block's items. getView picks the banner layout or layoutId by the block's
 * type and caches the row's children in a BlockHolder tag. On every bind it creates a new
 * StoreContentAdapter for the block's books, banners and users. A tap on the header opens
 * StoreGridViewActivity for the block's category.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.R;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreHomeBlockContent;

import java.util.List;

public class StoreBlockAdapter extends BaseAdapter {
    private int otherLayoutId;
    private List extras;
    private LayoutInflater inflater;
    private Activity activity;
    private int layoutId;
    private List blocks;
    private int sectionId = 1;

    protected class BlockHolder {
        /**
         * This adapter is replaced on every bind and is kept only so the holder refers to the
         * adapter currently set on recyclerView.
         */
        private StoreContentAdapter adapter;
        private RecyclerView recyclerView;
        private View catLabel;
        private View divider;
        private TextView titleView;

        protected BlockHolder() {
        }
    }

    /**
     * Each child gets spacing on its right and none above or below; only the first adapter
     * position also gets spacing on its left. With spacing 5, items sit 5 apart, with 5 before the
     * first item and 5 after the last.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            rect.top = 0;
            rect.right = this.spacing;
            rect.bottom = 0;
            if (recyclerView.getChildAdapterPosition(view) == 0) {
                rect.left = this.spacing;
            }
        }
    }

    public StoreBlockAdapter(Activity activity, List blocks, List extras, int otherLayoutId, int layoutId) {
        init(activity, blocks, extras, otherLayoutId, layoutId);
    }

    private void init(Activity activity, List blocks, List extras, int otherLayoutId, int layoutId) {
        this.blocks = blocks;
        this.extras = extras;
        this.otherLayoutId = otherLayoutId;
        this.layoutId = layoutId;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Always returns 0, and getView passes that value to StoreContentAdapter as its sectionId.
     */
    public long getBlockId(int i) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public StoreHomeBlockContent getItem(int i) {
        return (StoreHomeBlockContent) this.blocks.get(i);
    }

    @Override
    public int getCount() {
        return this.blocks.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Banner blocks and the other blocks use different row layouts, so each kind recycles only its
     * own rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // A case-insensitive "banner" maps to type 1 and anything else to 0. A null type throws
        // here. The result must stay within 0..1 to match getViewTypeCount.
        return getItem(i).getType().equalsIgnoreCase("banner") ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BlockHolder blockHolder;
        final StoreHomeBlockContent block = getItem(i);
        if (view == null) {
            // This uses the same test as getItemViewType. The two must agree, or the list could
            // hand a recycled banner row to a standard block.
            if (((StoreHomeBlockContent) this.blocks.get(i)).getType().equalsIgnoreCase("banner")) {
                view = this.inflater.inflate(R.layout.store_book_banner_block, viewGroup, false);
            } else {
                // Any layout used here must contain recycler_view, cat_title, divider and
                // android.R.id.text1, because the holder uses them without null checks.
                view = this.inflater.inflate(this.layoutId, viewGroup, false);
            }
            blockHolder = new BlockHolder();
            blockHolder.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            blockHolder.catLabel = view.findViewById(R.id.cat_title);
            blockHolder.divider = view.findViewById(R.id.divider);
            blockHolder.titleView = (TextView) view.findViewById(android.R.id.text1);
            blockHolder.recyclerView.setLongClickable(true);
            blockHolder.recyclerView.setHorizontalScrollBarEnabled(false);
            // The decoration is added only when a row is inflated, so recycled rows do not collect
            // extra decorations.
            blockHolder.recyclerView.addItemDecoration(new SpacingDecoration(5));
            // The items scroll horizontally in normal order, with reverseLayout set to false.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity, RecyclerView.HORIZONTAL, false);
            blockHolder.recyclerView.setLayoutManager(linearLayoutManager);
            view.setTag(blockHolder);
        } else {
            blockHolder = (BlockHolder) view.getTag();
        }
        // Bound on every call, so a recycled row shows this block's items.
        blockHolder.adapter = new StoreContentAdapter(this.activity, blockHolder.recyclerView, block.getBooksInfo(), block.getBanners(), block.getUsers(), block.getType(), false, getBlockId(i));
        blockHolder.recyclerView.setAdapter(blockHolder.adapter);
        // The block header: its title opens the block's category. The first row hides its
        // divider, and banner blocks hide the title; INVISIBLE keeps every header the same height.
        blockHolder.divider.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
        blockHolder.catLabel.setVisibility(block.getType().equalsIgnoreCase("banner") ? View.INVISIBLE : View.VISIBLE);
        blockHolder.titleView.setText(block.getCatName());
        // The listener is replaced on every bind. It captures this block through the final local,
        // so a recycled header opens the current block's category rather than an earlier one.
        blockHolder.catLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, StoreGridViewActivity.class);
                intent.putExtra("category-id", block.getCatId());
                intent.putExtra("category-name", block.getCatName());
                activity.startActivity(intent);
            }
        });
        return view;
    }
}
