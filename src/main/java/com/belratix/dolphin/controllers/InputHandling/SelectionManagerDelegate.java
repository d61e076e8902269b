/*
 * Supplies the selection handler that taps are routed to, plus two hooks taking an ActionWrapper.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.dolphin.controllers.helpers.ActionWrapper;

public interface SelectionManagerDelegate {
	SelectionHandlerDelegate getSelectionHandler();
	void performAction(ActionWrapper aw);
	void playActionSound(ActionWrapper aw);
}
