package com.belratix.dolphin.model;

/**
 * A tab of the market.
 */
public class MarketTab {

	public MarketTab() {
	}
}
