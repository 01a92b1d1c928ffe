/*
 * Provides a static hook that accepts the main activity and does nothing.
 */
package jp.telvotix.r32gamedev.raygraze;

import android.app.Activity;

class ActivityHook {

	public static void attachActivity(Activity mainActivity) {

	}
}
