/*
 * Static intent builders for external links, SMS targets and the app's own screens by class name.
 */
package com.ixlerel.dev21822.app872507;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for links the Website screen does not load itself.
 */
public final class IntentHelper {

	private IntentHelper() {
	}

	/** Opens the URL in whatever app views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** A message to the sms or smsto address. */
	public static Intent createIntent(Uri uri, String scheme) {
		// Only the part after the colon is kept, so an sms or smsto address is rebuilt under the
		// given scheme.
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
	}

	/**
	 * Opens the app's screen that an internal link names: andromo://&lt;screen class&gt;[/page],
	 * the page going to the screen as its NAVIGATION_PAGE. False when no screen of the app has
	 * that name.
	 */
	public static boolean openInternalLink(Activity activity, Uri uri) {
		String screen = activity.getPackageName() + "." + uri.getHost();
		// A negative id from AppHelper.getSourceId counts as no such screen.
		if (AppHelper.getSourceId(activity, screen) < 0) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, screen);
		// getPath keeps its leading slash, so host Foo with path /bar opens <package>.Foo with the
		// page "/bar".
		intent.putExtra("com.ixlerel.dev21822.app872507.NAVIGATION_PAGE", uri.getPath());
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
