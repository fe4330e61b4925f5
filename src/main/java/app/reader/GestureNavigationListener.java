/*
 * Turns touch events on a view into swipe and tap callbacks by passing each event to a
 * GestureDetector; subclasses decide what each direction and the tap do.
 */
package app.reader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class GestureNavigationListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public GestureNavigationListener(final Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public abstract void onSwipeRight();
	public abstract void onSwipeLeft();
	public abstract void onSwipeUp();
	public abstract void onSwipeDown();
	public abstract void onTap(final float x);

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		/**
		 * Returning true for the down event makes onTouch report it as handled, so the view keeps
		 * delivering the rest of the gesture.
		 */
		@Override public boolean onDown(final MotionEvent e) {
			return true;
		}

		/**
		 * Runs only after the double-tap timeout passes without a second tap.
		 */
		@Override public boolean onSingleTapConfirmed(final MotionEvent e) {
			onTap(e.getX());
			return true;
		}

		/**
		 * Only the dominant axis counts, and both distance and velocity must exceed 100: diffX
		 * -150, diffY 40 and velocityX -800 give onSwipeLeft, and equal magnitudes go to the
		 * vertical branch.
		 */
		@Override public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			try {
				final float diffY = e2.getY() - e1.getY();
				final float diffX = e2.getX() - e1.getX();

				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0)
							onSwipeRight();
						else
							onSwipeLeft();
					}
				} else {
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0)
							onSwipeDown();
						else
							onSwipeUp();
					}
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
