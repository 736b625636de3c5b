/*
 * Stand-in for the push service's client (a push service is not rebuilt here): the calls the
 * activities make on resume and pause, doing nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
