package com.belratix.dolphin.model;

/**
 * A timed discount on gem packs. displayPts lists the points of the packs shown, e.g. "100,500".
 */
public class SaleNotice {
	public int discount;
	public int expiredTime;
	public String displayPts;

	public SaleNotice() {
	}
}
