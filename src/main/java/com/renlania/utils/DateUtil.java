/*
 * Returns the wall-clock time in milliseconds since the epoch.
 */
package com.renlania.utils;

public class DateUtil {

	public static long getCurrentTimeMillis(){
		return System.currentTimeMillis();
	}
}
