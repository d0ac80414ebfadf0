// Stand-in for the MobclickAgent of the outside Umeng analytics library (not the real one):
// the calls the app makes do nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void update(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
