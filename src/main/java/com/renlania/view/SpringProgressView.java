/*
 * Draws an alarm-clock bitmap in a square one sixth of the width, inset 8 dp from the top and
 * right edges. A red pointer runs from the square's centre at an angle set by the value passed to
 * draw.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renlania.utils.DateUtil;

// The alarm clock in the top-right corner.
public class SpringProgressView {

	private Bitmap mAlarm;
	private long mStartMills = 0;
	private RectF mRect;
	private Paint mPaint = new Paint();

	public SpringProgressView(Context context, int w, int h, Bitmap alarm){
		mAlarm = alarm;
		int size = w / 6;
		int margin = Util.dp2px(context, 8);
		mRect = new RectF(w - size - margin, margin, w - margin, margin + size);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(Util.dp2px(context, 2));
	}

	public void startTimer(){
		mStartMills = DateUtil.getCurrentTimeMillis();
	}

	// Value 100 to 1100 turns the pointer once round, clockwise from twelve o'clock.
	public void draw(Canvas canvas, int value){
		canvas.drawBitmap(mAlarm, null, mRect, null);
		// Value 350 gives 360·250/1000 − 90 = 0 degrees, pointing to three o'clock; value 100
		// gives −90, straight up.
		double a = Math.toRadians(360.0 * (value - 100) / 1000 - 90);
		// The pointer reaches 40% of the face width.
		float len = mRect.width() * 0.4f;
		float cx = mRect.centerX();
		float cy = mRect.centerY();
		canvas.drawLine(cx, cy, cx + (float) (len * Math.cos(a)), cy + (float) (len * Math.sin(a)), mPaint);
	}
}
