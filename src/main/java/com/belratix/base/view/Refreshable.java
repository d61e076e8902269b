package com.belratix.base.view;

/**
 * A view or screen that can reload what it shows.
 */
public interface Refreshable {
	void refresh();
}
