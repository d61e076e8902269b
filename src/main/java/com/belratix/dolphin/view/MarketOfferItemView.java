/*
 * Market tile that uses only the base behavior with the offer layout; a tap does nothing because
 * the hook is not overridden.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;

public class MarketOfferItemView extends MarketItemViewBase {

	public MarketOfferItemView(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayout()
	{
		return R.layout.market_offer_item_view;
	}


}
