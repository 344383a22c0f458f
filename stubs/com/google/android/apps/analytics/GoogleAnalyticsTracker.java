/* Stand-in for the Google Analytics tracker: queues page views; dispatch sends them to the log. */
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private final List<String> pageViews = new ArrayList<String>();

	public synchronized void trackPageView(String page) { pageViews.add(page); }

	public synchronized void dispatch() {
		for (String page : pageViews) Log.i("Analytics", page);
		pageViews.clear();
	}
}
