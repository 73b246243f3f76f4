/*
 * Draws four lines of debug text, serial, version, temperature and battery, in white at the top
 * left, one text size apart. The serial stays empty until setDebug supplies all four values.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DebugBox {

	private String mSerial = "";
	private String mVersion;
	private String mTemp;
	private String mBattery;
	private int mTextSize;
	private Paint mPaint = new Paint();

	public DebugBox(Context context, int w, int h, String version, String temp, String battery){
		mVersion = version;
		mTemp = temp;
		mBattery = battery;
		mTextSize = Util.dp2px(context, 12);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(mTextSize);
	}

	public void setDebug(String serial, String version, String temp, String battery){
		mSerial = serial;
		mVersion = version;
		mTemp = temp;
		mBattery = battery;
	}

	public void draw(Canvas canvas){
		String[] lines = {mSerial, mVersion, mTemp, mBattery};
		for(int i = 0; i < lines.length; i++){
			// x is one text size in from the edge; the baselines sit 2 to 5 text sizes down.
			canvas.drawText(lines[i], mTextSize, mTextSize * (i + 2), mPaint);
		}
	}
}
