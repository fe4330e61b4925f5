/*
 * Fills one horizontal TwoWayView row with ebook covers, banners or user cards, chosen by the type
 * string given at construction. The type is matched case-insensitively against "ebook", "banner"
 * and "user". It picks which of the three lists is counted, bound and clicked, and which layout is
 * inflated. Any other type gives an empty row. The adapter itself is the click listener for every
 * cell: onClick maps the tapped view back to its position through the row, sends an analytics
 * event and opens a book detail screen, a profile, or a banner target through openBanner.
 */
package vn.obvato.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreBanner;
import com.syrevan.epubtest.model.UserProfile;
import com.syrevan.epubtest.model.VBBookInfo;
import com.vellaza.android.R;

import java.util.List;

import org.lucasr.twowayview.widget.TwoWayView;

import app.api.JsonUtils;
import vn.obvato.android.utils.CommonUtils;

@SuppressLint("NewApi")
public class HorizontalListAdapter extends RecyclerView.Adapter<HorizontalListAdapter.SimpleViewHolder> implements View.OnClickListener {

    /**
     * An Activity rather than a plain Context, because it inflates views, starts screens, and its
     * simple class name decides the analytics category for book taps.
     */
    private final Activity mContext;
    private final TwoWayView mRecyclerView;
    private List<VBBookInfo> mItems;
    private List<StoreBanner> mBanners;
    private List<UserProfile> mUsers;
    private String mType;
    /**
     * When true, the title is hidden in every bound cell.
     */
    private boolean isTitleHide;
    /**
     * Used as the analytics label "Block_<id>" for home-screen events, for example "Block_7" for
     * block 7.
     */
    private long mBlockId;

    private static final int COUNT = 100;
    private int mCurrentItemId = 0;

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final ImageView cover;
        public final TextView followers;

