package com.misarel.safekeyboard;

import android.util.Log;

/**
 * The library's logging, through android.util.Log.
 */
public class LogS {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
