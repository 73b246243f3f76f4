/*
 * Logs every message at error level through android.util.Log.
 */
package com.renlania.ble.utility;

import android.util.Log;

public class DebugLogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
