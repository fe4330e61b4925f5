/*
 * Paints its shape twice, first filled and then stroked with the border color and width, ignoring
 * the paint passed to onDraw.
 */
package com.syrevan.epubtest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

class BorderedShapeDrawable extends ShapeDrawable {

	private final Paint fillpaint, strokepaint;

	public BorderedShapeDrawable(Shape s, int fillColor, int borderColor,
			int strokeWidth) {
		super(s);

		fillpaint = new Paint(this.getPaint());
		fillpaint.setColor(fillColor);

		strokepaint = new Paint(fillpaint);
		strokepaint.setStyle(Paint.Style.STROKE);
		strokepaint.setStrokeWidth(strokeWidth);
		strokepaint.setColor(borderColor);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// Stroke after fill keeps the border on top; both paints are copies made at construction,
		// so later changes to getPaint do not reach them.
		shape.draw(canvas, fillpaint);
		shape.draw(canvas, strokepaint);
	}

}
