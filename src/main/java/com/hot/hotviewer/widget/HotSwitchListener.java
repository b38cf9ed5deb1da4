/*
 * Receives a switch's new state each time it changes; true means on.
 */
package com.hot.hotviewer.widget;

public interface HotSwitchListener {
	void onSwitched(boolean isSwitchOn);
}
