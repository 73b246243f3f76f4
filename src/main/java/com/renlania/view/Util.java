/*
 * Multiplies dp by the display density; density 2.75 turns 4 dp into 11.5, which is cut to 11 px.
 */
package com.renlania.view;

import android.content.Context;

public class Util {

	// Rounds half away from zero, so dp2px(c, -x) == -dp2px(c, x).
	public static int dp2px(Context context, int dp){
		float px = dp * context.getResources().getDisplayMetrics().density;
		return (int) (px < 0 ? px - 0.5f : px + 0.5f);
	}
}
