package com.syrevan.epubtest;

import android.view.MotionEvent;

/**
 * Callbacks from GestureLayout. Each one passes the layout that saw the gesture, so one listener
 * can serve several pages.
 */
interface TapSwipeListener
{
	/**
	 *  swipe right way
	 */
	public void onSwipeRight(GestureLayout page);
	/**
	 *  swipe left way
	 */
	public void onSwipeLeft(GestureLayout page);
	/**
	 *  noti showing press
	 */
	public void onShowPress(GestureLayout page,MotionEvent ev);
	/**
	 *  noti long press
	 */
	public void onLongPress(GestureLayout page, MotionEvent e);
	/**
	 *  noti tap
	 */
	public void onSingleTapUp(GestureLayout page, MotionEvent e);

}
