/* Stand-in for the AdMob banner: a plain yellow bar that reads as an ad. */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.YELLOW);
		setTextColor(Color.BLACK);
	}

	/**
	 * Ignores the request and sets fixed text, unlike AdMob, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		setText("広告 (AD)");
	}
}
