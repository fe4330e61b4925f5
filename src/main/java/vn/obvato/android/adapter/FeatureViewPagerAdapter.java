/*
 * Feeds a ViewPager with one card per book in the list, showing the book's name and cover image
 * and reporting taps on a card to a listener. instantiateItem builds each page, adds it to the
 * container itself and returns the view as its own key. isViewFromObject matches that key by
 * identity, and destroyItem removes it again. Every indicator dot uses the same icon. setListener
 * must be called before any page can be tapped, because each page's click handler calls the stored
 * listener directly.
 */
package vn.obvato.android.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.syrevan.epubtest.model.VBBookInfo;
import com.viewpagerindicator.IconPagerAdapter;
import com.vellaza.android.R;

import java.util.ArrayList;

import vn.obvato.android.utils.CommonUtils;

public class FeatureViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    public interface IFeatureViewPagerListener {
        void onItemClick(VBBookInfo item);
    }

    private Context context;
    private ArrayList<VBBookInfo> featureProductList;
    private LayoutInflater inflater;
    private IFeatureViewPagerListener mListener;

    public FeatureViewPagerAdapter(Context context,
                                   ArrayList<VBBookInfo> featureProductList) {
        this.context = context;
        this.featureProductList = featureProductList;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(IFeatureViewPagerListener listener) {
        mListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent, so the layout's own root params are dropped and the
        // MATCH_PARENT by WRAP_CONTENT params given to addView below take effect instead.
        View imageLayout = inflater.inflate(R.layout.deal_list_item, null);
        // Kept final so the click handler created below captures the book for this page, not for
        // whatever position is bound later.
        final VBBookInfo item = featureProductList.get(position);
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(item);
            }
        });

        TextView productTitle = (TextView) imageLayout.findViewById(R.id.photo_caption);
        TextView discountPercent = (TextView) imageLayout.findViewById(R.id.buyer_count);
        TextView finalPrice = (TextView) imageLayout.findViewById(R.id.price);
        TextView dealPrice = (TextView) imageLayout.findViewById(R.id.list_price);
        // The strike-through flag is ORed into the existing paint flags, so any flags the layout
        // already set on this text are kept.
        dealPrice.setPaintFlags(dealPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.product_image);
        productTitle.setText(item.getName());
        CommonUtils.loadImage(context, imageView, item.getImageUrl());

        // The page view must be added to the container here, because the pager does not attach the
        // returned object itself.
        container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The view doubles as the page key that isViewFromObject and destroyItem receive back.
        return imageLayout;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so the count follows the caller's list.
        return featureProductList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getIconResId(int index) {
        // The same indicator icon is returned for every index.
        return R.drawable.icon_view_pager_indicator;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
