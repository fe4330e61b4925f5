/*
 * Shows a horizontal row of reader avatars for one book, with an optional "+N" tile that opens the
 * full list of readers. setReaderCount appends an empty placeholder entry when the total number of
 * readers exceeds ten. Binding and clicking both treat position 10 as that tile: it gets a drawn
 * text bitmap instead of a loaded image, and a tap opens ReadingUsersListActivity for bookId
 * instead of a profile. Every other position loads its entry's image and opens that user's
 * profile.
 */
package vn.obvato.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.ReadingUsersListActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.model.UserActivityType;
import com.vellaza.android.R;

import java.util.List;

import org.lucasr.twowayview.widget.TwoWayView;

import vn.obvato.android.utils.CommonUtils;

public class HorizontalUserListAdapter extends RecyclerView.Adapter<HorizontalUserListAdapter.SimpleViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private final TwoWayView mRecyclerView;
    private List<UserActivityType> mItems;
    private int readerCount;
    /**
     * Book whose readers are listed. It is passed on only when the "+N" tile is tapped.
     */
    private int bookId;

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public final ImageView cover;

        public SimpleViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.image);
        }
    }

    public HorizontalUserListAdapter(Context context, TwoWayView recyclerView, List<UserActivityType> items, int bookId) {
        mContext = context;
        mItems = items;
        mRecyclerView = recyclerView;
        this.bookId = bookId;
    }

    /**
     * readerCount is the total number of readers, not the list length. The placeholder lands at
     * index 10 only when mItems holds exactly ten entries at this point. mItems must be a mutable
     * list.
     */
    public void setReaderCount(int readerCount) {
        this.readerCount = readerCount;
        // Append a placeholder item that shows the "+N" counter
        if (readerCount > 10) {
            UserActivityType type = new UserActivityType();
            // Each call with a count above ten appends another placeholder, so this should run
            // once per list.
            mItems.add(type);
        }
        // The data set is refreshed after the append, so the row is redrawn with the new item
        // count.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {
        // Position 10 is drawn as the counter tile whatever entry sits there, because the
        // placeholder has no image to load.
        if (position == 10) {
            // The shown number is capped at 9. With 15 readers the tile reads "+5", and with 30
            // readers it reads "+9".
            int remaining = (readerCount - 10 < 9) ? readerCount - 10 : 9;
            Bitmap bmp = CommonUtils.createTextBitmap(mContext, R.drawable.gray_square, "+" + (remaining), 45, null, null);
            holder.cover.setImageBitmap(bmp);
        } else {
            CommonUtils.loadImage(mContext, holder.cover, mItems.get(position).getImageUrl());
        }
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_avatar_list_item, parent, false);
        view.setOnClickListener(this);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // The position is resolved through the row at click time, so recycled cells map to the
        // entry they currently show.
        final int position = mRecyclerView.getChildPosition(v);
        // Same index as the counter tile in onBindViewHolder. Both checks must change together.
        if (position == 10) {
            openReadingUsers();
        } else {
            Intent i = new Intent(mContext, ProfileActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("user-id", mItems.get(position).getId());
            i.putExtra("user-image-url", mItems.get(position).getImageUrl());
            SkyApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Book Detail Actions")
                    .setAction("View Profile")
                    .setLabel("Reading People")
                    .build());
            mContext.startActivity(i);
        }
    }

    private void openReadingUsers() {
        Intent i = new Intent(mContext, ReadingUsersListActivity.class);
        i.putExtra("book-id", bookId);
        mContext.startActivity(i);
    }
}
