package vn.obvato.android.view.popupmenu;

import android.content.Context;

/**
 * A common abstract base class for the popup menu.
 * 
 * @param <M>
 *            The corresponding Menu class to be used.
 * @param <MI>
 *            The corresponding MenuInflater to be used.
 */
abstract class AbstractPopupMenu<M, MI> {
	/** the context. */
	private Context			context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 */
	protected AbstractPopupMenu(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Gets the context.
	 * 
	 * @return The context.
	 */
	public Context getContext() {
		return this.context;
	}

	//
	// Abstract methods
	//

	/**
	 * Dismisses the popup menu.
	 */
	public abstract void dismiss();

	/**
	 * Gets the menu.
	 * 
	 * @return The menu.
	 */
	public abstract M getMenu();

	/**
	 * Gets the menu inflater.
	 * 
	 * @return The menu inflater.
	 */
	public abstract MI getMenuInflater();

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
	 * Inflates the menu resource menuRes into this popup's menu.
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
		<MI> boolean onMenuItemClick(MI item);
	}

}
