package com.belratix.dolphin.model;

/**
 * An item that can be sent as a gift.
 */
public class GiftItem {

	public GiftItem() {
	}
}
