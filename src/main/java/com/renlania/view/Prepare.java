/*
 * Draws one of three tip images, chosen by a frame counter, centred on the screen at half the
 * screen's width. Each draw call moves the counter on by one, and setCount restarts or ends the
 * sequence.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

// Three tips in turn, 100 frames each; the count stops at 300 (nothing drawn).
public class Prepare {

	private Bitmap mBitmap1;
	private Bitmap mBitmap2;
	private Bitmap mBitmap3;
	/**
	 * Starting at 300 keeps draw idle until setCount lowers the count.
	 */
	private int mCount = 300;
	private int mWidth;
	private int mHeight;
	private RectF mRect = new RectF();

	public Prepare(Context context, int w, int h, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3){
		mBitmap1 = bitmap1;
		mBitmap2 = bitmap2;
		mBitmap3 = bitmap3;
		mWidth = w;
		mHeight = h;
	}

	public int getCount(){
		return mCount;
	}

	public void setCount(int count){
		mCount = count;
	}

	public void draw(Canvas canvas){
		if(mCount >= 300){
			return;
		}
		Bitmap b = mCount < 100 ? mBitmap1 : (mCount < 200 ? mBitmap2 : mBitmap3);
		float bw = mWidth / 2f;
		// The height keeps the bitmap's aspect ratio: w 1080, h 1920 and a 400×200 image give bw
		// 540, bh 270, rect 270,825 to 810,1095.
		float bh = bw / b.getWidth() * b.getHeight();
		mRect.set((mWidth - bw) / 2, (mHeight - bh) / 2, (mWidth + bw) / 2, (mHeight + bh) / 2);
		canvas.drawBitmap(b, null, mRect, null);
		mCount++;
	}
}
