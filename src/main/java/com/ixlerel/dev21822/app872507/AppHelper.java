/*
 * Looks up the screen's theme, the app's label and the top-level screens, which are listed by
 * class name in R.array.activity_000_classes; a screen's index in that array is what getSourceId
 * gives and getSourceLabel takes.
 */
package com.ixlerel.dev21822.app872507;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * App-wide lookups: the screen's theme, the app's name, and the top-level screens of
 * R.array.activity_000_classes by index.
 */
public final class AppHelper {

	private AppHelper() {
	}

	/** The theme resource of the activity, or of the application when it has none of its own. */
	public static int getThemeResId(Context context) {
		try {
			// A Context that is not an Activity throws ClassCastException here and gets the
			// application's theme.
			return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException | ClassCastException e) {
			return context.getApplicationInfo().theme;
		}
	}

	public static String getAppName(Context context, int themeResId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Index of the class in R.array.activity_000_classes, -1 if it is not there. */
	public static int getSourceId(Context context, String className) {
		// indexOf gives the first match, so a class listed twice always maps to its first index.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/** The manifest label of the screen at that index, or "" when there is none. */
	public static String getSourceLabel(Context context, int sourceId) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (sourceId < 0 || sourceId >= classes.length) {
			return "";
		}
		PackageManager pm = context.getPackageManager();
		try {
			// The ComponentName uses the context's package, so a class not declared in the
			// manifest ends in NameNotFoundException and an empty label.
			return pm.getActivityInfo(new ComponentName(context, classes[sourceId]), 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
