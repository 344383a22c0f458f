/*
 * Static wrapper around a single GoogleAnalyticsTracker. trackPageView queues a page and dispatch
 * sends the queue; init must run first, or the other calls throw NullPointerException.
 */
package jp.valdefen.taose;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * @brief Google Analytics
 */
public class AnalyticsHelper {
	private static GoogleAnalyticsTracker tracker;

	public static void init(Activity activity) { tracker = new GoogleAnalyticsTracker(); }
	public static void trackPageView(String page) { tracker.trackPageView(page); }
	public static void dispatch() { tracker.dispatch(); }
}
