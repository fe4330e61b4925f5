package vn.obvato.android.view.popupmenu;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Its OnMenuItemClickListener is a separate type from the one in AbstractPopupMenu, so listeners
 * cannot be shared between the two.
 */
public abstract class PopupMenuCompat {
	/** the context. */
	private Context	context;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            The context.
	 */
	protected PopupMenuCompat(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Creates a new instance of the popup menu.
	 *
	 * @param context
	 *            The context.
	 * @param anchor
	 *            The view that the menu will be anchored to.
	 * @return A new instance of the popup menu.
	 */

	public static PopupMenuCompat newInstance(Context context, View anchor)
	{
		// SDK 11 is the first release with the platform PopupMenu. Below it DonutHelper is built
		// from the context alone and never receives the anchor.
		return Build.VERSION.SDK_INT >= 11 ? new HoneycombHelper(context,
				anchor) : new DonutHelper(context);
	}

	/**
	 * Gets the context.
	 * 
	 * @return The context.
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * Dismisses the popup menu.
	 */
	public abstract void dismiss();

	/**
	 * Gets the menu.
	 * 
	 * @return The menu.
	 */
	public abstract Menu getMenu();

	/**
	 * Gets the menu inflater.
	 * 
	 * @return The menu inflater.
	 */
	public abstract MenuInflater getMenuInflater();

	/**
	 * Sets the OnMenuItemClickListener.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public abstract void setOnMenuItemClickListener(OnMenuItemClickListener listener);

	/**
	 * Shows the popup menu.
	 */
	public abstract void show();

	/**
	 * Inflate a menu resource into this PopupMenu.
	 *
	 * @param menuRes
	 *            Menu resource to inflate
	 */
	public abstract void inflate(int menuRes);

	/**
	 * Interface definition for a callback to be invoked when a menu item is
	 * clicked.
	 */
	public interface OnMenuItemClickListener {
		/**
		 * Called when a menu item has been invoked. This is the first code that
		 * is executed; if it returns true, no other callbacks will be executed.
		 * 
		 * @param item
		 *            The menu item that was invoked.
		 * @return Return true to consume this click and prevent others from
		 *         executing.
		 */
		boolean onMenuItemClick(MenuItem item);
	}
}
