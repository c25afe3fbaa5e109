/*
 * An ImageButton on a fixed checkbox background that shows one of three images for the CheckState
 * passed to setCheckedState. It stores no state itself, so callers must keep the current state and
 * pass it in again.
 */
package com.sytenor.csmobile.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import app.resources.AppIcons;
import app.data.CheckState;

public class ThreeStateCheckbox extends ImageButton {
	private int checkedImageRes = AppIcons.checkboxChecked;
	private int semiCheckedImageRes = AppIcons.checkboxSemiChecked;
	private int uncheckedImageRes = AppIcons.checkboxUnchecked;

	public ThreeStateCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(AppIcons.checkboxBackground);
	}

	/**
	 * Any state other than CHECKED or SEMI_CHECKED shows the unchecked image; a null state throws
	 * NullPointerException.
	 */
	public void setCheckedState(CheckState state) {
		if (state.equals(CheckState.CHECKED)) {
			setImageResource(this.checkedImageRes);
		} else if (state.equals(CheckState.SEMI_CHECKED)) {
			setImageResource(this.semiCheckedImageRes);
		} else {
			setImageResource(this.uncheckedImageRes);
		}
	}
}
