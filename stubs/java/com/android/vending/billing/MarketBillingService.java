/*
 * STAND-IN for outside code: the phone's market billing service (the store app that takes
 * payments for in-app purchases), which cannot be had here. It takes no payment: billing is
 * answered as not supported, and a purchase request as not paid.
 */
package com.android.vending.billing;

import android.content.Context;

public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	public static MarketBillingService bind(Context context) {
		return new MarketBillingService();
	}

	public int checkBillingSupported() {
		return RESULT_BILLING_UNAVAILABLE;
	}

	public int requestPurchase(String productId, int quantity) {
		return RESULT_BILLING_UNAVAILABLE;
	}
}
