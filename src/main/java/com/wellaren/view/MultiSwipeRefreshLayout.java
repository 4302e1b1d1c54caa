package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose swipe starts when one of the given children is shown and at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	public int[] swipeableChildIds = new int[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildIds = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : swipeableChildIds) {
			View child = findViewById(id);
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
