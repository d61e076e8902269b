package com.belratix.base.util;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

/**
 * In-app purchases through the market billing service. When the service does not support
 * billing, the gem store uses its web page instead.
 */
public class StoreManager {
	public static interface Delegate {
		public void processTransaction();
		public void transactionCanceled(boolean userCanceled);
	}

	private static StoreManager instance = null;

	private Context context = null;
	private MarketBillingService billingService = null;
	private Boolean iapSupported = null;
	private boolean hasProductsOnSale = false;

	public static StoreManager instance() {
		if (instance == null)
			instance = new StoreManager();
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
		billingService = null;
	}

	private MarketBillingService billingService() {
		if (billingService == null)
			billingService = MarketBillingService.bind(context != null ? context : AppBase.instance());
		return billingService;
	}

	public boolean hasProductsOnSale() {
		return hasProductsOnSale;
	}

	public void setHasProductsOnSale(boolean value) {
		hasProductsOnSale = value;
	}

	/**
	 * Asks the billing service again on the next isIAPSupported.
	 */
	public void resetIAPSupported() {
		iapSupported = null;
	}

	public boolean isIAPSupported() {
		if (iapSupported == null)
			iapSupported = AppConfig.ENABLE_IAP && billingService().checkBillingSupported() == MarketBillingService.RESULT_OK;
		return iapSupported;
	}

	/**
	 * False when the purchase could not be started; the delegate then hears nothing.
	 */
	public boolean buyItem(String productId, int quantity, Delegate delegate) {
		if (!isIAPSupported())
			return false;
		int result = billingService().requestPurchase(productId, quantity);
		if (result == MarketBillingService.RESULT_BILLING_UNAVAILABLE)
			return false;

		delegate.processTransaction();
		// Gems are credited only by the game server once it has checked a paid purchase, and
		// this client has no such check, so every answer ends the transaction unpaid.
		delegate.transactionCanceled(result == MarketBillingService.RESULT_USER_CANCELED);
		return true;
	}
}
