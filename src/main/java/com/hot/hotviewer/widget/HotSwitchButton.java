/*
 * Turns the toggle's checked-change callback into a single boolean callback, so callers learn only
 * the new on or off state.
 */
package com.hot.hotviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * A two-state button that shows its state as a word (textOn, textOff) and tells its listener of
 * each change.
 */
public class HotSwitchButton extends ToggleButton {

	public HotSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier checked-change listener. It fires on every change, including changes
	 * made by setChecked in code.
	 */
	public void setOnSwitchStateListener(final HotSwitchListener listener) {
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listener.onSwitched(isChecked);
			}
		});
	}
}
