package com.belratix.base.view;

/**
 * A reusable row or page view that is set up for one item (an object or its id).
 */
public interface Setupable {
	void setup(Object itemOrId);
}
