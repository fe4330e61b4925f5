/*
 * Binds VBBookCategory entries to rows built from category_rounded_item, each showing a name and a
 * rounded image. A newly inflated row caches its title and image views in a ViewHolder stored in
 * its tag. Recycled rows reuse that holder and only rebind the text and image.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.epubtest.R;
import com.syrevan.epubtest.model.VBBookCategory;

import java.util.ArrayList;

import vn.obvato.android.utils.CommonUtils;

public class CategoryAdapter extends BaseAdapter {
    private ArrayList categories;
    private Context context;

    public CategoryAdapter(ArrayList categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the raw element; getView casts the same element to VBBookCategory, so the list
        // must hold only that type.
        return this.categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VBBookCategory category = (VBBookCategory) this.categories.get(i);
        ViewHolder viewHolder;
        View itemView;
        if (view == null) {
            viewHolder = new ViewHolder();
            // category item layout
            itemView = LayoutInflater.from(this.context).inflate(R.layout.category_rounded_item, null);
            viewHolder.titleView = (TextView) itemView.findViewById(R.id.title);
            viewHolder.imageView = (ImageView) itemView.findViewById(R.id.rounded_image);
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A recycled row is returned as it is, after rebinding, with no new inflation.
            itemView = view;
        }
        viewHolder.titleView.setText(category.getName());
        CommonUtils.loadRoundedImage(this.context, viewHolder.imageView, category.getImageUrl());
        return itemView;
    }

    class ViewHolder {
        TextView titleView;
        ImageView imageView;

        ViewHolder() {
        }
    }
}
