/*
 * Feeds a list of VBBookInfo entries to an AdapterView, one row per book showing its title, rating
 * and cover image. Rows are inflated from layoutId only when the list has none to recycle. Each
 * inflated row keeps a ViewHolder in its tag, so later getView calls only rebind data. The adapter
 * keeps the caller's list object itself rather than a copy, so changes made to that list show up
 * on the next bind.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syrevan.epubtest.R;
import com.syrevan.epubtest.model.VBBookInfo;

import java.util.List;

import vn.obvato.android.utils.CommonUtils;

public class BookAdapter extends BaseAdapter {
    private int otherLayoutId;
    private Context context;
    private LayoutInflater inflater;
    private int layoutId;
    private List books;

    public BookAdapter(Context context, List books, int otherLayoutId, int layoutId) {
        init(context, books, otherLayoutId, layoutId);
    }

    private void init(Context context, List books, int otherLayoutId, int layoutId) {
        this.books = books;
        this.otherLayoutId = otherLayoutId;
        this.layoutId = layoutId;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returning false makes the list ask isEnabled for each position; the inherited BaseAdapter
     * isEnabled still reports every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public VBBookInfo getItem(int i) {
        // This is an unchecked cast, so the list must hold only VBBookInfo; any other element
        // throws ClassCastException here and in getView.
        return (VBBookInfo) this.books.get(i);
    }

    @Override
    public int getCount() {
        return this.books.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id changes whenever items are inserted or removed
        // ahead of it.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // This branch runs only when no row is available to recycle. The parent is passed only so
        // the layout params resolve, and attachToRoot is false. The three child lookups happen
        // once per inflated row.
        if (view == null) {
            view = this.inflater.inflate(this.layoutId, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            viewHolder.ratingBar = (RatingBar) view.findViewById(R.id.rating_stars);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        VBBookInfo book = (VBBookInfo) this.books.get(i);
        viewHolder.titleView.setText(book.getName());
        // The rating bar is forced visible on every bind, whatever visibility the layout declares.
        viewHolder.ratingBar.setVisibility(View.VISIBLE);
        viewHolder.ratingBar.setRating(book.getAverageRating());
        // A recycled row reuses the same ImageView, which here is handed the current book's image
        // URL.
        CommonUtils.loadImage(this.context, viewHolder.imageView, book.getImageUrl());
        return view;
    }

    protected class ViewHolder {
        public ImageView imageView;
        public RatingBar ratingBar;
        public TextView titleView;

        protected ViewHolder() {
        }
    }
}
