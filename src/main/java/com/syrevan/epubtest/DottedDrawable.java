/*
 * Draws a row of dots across its bounds as a progress bar. Each dot takes the active or the
 * inactive colour depending on whether its position is within the percentage in value.
 */
package com.syrevan.epubtest;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class DottedDrawable extends Drawable {
	private Paint mPaint = new Paint();

	int color;
	int inactiveColor;
	int value;
	
	public DottedDrawable(int aColor) {
		mPaint.setStrokeWidth(3.0f);
		color = aColor;
		inactiveColor = aColor;
		value = 100;
	}
	
	public DottedDrawable(int aColor,int aInactiveColor,int aProgress) {
		mPaint.setStrokeWidth(3.0f);
		color = aColor;
		inactiveColor = aInactiveColor;
		value = aProgress;
	}
	
	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		int level = getLevel();
		Rect r = getBounds();
		float icon_size = ((float)r.width()*level/10000f);
		// Centres the dots vertically, allowing for the stroke width: a height of 23 puts them at
		// y 10.
		float y = (((r.height()-mPaint.getStrokeWidth())/2f));
		mPaint.setStyle(Paint.Style.FILL);

		// Dots sit every 30 px from x 10. With a width of 130 they fall at 10, 40, 70 and 100,
		// which map to 0, 25, 50 and 75 percent, so a value of 50 colours the first three.
		for ( int i = 10;i < r.width();i+=30 ) {
			float x = (i-10)/(float)(r.width()-10)*100;
			if ( x <= value ) {
				mPaint.setColor(color);
				// With the one-colour constructor, value is 100, so every dot is active and drawn
				// at radius 4. Distinct colours enlarge active dots to 6.
				if ( color == inactiveColor ) {
					canvas.drawCircle(i,y,4,mPaint);
				}
				else {
					canvas.drawCircle(i,y,6,mPaint);
				}
			}
			else {
				mPaint.setColor(inactiveColor);
				canvas.drawCircle(i,y,4,mPaint);
			}			
		}
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
