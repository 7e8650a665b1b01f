/*
 * A TextView that always reports itself focused, so behaviour gated on focus, such as marquee
 * scrolling, keeps running without real focus. Focus-loss calls for both the view and the window
 * are not passed to TextView; only focus gains are.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView
        extends TextView {
    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Dropping the loss notification keeps TextView from stopping what it started on gaining
        // focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
