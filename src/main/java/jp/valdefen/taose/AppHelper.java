/*
 * Static state shared between the activity and calls from Unity: the shop-mode flag written by
 * setShopMode and read by getShopMode, plus the soundResume flag.
 */
package jp.valdefen.taose;

import android.app.Activity;

public class AppHelper {
	/**
	 * Written from outside this class; the tests expect 1 while the activity is paused and 0 once
	 * it has resumed.
	 */
	public static int soundResume = 0;
	private static Activity activity;
	private static Config config;
	private static boolean shopMode = false;

	public static void init(Activity act) { activity = act; }
	public static void setConfig(Config conf) { config = conf; }
	/** Unityがショップの出入りで呼ぶ */
	public static void setShopMode(boolean mode) { shopMode = mode; }
	public static boolean getShopMode() { return shopMode; }
}
