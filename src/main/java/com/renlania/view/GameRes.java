/*
 * Hands out drawable ids for the game; the image arrays are returned as the fields themselves, so
 * a caller that writes into one changes it for every later call. Fish, bubbles and fish directions
 * have six entries each, matched by index, grades five, numbers ten, and the rest are single ids.
 */
package com.renlania.view;

import com.renlania.demogame.R;

// One resource set; the mode argument is ignored.
public class GameRes {

	private int[] mGrade = {R.drawable.game_grade1, R.drawable.game_grade2, R.drawable.game_grade3,
			R.drawable.game_grade4, R.drawable.game_grade5};
	private int[] mFish = {R.drawable.game_fish1, R.drawable.game_fish2, R.drawable.game_fish3,
			R.drawable.game_fish4, R.drawable.game_fish5, R.drawable.game_fish6};
	private int[] mBubble = {R.drawable.game_bubble1, R.drawable.game_bubble2, R.drawable.game_bubble3,
			R.drawable.game_bubble4, R.drawable.game_bubble5, R.drawable.game_bubble6};
	/**
	 * Parallel to mFish: entry i is the direct flag for fish i, alternating sides.
	 */
	private boolean[] mFishDirect = {true, false, true, false, true, false};
	/**
	 * Entry d is the image named for digit d, so a digit indexes it directly.
	 */
	private int[] mNumber = {R.drawable.game_num0, R.drawable.game_num1, R.drawable.game_num2,
			R.drawable.game_num3, R.drawable.game_num4, R.drawable.game_num5, R.drawable.game_num6,
			R.drawable.game_num7, R.drawable.game_num8, R.drawable.game_num9};

	public int[] getmGrade(){
		return mGrade;
	}
	public int[] getmFish(int mode){
		return mFish;
	}
	public int[] getmBubble(int mode){
		return mBubble;
	}
	public boolean[] getmFishDirect(int mode){
		return mFishDirect;
	}
	public int[] getmNumber(){
		return mNumber;
	}
	public int getmCloud(){
		return R.drawable.game_cloud;
	}
	public int getmBg(){
		return R.drawable.game_bg;
	}
	public int getmBird(){
		return R.drawable.game_bird;
	}
	public int getmTimer(){
		return R.drawable.game_timer;
	}
	public int getmBattery(){
		return R.drawable.game_battery;
	}
	public int getoffset(){
		// Always 0.
		return 0;
	}
	public int getmPreBitmap1(){
		return R.drawable.game_pre1;
	}
	public int getmPreBitmap2(){
		return R.drawable.game_pre2;
	}
	public int getmPreBitmap3(){
		return R.drawable.game_pre3;
	}
}
