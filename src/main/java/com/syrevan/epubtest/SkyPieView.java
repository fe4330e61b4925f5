/*
 * Draws a progress ring with a centred percentage label for a value between 0 and 1. setValue
 * turns the value into a two-part split out of 100 and never lets it go backwards. onDraw then
 * paints a gradient wedge starting at the top and erases its inner part to leave a ring. Nothing
 * is drawn while animating is true or the value is outside (0, 1].
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

public class SkyPieView extends View {
	/**
	 * Starts true, which stops all drawing until a caller clears it.
	 */
	public boolean animating=true;
	
	public double value = 0.0;
	public double lastValue = 0.0;
	/**
	 * setValue fills this with percent done and percent left; for example 0.4 gives {40, 60}.
	 */
	int[] segments = {0,0};
	int[] colors = {0xffffff00,0x0};
	boolean highlighted = false;
	private void drawLabel(Canvas canvas){
		int w = this.getWidth();
		int h = this.getHeight();
		// Truncates rather than rounds, so 0.456 is labelled 45%.
		int percent = (int)(value*100);
		String label = String.format("%d%%",percent);	
		Paint textPaint = new Paint(); 
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		int textSize =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		canvas.drawText(label,w/2, h/2+(int)(h*0.04),textPaint);
	}
	public void drawPie(Canvas canvas){
		int alpha = 0xfa;
		int colorComponent = 0xf0;
		// A complete ring is drawn fully opaque and slightly brighter.
		if(value==1.0f){
			alpha = 0xff;
			colorComponent = 0xff;
		}
		int innerColor = Color.argb(alpha, colorComponent, colorComponent, colorComponent); 
		int outerColor = Color.argb(alpha, 0xf0-65, 0xf0-65, 0xf0-65); 
		int strokeColor = Color.argb(alpha, colorComponent, colorComponent, colorComponent); 
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int w = this.getWidth();
		int h = this.getHeight();
		// The larger side sets the size, and the pie's diameter is half of it. For a 200 by 100
		// pixel view, radius is 100 and the oval spans x 50 to 150 and y 0 to 100.
		int size = w;
		if(size< h){
			size = h;
		}		
		
		float radius = (int) (size * 0.5f);
		RectF oval = new RectF(w/2-radius/2,h/2-radius/2,w/2-radius/2+radius,h/2-radius/2+radius);
		// inner oval that is cleared to leave a ring
		float hole = radius * 0.5f;
		float hole_half = hole/2.0f;
		RectF holeOval = new RectF(w/2-hole_half,h/2-hole_half, w/2-hole_half + hole, h/2-hole_half + hole);
		int total = 0;
		for(int i:segments){
			total+= i;
		}
		
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		strokePaint.setStrokeWidth(0.5f);
		strokePaint.setColor(strokeColor);
		
		if(value==0){
			return;
		}
		canvas.save();
		for(int i=0;i<1;i++){
		int num = segments[i];
		
		float sweepAngle = 0;
		if(total!=0){
			// With segments summing to 100, a value of 40 gives 40*360/100 = 144 degrees, swept
			// clockwise from 270, the top of the circle.
			sweepAngle = (float)(num*360)/ total;
		}
		paint.setShader(new RadialGradient(getWidth() / 2,  
                getHeight() / 2, radius, new int[] { innerColor,outerColor }, new float[] { 0f, 1f },  
                Shader.TileMode.CLAMP));  
		
		canvas.drawArc(oval, 270, sweepAngle, true, paint);
		// CLEAR erases the pixels under the same wedge on the smaller hole oval, leaving only the
		// outer band coloured.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawArc(holeOval, 270, sweepAngle, true, paint);

		}
		
		lastValue = value;
		canvas.restore();
	}
	public SkyPieView(Context context) {
		
		super(context);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	@Override
	public void onDraw(Canvas canvas){
		if(animating||!(value>0&&value<=1.0)){
			return;
		}
		drawLabel(canvas);
		drawPie(canvas);
		drawLabel(canvas);
	}
	public void setValue(double value){
		this.value = value;
		// Values below the last one are raised to it, so progress never moves backwards; with
		// lastValue at 0.5, setValue(0.3) keeps 0.5.
		if(value<lastValue){
			this.value = lastValue;
		}
		int p = (int)(this.value*100);
		segments[0] = p;
		segments[1] = 100 - p;
		lastValue = this.value;
	}

}
