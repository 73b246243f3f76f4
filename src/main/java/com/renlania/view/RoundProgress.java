/*
 * Draws a yellow progress ring near the bottom centre, with an eye bitmap riding its leading end.
 * The constructor sets up the paint and the position, resetYOffset moves the ring, and draw
 * renders one value.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundProgress {

	private Bitmap mEye;
	private int mWidth;
	private int mHeight;
	private int mBatteryHeight;
	private int mRadius;
	private float cx;
	private float cy;
	private Paint mPaint = new Paint();
	private RectF mOval = new RectF();
	private RectF mEyeRect = new RectF();

	public RoundProgress(Context context, int w, int h, Bitmap eye, int yOffset, int batteryHeight){
		mEye = eye;
		mWidth = w;
		mHeight = h;
		mBatteryHeight = batteryHeight;
		// Integer division: a 1080 px width gives a 108 px radius.
		mRadius = w / 10;
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Util.dp2px(context, 4));
		mPaint.setColor(Color.YELLOW);
		resetYOffset(yOffset);
	}

	// The ring sits around the bird's rest, just above the battery band; a positive yOffset lifts it.
	public void resetYOffset(int yOffset){
		cx = mWidth / 2f;
		cy = mHeight - mBatteryHeight - mRadius - yOffset;
		mOval.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
	}

	// Fills value of 100 clockwise from the top, the eye at the arc's head.
	public void draw(Canvas canvas, int value){
		float sweep = 360f * value / 100;
		canvas.drawArc(mOval, -90, sweep, false, mPaint);
		// Turning the sweep back into an angle measured from the top puts the eye on the arc's
		// end; value 25 gives sweep 90 and angle 0, so the eye sits at cx + radius, cy.
		double a = Math.toRadians(sweep - 90);
		float ex = cx + (float) (mRadius * Math.cos(a));
		float ey = cy + (float) (mRadius * Math.sin(a));
		// The eye square's side is half the radius.
		float half = mRadius / 4f;
		mEyeRect.set(ex - half, ey - half, ex + half, ey + half);
		canvas.drawBitmap(mEye, null, mEyeRect, null);
	}
}
