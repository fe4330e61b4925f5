/*
 * Turns touches on a RelativeLayout into tap, press and horizontal swipe callbacks. onTouchEvent
 * hands every event to a GestureDetector whose callbacks are the methods below, and each callback
 * forwards to the TapSwipeListener given to setListener. Each call passes this layout, so one
 * listener can tell pages apart. With no listener set, gestures are still consumed but nothing is
 * reported.
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class GestureLayout extends RelativeLayout implements GestureDetector.OnGestureListener{
	public Object tag;
	private TapSwipeListener listener=null;
	private GestureDetector gestureDetector = new GestureDetector(this);
	public View contentView;
	
	public GestureLayout(Context context){
		super(context);
	}
	
	public void setListener(TapSwipeListener listener){
		this.listener = listener;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the down event, so the rest of the gesture keeps coming to this
		// view.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try{

			if(Math.abs(e1.getY() - e2.getY()) > 1024.0F) return false;

			// Example: down at x=300, up at x=200 with velocityX -800 gives 100 > 50 and 800 > 50,
			// so this is a left swipe.
			if(e1.getX() - e2.getX() > 50.0F  && Math.abs(velocityX) > 50.0F) {
				if(listener != null) listener.onSwipeLeft(this);
			}else if (e2.getX() - e1.getX() > 50.0F && Math.abs(velocityX) > 50.0F ){
				if(listener != null) listener.onSwipeRight(this);
			}else if(e1.getY() - e2.getY() > 50.0F && Math.abs(velocityY) > 50.0F){
				
			}else if (e2.getY() - e1.getY() > 50.0F && Math.abs(velocityY) > 50.0F){
				
			}
		}catch(Exception e){

		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(listener != null){
			listener.onLongPress(this,e);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if(listener!=null){
			listener.onShowPress(this,e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(listener!=null){
			listener.onSingleTapUp(this,e);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}



}
