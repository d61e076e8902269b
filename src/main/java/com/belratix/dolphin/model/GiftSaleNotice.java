package com.belratix.dolphin.model;

/**
 * A sale notice for gifts.
 */
public class GiftSaleNotice extends SaleNotice {

	public GiftSaleNotice() {
	}
}