        public SimpleViewHolder(View view, RecyclerView recyclerView) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            cover = (ImageView) view.findViewById(R.id.product_image);
            followers = (TextView) view.findViewById(R.id.followers);
        }
    }

    public HorizontalListAdapter(Activity context, TwoWayView recyclerView,
                                 List<VBBookInfo> items, List<StoreBanner> banners, List<UserProfile> users, String type, boolean isHideTitle, long blockId) {
        mContext = context;
        mItems = items;
        mBanners = banners;
        mUsers = users;
        mType = type;
        isTitleHide = isHideTitle;
        mRecyclerView = recyclerView;
        mBlockId = blockId;
    }

    @Override
    public int getItemCount() {
        // Only the list that matches mType is touched, so the other two may be null. For example,
        // type "Banner" returns mBanners.size(), and an unknown type returns 0.
        return mType.equalsIgnoreCase("ebook") ? mItems.size() : mType.equalsIgnoreCase("banner") ? mBanners.size() : mType.equalsIgnoreCase("user") ? mUsers.size() : 0;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {
        // Visibility is set in both branches because holders are recycled, and a title hidden once
        // would otherwise stay hidden.
        if (isTitleHide) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
        }
        if (mType.equalsIgnoreCase("ebook")) {
            holder.title.setText(mItems.get(position).getName());
            CommonUtils.loadImage(mContext, holder.cover, mItems.get(position).getImageUrl());
        } else if (mType.equalsIgnoreCase("banner")) {
            holder.title.setText(mBanners.get(position).getName());
            CommonUtils.loadImage(mContext, holder.cover, mBanners.get(position).getImageUrl());
        } else if (mType.equalsIgnoreCase("user")) {
            holder.title.setText(mUsers.get(position).getName());
            // The follower count is concatenated onto an empty string so that setText receives
            // text, since setText with an int argument is read as a resource id.
            holder.followers.setText(""+mUsers.get(position).getFollower());
            // From API 17 on, the relative variant puts the icon at the start side, so it flips to
            // the right in right-to-left layouts. Older versions always place it on the left.
            if(Build.VERSION.SDK_INT >= 17) {
                holder.followers.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.theodoi),
                        null, null, null);
            } else {
                holder.followers.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(mContext, R.drawable.theodoi),
                        null, null, null);
            }
            CommonUtils.loadImage(mContext, holder.cover, mUsers.get(position).getCoverUrl());
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The ebook layout is inflated first, so a view exists even when the type matches none of
        // the branches.
        View view = LayoutInflater.from(mContext).inflate(R.layout.store_home_gridview_content_layout, parent, false);
        if (mType.equalsIgnoreCase("ebook")) {
            view = LayoutInflater.from(mContext).inflate(R.layout.store_home_gridview_content_layout, parent, false);
        } else if (mType.equalsIgnoreCase("banner")) {
            view = LayoutInflater.from(mContext).inflate(R.layout.store_sub_banner_list_item, parent, false);
        } else if (mType.equalsIgnoreCase("user")) {
            view = LayoutInflater.from(mContext).inflate(R.layout.users_home_list, parent, false);
        }
        // One listener serves all cells, and the position is looked up at click time, so a
        // recycled cell reports the item it currently shows.
        view.setOnClickListener(this);
        return new SimpleViewHolder(view, mRecyclerView);
    }

    @Override
    public void onClick(View v) {
        // The row view translates the tapped child back into its adapter position, which indexes
        // the list chosen by mType.
        final int position = mRecyclerView.getChildPosition(v);
        if (mType.equalsIgnoreCase("ebook")) {
            Intent i = new Intent(mContext, BookDetailActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("book-id", mItems.get(position).getBookId());
            i.putExtra("book-description", mItems.get(position).getDescription());
            i.putExtra("book-name", mItems.get(position).getName());
            // Each ebook needs a category, since its id and name are read here without a check.
            i.putExtra("category-id", mItems.get(position).getCategory().getId());
            i.putExtra("category-name", mItems.get(position).getCategory().getName());
            i.putExtra("book-cover-url", mItems.get(position).getImageUrl());

            // From a screen whose class is named "StoreActivity", the event goes under "Home
            // Actions" with the block label. From any other screen it goes under "Book Detail
            // Actions" with the book's name as the label.
            if (mContext.getClass().getSimpleName().equalsIgnoreCase("StoreActivity")) {
                SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Home Actions")
                        .setAction("View Book")
                        .setLabel("Block_" + mBlockId)
                        .build());
            } else {
                SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Book Detail Actions")
                        .setAction("View Book")
                        .setLabel(mItems.get(position).getName())
                        .build());
            }
            mContext.startActivity(i);
        } else if (mType.equalsIgnoreCase("banner")) {
            SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Home Actions")
                    .setAction("Banner Click")
                    .setLabel("Block_" + mBlockId)
                    .build());
            // The analytics event is sent before openBanner runs, so it is recorded even when the
            // banner has no target to open.
            openBanner(position);
        } else if (mType.equalsIgnoreCase("user")) {
            Intent i = new Intent(mContext, ProfileActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("user-id", mUsers.get(position).getUserId());
            i.putExtra("user-image-url", mUsers.get(position).getCoverUrl());
            SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Home Actions")
                    .setAction("View Profile")
                    .setLabel("Block_" + mBlockId)
                    .build());
            mContext.startActivity(i);
        }
    }

    /**
     * The banner's type selects the target. For "category", "ebook" and "user", an "id" field is
     * read from the banner's url text with JsonUtils.parseField. For "link", the url itself is
     * opened with ACTION_VIEW. Nothing happens when the url is null, the id is missing, or the
     * type matches none of these. The banner type must be non-null. A found id must be decimal
     * text, because Integer.valueOf throws on anything else. For example, a category banner whose
     * id is "12" opens StoreGridViewActivity with category-id 12. These intents are started
     * without the new-task flag that onClick adds.
     */
    private void openBanner(int position) {
        StoreBanner item = mBanners.get(position);
        if (item.getType().equalsIgnoreCase("category")) {
            if (item.getUrl() != null) {
                String catId = (String) JsonUtils.parseField(item.getUrl(), String.class, "id");
                if (catId != null) {
                    Intent i = new Intent(mContext, StoreGridViewActivity.class);
                    i.putExtra("category-id", Integer.valueOf(catId));
                    mContext.startActivity(i);
                }
            }
        } else if (item.getType().equalsIgnoreCase("link")) {
            if (item.getUrl() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getUrl()));
                mContext.startActivity(intent);
            }
        } else if (item.getType().equalsIgnoreCase("ebook")) {
            if (item.getUrl() != null) {
                String ebookId = (String) JsonUtils.parseField(item.getUrl(), String.class, "id");
                if (ebookId != null) {
                    Intent intent = new Intent(mContext, BookDetailActivity.class);
                    intent.putExtra("book-id", Integer.valueOf(ebookId));
                    mContext.startActivity(intent);
                }
            }
        } else if (item.getType().equalsIgnoreCase("user")) {
            if (item.getUrl() != null) {
                String userId = (String) JsonUtils.parseField(item.getUrl(), String.class, "id");
                if (userId != null) {
                    Intent i = new Intent(mContext, ProfileActivity.class);
                    // A user id of 0 leaves out the user-id extra, so the profile screen opens
                    // without one.
                    if (Integer.valueOf(userId) != 0) {
                        i.putExtra("user-id", Integer.valueOf(userId));
                    }
                    mContext.startActivity(i);
                }
            }
        }
    }
}
