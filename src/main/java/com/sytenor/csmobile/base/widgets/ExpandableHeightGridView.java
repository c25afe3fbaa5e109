/*
 * A GridView that, once expanded, measures itself tall enough for every row and writes that height
 * into its own layout params, so the parent lays out all rows instead of a scrolling grid. When
 * not expanded it measures like a plain GridView.
 */
package com.sytenor.csmobile.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {
	boolean expanded = false;

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// Measure with a very large height limit so every row gets laid out
			int expandSpec = MeasureSpec.makeMeasureSpec( 0x0FFFFFF, MeasureSpec.AT_MOST );
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Setting the flag doesn't request a layout, so the change takes effect at the next measure
	 * pass.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
