package com.belratix.base.util;

/**
 * One gem pack of the store, filled from server data by field name.
 */
public class ProductInfo {
	public String id;
	public int points;
	public float price;
	public float normalPrice;
	public int discount;

	public ProductInfo() {
	}
}
