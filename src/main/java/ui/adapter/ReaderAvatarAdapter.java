/*
 * Shows a book's reader avatars in a RecyclerView and routes taps either to one reader's profile
 * or to the full reader list. The adapter is the click listener for every item view and finds the
 * tapped item through recyclerView.getChildAdapterPosition. setReaderCount is meant to run once
 * the users list is filled. It may append a blank UserActivityType to that same list, then
 * refreshes. bindView reads readerCount to label the extra tile.
 */
package ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.R;
import com.syrevan.epubtest.ReadingUsersListActivity;
import com.syrevan.epubtest.model.UserActivityType;

import java.util.List;

import vn.obvato.android.utils.CommonUtils;

/**
 * Shows reader avatars for one book. When setReaderCount reports more than 10 readers, a
 * placeholder entry is appended. Position 10 then shows a "+n" tile instead of an avatar.
 */
public class ReaderAvatarAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private int bookId;
    private final Context context;
    private int readerCount;
    /**
     * This is the caller's own list, and setReaderCount adds the placeholder entry to it directly.
     */
    private List users;
    private final RecyclerView recyclerView;

    public static class AvatarViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatarView;

        public AvatarViewHolder(View view) {
            super(view);
            this.avatarView = (ImageView) view.findViewById(R.id.image);
        }
    }

    public ReaderAvatarAdapter(Context context, RecyclerView recyclerView, List users, int bookId) {
        this.context = context;
        this.users = users;
        this.recyclerView = recyclerView;
        this.bookId = bookId;
    }

    private void openReadingUsers() {
        // bookId is the only data passed on, under the "book-id" key.
        Intent intent = new Intent(this.context, ReadingUsersListActivity.class);
        intent.putExtra("book-id", this.bookId);
        this.context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindView((AvatarViewHolder) viewHolder, i);
    }

    @Override
    public void onClick(View view) {
        // The position is resolved from the RecyclerView given to the constructor, so that must be
        // the RecyclerView hosting these item views.
        int childAdapterPosition = this.recyclerView.getChildAdapterPosition(view);
        // Position 10 holds the placeholder entry, which carries no user data, so a tap there
        // opens the reader list instead of a profile.
        if (childAdapterPosition == 10) {
            openReadingUsers();
            return;
        }
        Intent intent = new Intent(this.context, ProfileActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user-id", ((UserActivityType) this.users.get(childAdapterPosition)).getId());
        intent.putExtra("user-image-url", ((UserActivityType) this.users.get(childAdapterPosition)).getImageUrl());
        this.context.startActivity(intent);
    }

    public void bindView(AvatarViewHolder avatarViewHolder, int i) {
        // The eleventh slot shows how many more readers there are, capped at 9.
        if (i == 10) {
            // For example, readerCount 14 shows "+4", and 30 shows "+9".
            int moreCount = this.readerCount - 10;
            // The cap means any readerCount from 19 upward shows the same "+9".
            if (moreCount >= 9) {
                moreCount = 9;
            }
            avatarViewHolder.avatarView.setImageBitmap(CommonUtils.createTextBitmap(this.context, R.drawable.rounded_transparent45_shape, "+" + moreCount, 45, null, null));
            return;
        }
        CommonUtils.loadImage(this.context, avatarViewHolder.avatarView, ((UserActivityType) this.users.get(i)).getImageUrl());
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The listener is attached once, when the view is created, and stays with it across
        // rebinds.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.reader_avatar_item, viewGroup, false);
        inflate.setOnClickListener(this);
        return new AvatarViewHolder(inflate);
    }

    public void setReaderCount(int readerCount) {
        this.readerCount = readerCount;
        // The placeholder lands at index 10 only if users held exactly 10 entries beforehand. Each
        // call with a count above 10 appends another entry. bindView and onClick never read the
        // placeholder's fields; its only effect is to raise getItemCount.
        if (readerCount > 10) {
            this.users.add(new UserActivityType());
        }
        notifyDataSetChanged();
    }
}
