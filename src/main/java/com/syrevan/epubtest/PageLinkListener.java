/*
 * Reacts to gestures on a GestureLayout whose contentView is a Button and whose tag is a w_2. A
 * tap is ignored while that button is visible. Otherwise it closes the menu drawer and schedules
 * DelayedSelectRunnable after 200 ms. A long press gives a haptic pulse and flips the button.
 * Either swipe also flips it, between VISIBLE and GONE.
 */
package com.syrevan.epubtest;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syrevan.epub.w_2;

class PageLinkListener implements TapSwipeListener {
	
	final BookViewActivity activity;

	w_2 target;

	PageLinkListener(BookViewActivity activity) {
		this.activity = activity;
		this.target = null;
	}

	@Override
	public void onShowPress(GestureLayout layout, MotionEvent e) {
	}

	@Override
	public void onSingleTapUp(GestureLayout layout, MotionEvent e) {
		Button button = (Button)layout.contentView;
		if(button.getVisibility() == View.VISIBLE) {
			return;
		}

		w_2 link = (w_2)layout.tag;
		this.activity.menuDrawer.closeMenu();
        
		// Kept on the listener rather than in the runnable, so every pending runnable reads the
		// last tapped link.
		this.target = link;
		new Handler().postDelayed(new DelayedSelectRunnable(this),200);		
	}

	@Override
	public void onLongPress(GestureLayout layout, MotionEvent e) {
		this.activity.hapticPulse(100);
		Button button = (Button)layout.contentView;
		if(button.getVisibility() != View.VISIBLE) {
			button.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE then GONE leaves the button GONE, so it reserves no space in the layout.
			button.setVisibility(View.INVISIBLE);
			button.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSwipeRight(GestureLayout layout) {
		this.toggleVisibility(layout);
	}

	@Override
	public void onSwipeLeft(GestureLayout layout) {
		this.toggleVisibility(layout);
	}
	
	void toggleVisibility(GestureLayout layout) {
		Button button = (Button)layout.contentView;
		if(button.getVisibility() == View.VISIBLE) {
			button.setVisibility(View.INVISIBLE);
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
		}
	}

}
