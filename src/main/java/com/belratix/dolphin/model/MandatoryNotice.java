package com.belratix.dolphin.model;

/**
 * A notice that is shown to the player on login.
 */
public class MandatoryNotice {

	public MandatoryNotice() {
	}
}
