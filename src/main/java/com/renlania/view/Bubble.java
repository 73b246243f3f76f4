/*
 * Draws a bubble image along the top of the screen and, once it has counted, a grade image inside
 * it. setShake(true) starts a ten-frame wobble and moves to the next grade; draw counts the wobble
 * down, so it lasts ten draws.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class Bubble {

	private Bitmap mBitmap;
	private int mRsid;
	private Bitmap[] mGrades;
	private int mGradeCount;
	private int mGradeIndex = -1;//-1: no count image yet
	private int mShake = 0;//frames of shaking left
	private int mSize;
	private int x;
	private int y;
	private RectF mRect = new RectF();

	// Bubble index 1 to 3 is centred at index/4 of the width, along the top.
	public Bubble(Context context, int w, int h, Bitmap bitmap, int rsid, Bitmap[] grades, int gradeCount, int index){
		mBitmap = bitmap;
		mRsid = rsid;
		mGrades = grades;
		mGradeCount = gradeCount;
		mSize = w / 5;
		// With w = 1080 and index 2: size 216 and x = 540 - 108 = 432, centred.
		x = w * index / 4 - mSize / 2;
		y = h / 20;
	}

	public void setShake(boolean shake){
		if(shake){
			mShake = 10;
			// The grade stops at the last image: with five grades it goes -1, 0 and on to 4, then
			// stays at 4.
			if(mGradeIndex < mGradeCount - 1){
				mGradeIndex++;
			}
		}else{
			mShake = 0;
		}
	}

	public void reSet(){
		mShake = 0;
		mGradeIndex = -1;
	}

	public void resetBitmap(Bitmap bitmap, int rsid){
		mBitmap = bitmap;
		mRsid = rsid;
	}

	public void draw(Canvas canvas){
		int dx = 0;
		if(mShake > 0){
			// Moves 6 pixels right, then left, on alternate frames, starting right at 10.
			dx = mShake % 2 == 0 ? 6 : -6;
			mShake--;
		}
		mRect.set(x + dx, y, x + dx + mSize, y + mSize);
		canvas.drawBitmap(mBitmap, null, mRect, null);
		if(mGradeIndex >= 0){
			// The grade fills the middle half: a 216 bubble gets a 108 square, inset 54 on each
			// side.
			mRect.inset(mSize / 4, mSize / 4);
			canvas.drawBitmap(mGrades[mGradeIndex], null, mRect, null);
		}
	}
}
