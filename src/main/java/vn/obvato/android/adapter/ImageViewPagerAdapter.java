/*
 * Pages through a list of image URLs in a ViewPager, each page showing one image under a caption
 * shared by all pages. instantiateItem inflates each page, adds it to the container and returns it
 * as its own key, which isViewFromObject matches by identity and destroyItem removes.
 */
package vn.obvato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;
import com.vellaza.android.R;

import java.util.ArrayList;

import vn.obvato.android.utils.CommonUtils;

public class ImageViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    private Context context;
    private ArrayList<String> imageUrls;
    private LayoutInflater inflater;
    private String productTitle;

    public ImageViewPagerAdapter(Context context,
                                 ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
        inflater = LayoutInflater.from(context);
        // The caption starts empty, so pages built before setProductTitle is called show blank
        // text.
        productTitle = "";
    }

    /**
     * The caption is read only when a page is instantiated, so pages that already exist keep their
     * old text until they are rebuilt.
     */
    public void setProductTitle(String title) {
        productTitle = title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.feature_image_item, null);
        String imageUrl = imageUrls.get(position);
        TextView title = (TextView) imageLayout.findViewById(R.id.photo_caption);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.product_image);
        title.setText(productTitle);
        CommonUtils.loadImage(context, imageView, imageUrl);

        container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return imageLayout;
    }

    @Override
    public int getIconResId(int index) {
        // Every indicator dot uses the same icon, whatever the index.
        return R.drawable.icon_view_pager_indicator;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
