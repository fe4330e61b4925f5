/*
 * Drives a slide-menu list in which every row comes from menu_row, styled by
 * SlideMenuItem.getType(). Type 0 is a grey header with no icon, type 1 uses an icon resource, and
 * any other type uses an icon drawable. Each bound row is tagged with its position. Binding the
 * row at activePosition hands that view to the ActiveViewListener, which is called without a null
 * check. So setActiveViewListener must be called before that row is bound.
 */
package ui.adapter;

import com.syrevan.epubtest.R;
import com.syrevan.epubtest.SlideMenuItem;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Menu list with three row kinds taken from SlideMenuItem.getType(). The row at activePosition is
 * reported to the listener whenever it is bound.
 */
public class TypedListAdapter extends BaseAdapter {
    private ActiveViewListener activeViewListener;
    private int activePosition;
    private Context context;
    private List items;

    static class ViewHolder {
        View container;
        TextView label;

        ViewHolder() {
        }
    }

    public interface ActiveViewListener {
        void onActiveViewChanged(View view);
    }

    public TypedListAdapter(Context context, List items) {
        // -1 matches no position, so the listener is not called until setActivePosition picks a
        // real row.
        this.activePosition = -1;
        this.context = context;
        this.items = items;
    }

    /**
     * The list is not refreshed here; the new position takes effect the next time that row is
     * bound.
     */
    public void setActivePosition(int i) {
        this.activePosition = i;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void setActiveViewListener(ActiveViewListener activeViewListener) {
        this.activeViewListener = activeViewListener;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // ListView recycles rows per view type and needs values in 0..2 to match getViewTypeCount.
        // Every item must be a SlideMenuItem, or this cast throws.
        return ((SlideMenuItem) getItem(i)).getType();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(i);
        SlideMenuItem item = (SlideMenuItem) getItem(i);
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.menu_row, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.container = view.findViewById(R.id.container);
            viewHolder.label = (TextView) view.findViewById(R.id.label);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.label.setText(item.getName());
        if (itemViewType == 0) {
            viewHolder.container.setBackgroundResource(R.color.menu_header_background);
            // Rows are recycled only within their own type, so this grey text never reaches an
            // item row.
            viewHolder.label.setTextColor(Color.GRAY);
            // Passing 0 for all four sides clears any compound drawable.
            viewHolder.label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else if (itemViewType == 1) {
            viewHolder.container.setBackgroundResource(R.color.menu_item_background);
            // The icon is placed on the start side, which is the left in left-to-right layouts.
            viewHolder.label.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        } else {
            viewHolder.container.setBackgroundResource(R.color.menu_item_background);
            viewHolder.label.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconDrawable(), null, null, null);
        }
        // Keeps the position on the view so callers can find it later.
        view.setTag(R.id.tag_position, Integer.valueOf(i));
        // The view passed to the listener is the one just bound, with its position tag already
        // set.
        if (i == this.activePosition) {
            this.activeViewListener.onActiveViewChanged(view);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Only SlideMenuItem entries are enabled. areAllItemsEnabled returning false makes the list check
     * this per position.
     */
    @Override
    public boolean isEnabled(int i) {
        return getItem(i) instanceof SlideMenuItem;
    }
}
