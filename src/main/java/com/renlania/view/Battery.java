/*
 * Draws one bitmap stretched over the bottom tenth of the screen; its height also sets where the
 * bird rests.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

// The band along the bottom of the screen.
public class Battery {

	private Bitmap mBitmap;
	private int mHeight;
	private RectF mRect;

	public Battery(Context context, int w, int h, Bitmap bitmap){
		mBitmap = bitmap;
		// With h = 1920 the band is 192 pixels, from y = 1728 to 1920.
		mHeight = h / 10;
		mRect = new RectF(0, h - mHeight, w, h);
	}

	public int getmHeight(){
		return mHeight;
	}

	public void resetBitmap(Bitmap bitmap){
		mBitmap = bitmap;
	}

	public void draw(Canvas canvas){
		canvas.drawBitmap(mBitmap, null, mRect, null);
	}
}
