/*
 * Stand-in for the analytics SDK (com.umeng.analytics), which cannot be had here. It records and
 * sends nothing: the session calls the activities make are accepted and ignored.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
