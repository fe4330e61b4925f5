package ui.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.R;
import com.syrevan.epubtest.model.StoreHomeBlockContent;

import java.util.List;

/**
 * A vertical list of store blocks. Each row holds a horizontal RecyclerView fed by its own
 * StoreContentAdapter, built from that block's books, banners and users.
 */
public class StoreBlockAdapter extends BaseAdapter {
    private int columns;
    private List extras;
    private LayoutInflater inflater;
    private Activity activity;
    private int layoutId;
    private List blocks;
    private int sectionId = 1;

    protected class BlockHolder {
        private StoreContentAdapter adapter;
        private RecyclerView recyclerView;

        protected BlockHolder() {
        }
    }

    /**
     * Every item gets spacing on its right, and only the first item also gets it on the left. The
     * gap between items is therefore one spacing, not two.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int i) {
            this.spacing = i;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            rect.top = 0;
            rect.right = this.spacing;
            rect.bottom = 0;
            // For example, with spacing 5 and three items: 5, item, 5, item, 5, item, 5.
            if (recyclerView.getChildAdapterPosition(view) == 0) {
                rect.left = this.spacing;
            }
        }
    }

    public StoreBlockAdapter(Activity activity2, List list, List list2, int i, int i2) {
        init(activity2, list, list2, i, i2);
    }

    private void init(Activity activity2, List list, List list2, int i, int i2) {
        this.blocks = list;
        this.extras = list2;
        this.columns = i;
        this.layoutId = i2;
        this.activity = activity2;
        this.inflater = LayoutInflater.from(activity2);
    }

    /**
     * Always 0. This value becomes the row adapter's sectionId.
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
        return (long) i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Banner blocks use their own block layout, and all others use layoutId. Both layouts
            // must contain recycler_view.
            if (((StoreHomeBlockContent) this.blocks.get(i)).getType().equalsIgnoreCase("banner")) {
                view = this.inflater.inflate(R.layout.store_book_banner_block, viewGroup, false);
            } else {
                view = this.inflater.inflate(this.layoutId, viewGroup, false);
            }
            BlockHolder blockHolder = new BlockHolder();
            blockHolder.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            blockHolder.recyclerView.setLongClickable(true);
            blockHolder.recyclerView.setHorizontalScrollBarEnabled(false);
            blockHolder.adapter = new StoreContentAdapter(this.activity, blockHolder.recyclerView, ((StoreHomeBlockContent) this.blocks.get(i)).getBooksInfo(), ((StoreHomeBlockContent) this.blocks.get(i)).getBanners(), ((StoreHomeBlockContent) this.blocks.get(i)).getUsers(), ((StoreHomeBlockContent) this.blocks.get(i)).getType(), false, getBlockId(i));
            blockHolder.recyclerView.setAdapter(blockHolder.adapter);
            // This is added only when the row is first created, since addItemDecoration stacks
            // another decoration on each call.
            blockHolder.recyclerView.addItemDecoration(new SpacingDecoration(5));
            // Lays the block's items out left to right, not reversed.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity, RecyclerView.HORIZONTAL, false);
            blockHolder.recyclerView.setLayoutManager(linearLayoutManager);
            view.setTag(blockHolder);
        } else {
            view.getTag();
        }
        return view;
    }
}
