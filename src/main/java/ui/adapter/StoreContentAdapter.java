/*
 * Backs one horizontal store strip whose content kind is fixed by the type string. "ebook" reads
 * books, "banner" reads banners and "user" reads users, each matched case-insensitively.
 * getItemCount, onCreateViewHolder, bindView and onClick all branch on that same type, so only the
 * matching list is ever read. Any other type yields zero items. The adapter listens for clicks on
 * every item view and maps a tapped view back to its position through the given recyclerView. It
 * then opens the detail, link or profile screen for that entry.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.R;
import com.syrevan.epubtest.StoreGridViewActivity;
import com.syrevan.epubtest.model.StoreBanner;
import com.syrevan.epubtest.model.UserProfile;
import com.syrevan.epubtest.model.VBBookInfo;

import java.util.List;

import app.api.JsonUtils;
import vn.obvato.android.utils.CommonUtils;

public class StoreContentAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private final Activity activity;
    private List books;
    private List banners;
    private List users;
    private String type;
    /**
     * When true, bindView hides the title on every item.
     */
    private boolean compact;
    private final RecyclerView recyclerView;
    private long sectionId;
    private int index = 0;

    public StoreContentAdapter(Activity activity, RecyclerView recyclerView, List books, List banners,
                               List users, String type, boolean compact, long sectionId) {
        this.activity = activity;
        this.books = books;
        this.banners = banners;
        this.users = users;
        this.type = type;
        this.compact = compact;
        this.recyclerView = recyclerView;
        this.sectionId = sectionId;
    }

    /**
     * A banner tap branches on the banner's own type, independent of the adapter's type.
     * "category", "ebook" and "user" extract an "id" field from the URL string through
     * JsonUtils.parseField and open the matching screen. "link" opens the URL itself. Any other
     * banner type, a null URL or a missing id does nothing.
     */
    private void openBanner(int i) {
        if (((StoreBanner) this.banners.get(i)).getType().equalsIgnoreCase("category")) {
            if (((StoreBanner) this.banners.get(i)).getUrl() != null) {
                String categoryId = (String) JsonUtils.parseField(((StoreBanner) this.banners.get(i)).getUrl(), String.class, "id");
                if (categoryId != null) {
                    Intent intent = new Intent(this.activity, StoreGridViewActivity.class);
                    // Integer.valueOf needs a decimal integer string: "12" becomes 12, while
                    // non-numeric text throws NumberFormatException.
                    intent.putExtra("category-id", Integer.valueOf(categoryId));
                    this.activity.startActivity(intent);
                }
            }
        } else if (((StoreBanner) this.banners.get(i)).getType().equalsIgnoreCase("link")) {
            if (((StoreBanner) this.banners.get(i)).getUrl() != null) {
                // The URL goes out as an ACTION_VIEW intent for the system to resolve; if no
                // installed app handles it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(((StoreBanner) this.banners.get(i)).getUrl()));
                this.activity.startActivity(intent);
            }
        } else if (((StoreBanner) this.banners.get(i)).getType().equalsIgnoreCase("ebook")) {
            if (((StoreBanner) this.banners.get(i)).getUrl() != null) {
                String bookId = (String) JsonUtils.parseField(((StoreBanner) this.banners.get(i)).getUrl(), String.class, "id");
                if (bookId != null) {
                    Intent intent = new Intent(this.activity, BookDetailActivity.class);
                    intent.putExtra("book-id", Integer.valueOf(bookId));
                    this.activity.startActivity(intent);
                }
            }
        } else if (((StoreBanner) this.banners.get(i)).getType().equalsIgnoreCase("user")) {
            if (((StoreBanner) this.banners.get(i)).getUrl() != null) {
                String userId = (String) JsonUtils.parseField(((StoreBanner) this.banners.get(i)).getUrl(), String.class, "id");
                if (userId != null) {
                    Intent intent = new Intent(this.activity, ProfileActivity.class);
                    // An id of "0" starts ProfileActivity with no user-id extra, while "42" passes
                    // user-id 42.
                    if (Integer.valueOf(userId).intValue() != 0) {
                        intent.putExtra("user-id", Integer.valueOf(userId));
                    }
                    this.activity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (this.type.equalsIgnoreCase("ebook")) {
            return this.books.size();
        }
        if (this.type.equalsIgnoreCase("banner")) {
            return this.banners.size();
        }
        // An unrecognised type gives 0 items, so RecyclerView never creates or binds views for it.
        return this.type.equalsIgnoreCase("user") ? this.users.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindView((ViewHolder) viewHolder, i);
    }

    @Override
    public void onClick(View view) {
        // The position comes from the RecyclerView passed to the constructor, which must be the
        // one hosting these item views.
        int childAdapterPosition = this.recyclerView.getChildAdapterPosition(view);
        if (this.type.equalsIgnoreCase("ebook")) {
            Intent intent = new Intent(this.activity, BookDetailActivity.class);
            // FLAG_ACTIVITY_NEW_TASK allows the launch from a context outside an activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("book-id", ((VBBookInfo) this.books.get(childAdapterPosition)).getBookId());
            intent.putExtra("book-description", ((VBBookInfo) this.books.get(childAdapterPosition)).getDescription());
            intent.putExtra("book-name", ((VBBookInfo) this.books.get(childAdapterPosition)).getName());
            // The book's category must be non-null, because both its id and its name are read
            // here.
            intent.putExtra("category-id", ((VBBookInfo) this.books.get(childAdapterPosition)).getCategory().getId());
            intent.putExtra("category-name", ((VBBookInfo) this.books.get(childAdapterPosition)).getCategory().getName());
            intent.putExtra("book-cover-url", ((VBBookInfo) this.books.get(childAdapterPosition)).getImageUrl());
            this.activity.startActivity(intent);
        } else if (this.type.equalsIgnoreCase("banner")) {
            openBanner(childAdapterPosition);
        } else if (this.type.equalsIgnoreCase("user")) {
            Intent intent = new Intent(this.activity, ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("user-id", ((UserProfile) this.users.get(childAdapterPosition)).getUserId());
            intent.putExtra("user-image-url", ((UserProfile) this.users.get(childAdapterPosition)).getCoverUrl());
            this.activity.startActivity(intent);
        }
    }

    public void bindView(ViewHolder viewHolder, int i) {
        // Visibility is set in both directions on every bind, so a recycled view never keeps a
        // state from an earlier item.
        if (this.compact) {
            viewHolder.titleView.setVisibility(View.GONE);
        } else {
            viewHolder.titleView.setVisibility(View.VISIBLE);
        }
        if (this.type.equalsIgnoreCase("ebook")) {
            viewHolder.titleView.setText(((VBBookInfo) this.books.get(i)).getName());
            CommonUtils.loadImage(this.activity, viewHolder.imageView, ((VBBookInfo) this.books.get(i)).getImageUrl());
        } else if (this.type.equalsIgnoreCase("banner")) {
            viewHolder.titleView.setText(((StoreBanner) this.banners.get(i)).getName());
            CommonUtils.loadImage(this.activity, viewHolder.imageView, ((StoreBanner) this.banners.get(i)).getImageUrl());
        } else if (this.type.equalsIgnoreCase("user")) {
            viewHolder.titleView.setText(((UserProfile) this.users.get(i)).getName());
            // Concatenating with an empty string turns the follower value into text before
            // setText.
            viewHolder.countView.setText("" + ((UserProfile) this.users.get(i)).getFollower());
            // countView is touched only in the user branch. findViewById returns null when a
            // layout has no author_favorite view, so the other layouts do not need one.
            viewHolder.countView.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this.activity, R.drawable.ic_menu_friend_45dp), null, null, null);
            CommonUtils.loadImage(this.activity, viewHolder.imageView, ((UserProfile) this.users.get(i)).getCoverUrl());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // This is the default inflation. The branches below inflate again for each known type, and
        // unknown types never reach here because their item count is 0.
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.store_book_grid_item, viewGroup, false);
        if (this.type.equalsIgnoreCase("ebook")) {
            inflate = LayoutInflater.from(this.activity).inflate(R.layout.store_book_grid_item, viewGroup, false);
        } else if (this.type.equalsIgnoreCase("banner")) {
            inflate = LayoutInflater.from(this.activity).inflate(R.layout.store_book_banner_item, viewGroup, false);
        } else if (this.type.equalsIgnoreCase("user")) {
            inflate = LayoutInflater.from(this.activity).inflate(R.layout.store_author_item, viewGroup, false);
        }
        // The adapter is the listener for every created view; onClick works out which item was
        // tapped from the view's position.
        inflate.setOnClickListener(this);
        return new ViewHolder(inflate, this.recyclerView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView countView;

        public ViewHolder(View view, RecyclerView recyclerView) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.imageView = (ImageView) view.findViewById(R.id.image);
            // This stays null for item layouts without an author_favorite view.
            this.countView = (TextView) view.findViewById(R.id.author_favorite);
        }
    }
}
