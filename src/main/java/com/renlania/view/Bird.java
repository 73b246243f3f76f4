/*
 * Holds the bird's position and its reset, fired and frozen flags, and draws it scaled into its
 * box at the current y. Its size and rest come from the screen size and the battery height;
 * callers move it with setY and bring it back with resetHeight.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class Bird {

	private Bitmap mBitmap;
	private int mWidth;
	private int mHeight;
	private int x;
	private int y;
	private int mRestY;
	private boolean mReset = true;
	private boolean mFired = false;
	private boolean mFrozen = false;
	private float mFireRate = 2.0f;
	private RectF mRect = new RectF();

	// Rests at the bottom centre, just above the battery band; width w/8, aspect kept.
	public Bird(Context context, int w, int h, Bitmap bird, Bitmap cloud, int batteryHeight){
		mBitmap = bird;
		mWidth = w / 8;
		// The height keeps the bitmap's aspect: w = 1080 gives width 135, and a 200 by 150 bitmap
		// then gives height 101.
		mHeight = (int) (mWidth * 1.0f / bird.getWidth() * bird.getHeight());
		x = (w - mWidth) / 2;
		// With h = 1920, a 192 band and height 101 this is y = 1627, the bird's bottom on the
		// band's top.
		mRestY = h - batteryHeight - mHeight;
		y = mRestY;
	}

	public int getX(){
		return x;
	}
	public int getY(){
		return y;
	}
	public void setY(int y){
		this.y = y;
	}
	public int getWidth(){
		return mWidth;
	}
	public int getHeight(){
		return mHeight;
	}

	public void resetHeight(){
		y = mRestY;
		// Only y and mReset change; mFired and mFrozen keep their values until set.
		mReset = true;
	}

	// A bird that has left its rest stays frozen (able to score) until it is reset.
	public void setmReset(boolean reset){
		mReset = reset;
		if(!reset){
			mFrozen = true;
		}
	}
	public boolean ismReset(){
		return mReset;
	}

	public void setFired(boolean fired){
		mFired = fired;
	}
	public boolean getFired(){
		return mFired;
	}

	public void setFrozen(boolean frozen){
		mFrozen = frozen;
	}
	public boolean getFrozen(){
		return mFrozen;
	}

	public void setfireRate(float rate){
		mFireRate = rate;
	}

	public void draw(Canvas canvas){
		// The box is rebuilt from x and y each frame, so setY takes effect on the next draw.
		mRect.set(x, y, x + mWidth, y + mHeight);
		canvas.drawBitmap(mBitmap, null, mRect, null);
	}
}
