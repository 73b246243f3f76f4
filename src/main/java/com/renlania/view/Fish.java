/*
 * Places a fish in one of three lanes, lets the caller move it sideways with setX, tests its
 * overlap with the bird, and draws either the fish or, once frozen, the cloud bitmap. mFishIndex
 * keeps the index passed in, for the caller.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class Fish {

	private Bitmap mFish;
	private Bitmap mCloud;
	private int mWidth;
	private int mHeight;
	private int x;
	private int y;
	private boolean mDirect;
	private boolean mFrozen = false;
	private int mFishIndex;
	private RectF mRect = new RectF();

	// Lanes 1 to 3 split the bird's flight, from below the bubbles (h/20 + w/5) to the bird's
	// rest, lane 1 highest. Lanes 1 and 3 sit in the bird's column; lane 2 starts off-screen on
	// the side it swims from.
	public Fish(Context context, int w, int h, Bitmap fish, Bitmap cloud, int lane, boolean direct, int fishIndex){
		mFish = fish;
		mCloud = cloud;
		mDirect = direct;
		mFishIndex = fishIndex;
		mWidth = w / 8;
		mHeight = (int) (mWidth * 1.0f / fish.getWidth() * fish.getHeight());
		int top = h / 20 + w / 5;
		int rest = h - h / 10 - w / 8;
		// With w = 1080 and h = 1920: top 312, rest 1593, lane 2 centre 312 + 1281 * 2 / 4 = 952,
		// then half the height is taken off to centre the fish there.
		y = top + (rest - top) * lane / 4 - mHeight / 2;
		if(lane == 2){
			// direct true starts just past the left edge at -mWidth; false starts just past the
			// right edge at w.
			x = direct ? -mWidth : w;
		}else{
			x = (w - mWidth) / 2;
		}
	}

	public boolean getmLeft(){
		return mDirect;
	}
	public int getX(){
		return x;
	}
	public void setX(int x){
		this.x = x;
	}
	public int getWidth(){
		return mWidth;
	}
	public int getFishIndex(){
		return mFishIndex;
	}

	public boolean touchBird(Bird bird){
		// Strict box overlap: boxes that only share an edge do not touch.
		return x < bird.getX() + bird.getWidth() && bird.getX() < x + mWidth
				&& y < bird.getY() + bird.getHeight() && bird.getY() < y + mHeight;
	}

	public void setFrozen(boolean frozen){
		mFrozen = frozen;
	}
	public boolean getFrozen(){
		return mFrozen;
	}

	public void draw(Canvas canvas){
		mRect.set(x, y, x + mWidth, y + mHeight);
		// A frozen fish shows the cloud bitmap in the same box.
		canvas.drawBitmap(mFrozen ? mCloud : mFish, null, mRect, null);
	}
}
