/*
 * Clears the adapter whenever the list is detached from its window, so a detached list does not
 * keep holding its adapter or item views.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views along with the adapter; if the
		// view is attached again it shows nothing until an adapter is set anew.
		swapAdapter(null,true);
	}
}
