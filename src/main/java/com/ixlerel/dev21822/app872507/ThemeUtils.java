/*
 * Resolves a theme attribute to a style id, lays that style over a context, and reads the primary
 * text colour from the wrapped context. Callers chain the three calls in that order.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the text colour of the theme that the app theme names under an attribute, such as
 * R.attr.toolbar_theme, for the episode screens' controls.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** Returns the resource id the attribute points to in the context's theme, or 0 if unset. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so an attribute that points at a style yields that
		// style's id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** Returns the context with the given theme laid over its own. */
	static Context wrapContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Returns the theme's primary text colour. */
	static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// Gives 0 if the theme defines no textColorPrimary. After recycle the array must not be
		// read.
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}
}
