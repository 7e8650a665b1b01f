package com.ixlerel.dev21822.app872507;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. An interstitial's
 * follow-up launch runs at once.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout layout, AdSettings.PlacementType placement) {
	}

	public static void showInterstitial(Activity activity, Runnable then) {
		then.run();
	}

	public static void reset() {
	}
}
