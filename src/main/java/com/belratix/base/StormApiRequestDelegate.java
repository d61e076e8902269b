package com.belratix.base;

/**
 * Receives the reply of a StormApi call, on the UI thread, never with null.
 */
public interface StormApiRequestDelegate {
	void apiCalledWithResult(StormHashMap result);
}
