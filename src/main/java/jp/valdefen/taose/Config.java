/*
 * Reads app settings from the private preferences file config. At construction it records the
 * installed version code while keeping the previous launch's value. Getters read preferences on
 * every call; setters save asynchronously with apply.
 */
package jp.valdefen.taose;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class Config {
	private final SharedPreferences pref;
	private final int lastVersionCode;	//!< 初回起動は0

	public Config(Context context) {
		pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Read before the new code is written, so it holds the previous launch's version: 0 when
		// the key is absent, as on a first install or after the preferences are cleared.
		lastVersionCode = pref.getInt("versionCode", 0);
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			pref.edit().putInt("versionCode", versionCode).apply();
		} catch (PackageManager.NameNotFoundException e) {
			// When the lookup fails, the stored code is left as it was; lastVersionCode has
			// already been read.
			Log.e("Config", "no package info", e);
		}
	}

	public int getLastVersionCode() { return lastVersionCode; }
	public boolean getEnableAdView() { return pref.getBoolean("enableAdView", true); }
	public void setEnableAdView(boolean enable) { pref.edit().putBoolean("enableAdView", enable).apply(); }
	public boolean getScreenLockMode() { return pref.getBoolean("screenLockMode", false); }
	/**
	 * Empty until a present is first shown; HttpHelper compares it with today's date string.
	 */
	public String getDailyPresentDate() { return pref.getString("dailyPresentDate", ""); }
	public void setDailyPresentDate(String date) { pref.edit().putString("dailyPresentDate", date).apply(); }
}
