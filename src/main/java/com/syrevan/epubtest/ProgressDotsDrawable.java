/*
 * Draws a row of dots across its bounds, coloring each dot whose horizontal position, as a
 * percentage of the width, is at or below progressPercent.
 */
package com.syrevan.epubtest;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class ProgressDotsDrawable extends Drawable {

	int activeColor;
	int inactiveColor;    
	int progressPercent;
	private Paint paint = new Paint();

	public ProgressDotsDrawable(int activeColor, int inactiveColor,
			int progressPercent) {
		super();
		paint.setStrokeWidth(3);
		this.activeColor = activeColor;
		this.inactiveColor = inactiveColor;
		this.progressPercent = progressPercent;
	}

	@Override
	public void draw(Canvas canvas) {
		int level = getLevel();
		Rect bounds = getBounds();
		int w = bounds.width();
		int h = bounds.height();
		float centerY = (h - paint.getStrokeWidth()) / 2;
		paint.setStyle(Paint.Style.FILL);
		float x = 0;
		int offset = 10;
		int inactiveRadius = 4;
		int activeRadius = 6;
		// Dots start 10 pixels in and are 30 apart; with width 310 they sit at 10, 40, up to 280,
		// and the dot at 160 maps to 150/300, which is 50 percent.
		for (int i = offset; i < w; i += offset * 3) {
			x = (i - offset) / (float) (bounds.width() - offset) * 100;
			if (x <= progressPercent) {
				paint.setColor(activeColor);
				// When both colors are equal, active dots use the small radius too, so the row
				// looks uniform.
				if (activeColor != inactiveColor) {
					canvas.drawCircle(i, centerY, activeRadius, paint);
				} else {
					canvas.drawCircle(i, centerY, inactiveRadius, paint);
				}
			} else {

				paint.setColor(inactiveColor);
				canvas.drawCircle(i, centerY, inactiveRadius, paint);

			}
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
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
