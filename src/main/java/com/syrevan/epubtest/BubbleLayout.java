/*
 * Draws a rounded bubble body, a darker outer fill under a slightly shrunk inner fill, behind one
 * content child. setArrowAtBottom and setOffset choose which edge gives up offset pixels and set
 * needsLayout, so the child's layout params are recomputed at the end of the next onDraw.
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

class BubbleLayout extends RelativeLayout {
	RelativeLayout contentLayout;
	int innerColor;
	int outerColor;
	boolean needsLayout;
	public boolean arrowAtBottom;
	public float offset;
	public float arrowX;

	float anchorLeft, bubbleWidth;

	public BubbleLayout(Context context) {
		super(context);
		// ViewGroups skip onDraw unless this is cleared, and the bubble is painted there.
		this.setWillNotDraw(false);
		offset = 50;
		innerColor = Color.YELLOW;
		outerColor = Color.DKGRAY;
		contentLayout = new RelativeLayout(context);
		this.addView(contentLayout);
	}

	/**
	 * With height 300 and offset 50, arrow at bottom gives the child height 260 from the top;
	 * otherwise topMargin 40 and height 264.
	 */
	private void updateContentLayout() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int inset = 0;
		lp.leftMargin = inset;
		lp.width = getWidth();
		if (arrowAtBottom) {
			lp.topMargin = inset;
			lp.height = (getHeight() - (int) offset) + 10;
		} else {
			lp.topMargin = ((int) offset) - 10;
			lp.height = (getHeight() - (int) offset) + 14;
		}
		contentLayout.setLayoutParams(lp);
	}

	/**
	 * Keeps hue and saturation and scales brightness by 0.8, so a value of 1.0 becomes 0.8.
	 */
	public int darken(int color) {
		float amount = 0.8f;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= amount;
		return Color.HSVToColor(hsv);
	}

	public void setArrowAtBottom(boolean atBottom) {
		arrowAtBottom = atBottom;
		needsLayout = true;
	}

	public void setOffset(float off) {
		offset = off;
		needsLayout = true;
	}

	public void setArrowTarget(int targetX, int left, int width) {
		anchorLeft = left;
		bubbleWidth = width;
		// For example, targetX 400 and left 100 give arrowX 300.
		arrowX = targetX - anchorLeft;
	}

	public void setFillColor(int fillColor) {
		innerColor = fillColor;
		outerColor = darken(fillColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);

		float edge = 10f;

		float radius = 10f;

		float w = getWidth();
		float h = getHeight();
		float w0 = 0;
		float w1 = w;
		float h0, h1;

		// Height 300, offset 50: arrow at bottom keeps the body at 0 to 250; otherwise it spans 40
		// to 290.
		if (arrowAtBottom) {
			h0 = 0;
			h1 = h - offset;
		} else {
			h0 = offset - edge;
			h1 = h - edge;
		}

		Path balloonPath = new Path();

		RectF rf = new RectF(w0, h0, w1, h1);
		balloonPath.addRoundRect(rf, radius * 2, radius * 2, Path.Direction.CW);

		float arrowL = offset * 1.5f;
		float arrowR = offset * 1.5f;

		// Keeps the arrow at least 1.5 offsets from either edge and stores the result back in
		// arrowX; width 400 and offset 50 turn 30 into 75.
		if (arrowX <= arrowL) {
			arrowX = arrowL;
		} else if (arrowX >= getWidth() - arrowR) {
			arrowX = getWidth() - arrowR;
		}
		// The arrow path is built but not drawn.
		Path arrowPath = new Path();

		if (arrowAtBottom) {
			arrowPath.moveTo(arrowX, h1 + offset);
			arrowPath.lineTo((float) (arrowX - offset * 0.75),
					h1 - edge);
			arrowPath.lineTo((float) (arrowX + offset * 0.75),
					h1 - edge);
			arrowPath.close();
		} else {
			arrowPath.moveTo(arrowX, 0);
			arrowPath.lineTo((float) (arrowX - offset * 0.75), offset
					+ edge * 1);
			arrowPath.lineTo((float) (arrowX + offset * 0.75), offset
					+ edge * 1);
			arrowPath.close();
		}

		p.setColor(outerColor);
		p.setStyle(Paint.Style.FILL);
		canvas.drawPath(balloonPath, p);

		// inner rect...
		p.setColor(innerColor);
		p.setStyle(Paint.Style.FILL);

		// The inner fill is scaled to 99.5% and shifted by half the lost size, leaving a thin
		// darker rim; width 400 shifts it 1 pixel.
		canvas.save();
		float xReduce = 0.995f;
		float yReduce = 0.995f;
		canvas.translate(
				(this.getWidth() - this.getWidth() * xReduce) / 2,
				(this.getHeight() - this.offset - (this.getHeight() - this.offset)
						* yReduce)
						/ 2);
		canvas.scale(xReduce, yReduce);
		canvas.drawPath(balloonPath, p);
		canvas.restore();

		if (needsLayout) {
			updateContentLayout();
			needsLayout = false;
		}
	}

	/**
	 * Returns true for every event so touches on the bubble are consumed here and do not reach
	 * views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
