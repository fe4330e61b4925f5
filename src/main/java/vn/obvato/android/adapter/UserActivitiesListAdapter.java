/*
 * Binds a list of UserActivityData entries to rows of the news_feed_item layout, reusing inflated
 * rows through a ViewHolder stored as each row's tag. For each row, getView fills in the subject's
 * name and picture, the relative time, the object's cover, the verb text, the description and the
 * rating, and shows a source line only for quote and comment verbs. It also wires up taps: the
 * cover opens BookDetailActivity for the activity's object, and the name or user picture sends an
 * analytics event and then opens ProfileActivity for the subject. The expandable panel's handle
 * switches between the more and less labels.
 */
package vn.obvato.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.model.UserActivityData;
import com.syrevan.epubtest.model.UserActivityType;
import com.vellaza.android.R;

import java.util.List;

import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ExpandablePanel;

public class UserActivitiesListAdapter extends BaseAdapter {
	
	private final Context mContext;
	/**
	 * Held by reference, so the count and the rows follow whatever the caller later does to the
	 * same list.
	 */
	private List<UserActivityData> mItems;
	
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView time;
		public TextView action;
		public TextView source;
		public ImageView cover;
		public ImageView userImage;
		public TextView description;
		public ExpandablePanel panel;
		public RatingBar rateBar;
	}
	
	public UserActivitiesListAdapter(Context context, List<UserActivityData> objects) {
		mContext = context;
		mItems = objects;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id changes whenever items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated, its children
		// are looked up once and the holder is stored as its tag; otherwise the cached holder is
		// reused.
		if (convertView == null) {
			// Passing parent with attachToRoot false applies the parent's layout params while the
			// list view attaches the row itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.news_feed_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.cover = (ImageView) convertView.findViewById(R.id.product_image);
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.userImage = (ImageView)convertView.findViewById(R.id.user_image);
			holder.action = (TextView)convertView.findViewById(R.id.action);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.panel = (ExpandablePanel) convertView.findViewById(R.id.expandable_panel);
			holder.rateBar = (RatingBar)convertView.findViewById(R.id.rating_bar);
			holder.source = (TextView)convertView.findViewById(R.id.source);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field and listener below is reset on each call, because a recycled row still shows
		// the previous item's values and listeners.
		final UserActivityData item = mItems.get(position);
		holder.name.setText(item.getSubject().getName());
		holder.time.setText(CommonUtils.formatRelativeTime(mContext, item.getStartTime()));
		CommonUtils.loadImage(mContext, holder.cover, item.getObject().getImageUrl());
		CommonUtils.loadImage(mContext, holder.userImage, item.getSubject().getImageUrl());
		
		holder.action.setText(item.getVerbText());
	
		// Verb checks ignore case. For read, the description is the object name, a blank line,
		// then subText with each literal backslash-n pair turned into the system line separator,
		// so "A\\nB" becomes two lines.
		if (item.getVerb().equalsIgnoreCase("read")) {
			holder.description.setText(item.getObjectName() + "\n\n" + item.getSubText().replace("\\n",System.getProperty("line.separator")));
		} else {
			holder.description.setText(item.getActionDescription());
		}

		holder.rateBar.setRating(item.getObject().getRating());
		
		// Visibility is set in every branch, so a recycled quote or comment row does not keep its
		// source line for other verbs.
		if (item.getVerb().equalsIgnoreCase("quote")) {
			holder.source.setVisibility(View.VISIBLE);
			holder.source.setText("- Trích từ " + item.getObjectName() + " -");
		} else if (item.getVerb().equalsIgnoreCase("comment")) {
			holder.source.setVisibility(View.VISIBLE);
			holder.source.setText("- " + item.getObjectName() + " -");
		} else {
			holder.source.setVisibility(View.GONE);
		}

		holder.source.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			
		
		// The listener captures this call's final item, so a tap opens the book shown in the row
		// at that moment.
		holder.cover.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, BookDetailActivity.class);
				// NEW_TASK is added because mContext is only typed as Context, and starting an
				// activity from a non-activity context requires this flag.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UserActivityType book = item.getObject();
				i.putExtra("book-id", book.getId());
				i.putExtra("book-description","");
				i.putExtra("book-name", book.getName());
				i.putExtra("book-cover-url", book.getImageUrl());
				mContext.startActivity(i);
				
			}
		});
		
		// A single listener is shared by the name and the user image; it logs a View Profile event
		// labelled with the subject's name before starting the profile screen.
		View.OnClickListener openProfileListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ProfileActivity.class);
				final UserActivityType user = item.getSubject();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("user-id", user.getId());
				intent.putExtra("user-image-url", user.getImageUrl());
				SkyApplication.tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Activity Actions")
						.setAction("View Profile")
						.setLabel(user.getName())
						.build());
				mContext.startActivity(intent);
			}
		};
		holder.name.setOnClickListener(openProfileListener);
		holder.userImage.setOnClickListener(openProfileListener);
		
		// The handle is cast to TextView, so the panel's handle view must be a TextView.
		holder.panel.setOnExpandListener(new ExpandablePanel.OnExpandListener () {

			@Override
			public void onCollapse(View handle, View content) {
				((TextView)handle).setText(R.string.more);
			}

			@Override
			public void onExpand(View handle, View content) {
				((TextView)handle).setText(R.string.less);
				
			}
			
			
		});
		
		
		
    	 return convertView;
	}
	

}
