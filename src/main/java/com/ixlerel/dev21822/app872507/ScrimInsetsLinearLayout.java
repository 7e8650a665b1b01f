/*
 * A LinearLayout that paints a scrim drawable over the areas covered by system window insets,
 * using the same attributes as ScrimInsetsFrameLayout. fitSystemWindows stores a copy of the
 * insets, enables drawing when a drawable is set and schedules a redraw. draw renders the children
 * and then paints four strips over them, top and bottom at full width and the sides between them.
 * The drawable is its callback only while attached.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Composite LinearLayout which draws scrim on top of the system window decor.
 */
public class ScrimInsetsLinearLayout
        extends LinearLayout {
    /**
     * Read from the ScrimInsetsFrameLayout styleable's insetForeground attribute; null means no
     * scrim is painted.
     */
    private Drawable scrimDrawable;

    /**
     * Scratch rectangle reused for all four strips to avoid allocating during draw.
     */
    private Rect tempBounds = new Rect();

    /**
     * Last insets received; null until fitSystemWindows runs, and draw paints nothing until then.
     */
    private Rect lastInsets;

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(final Context context,
                                   final AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs,
                                   final int defStyle) {

        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(final Context context, final AttributeSet attrs,
                                    final int defStyle) {

        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Drawing starts disabled and is enabled by fitSystemWindows once a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {

            final int count = canvas.save();
            // Moves by the scroll offset so the strips stay on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top inset.
            tempBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom inset.
            tempBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left inset.
            tempBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right inset.
            tempBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean
    fitSystemWindows(final Rect insets) {

        // A private copy keeps later changes to the passed Rect from affecting draw.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True consumes the insets so children do not apply them themselves.
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registered while attached so the drawable can request invalidation, and removed on
            // detach so it stops referring to this view.
            scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets a callback to receive information about system window insets.
     */
    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
