/*
 * Dialog advertising a timed gem sale. It shows a discount tag and a countdown from the
 * SaleNotice, and fills up to three purchase slots by matching the notice's comma-separated point
 * amounts against the market product list. Each slot's buy button carries its product id as a tag.
 * buyGems either starts a store purchase with this dialog as the StoreManager delegate or, for an
 * empty tag or when in-app billing is unavailable, switches to BuyGemsView. The delegate callbacks
 * toggle the processing indicator and report the result, and dismiss stops the timer before
 * closing.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;

public class SaleDialogView extends DialogView implements StoreManager.Delegate {
	protected SaleNotice saleNotice;
	protected ImageView saleTagImage;
	private TimerView timerView;
	protected View buyStyleAView;
	protected View buyStyleBView;
	protected TextView[] pointsTexts;
	protected TextView[] normalPriceTexts;
	protected TextView[] priceTexts;
	protected ImageButton[] buyButtons;
	protected ImageButton buyButton;
	
	public SaleDialogView(Context context, SaleNotice saleNotice) {
		super(context);
		this.saleNotice = saleNotice;

		Resources resources = getResources();
		String packageName = context.getPackageName();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sale_dialog_view, this, true);
		
		View closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		saleTagImage = (ImageView)findViewById(R.id.sale_tag_image);
		// The drawable is resolved by name from the discount, so a discount of 30 looks up
		// "dialog_sale_tag_30"; a name with no matching resource resolves to id 0.
		int imageId = resources.getIdentifier("dialog_sale_tag_" + saleNotice.discount, "drawable", packageName);
		saleTagImage.setImageResource(imageId);
		
        timerView = (TimerView)findViewById(R.id.timer_view);
        timerView.setExpiredTime(saleNotice.expiredTime);

		View buyView = findViewById(R.id.buy_view);
		
		pointsTexts = new TextView[3];
		normalPriceTexts = new TextView[3];
		priceTexts = new TextView[3];
		buyButtons = new ImageButton[3];

		// Each comma-separated entry must be a plain integer, since Integer.parseInt rejects
		// spaces or other text.
		String[] values = saleNotice.displayPts.split(",");
		int count = 0;
		String fpName = "Gems";

		ArrayList<ProductInfo> infos = GameContext.instance().androidMarketProductInfos;
		// count advances only when a product with exactly that point value exists, so unmatched
		// values leave no gap. For "100,999,250" with no 999 product, 100 fills slot 1 and 250
		// fills slot 2. Once three slots are filled, any further values are ignored.
		for(String v : values) {
			if(count >= 3)
				break;
			
			int points = Integer.parseInt(v);
			
			ProductInfo product = null;
			for(ProductInfo info : infos) {
				if(info.points == points) {
					product = info;
					break;
				}
			}
			if(product == null)
				continue;
			
			count++;
			// Slots are numbered from 1 and matched to view ids by name, from points_text_1 to
			// buy_button_3; each lookup is null-checked, so a layout may leave any of these views
			// out.
			int viewIndex = count;
			
			TextView textView = (TextView)buyView.findViewById(resources.getIdentifier("points_text_" + viewIndex, "id", packageName));
			if(textView != null) {
				textView.setText(v + " " + fpName);
			}

			textView = (TextView)buyView.findViewById(resources.getIdentifier("normal_price_text_" + viewIndex, "id", packageName));
			if(textView != null)
				textView.setText("$" + String.valueOf(product.normalPrice));

			textView = (TextView)buyView.findViewById(resources.getIdentifier("price_text_" + viewIndex, "id", packageName));
			if(textView != null)
				textView.setText("$" + String.valueOf(product.price));

			ImageButton btn = (ImageButton)buyView.findViewById(resources.getIdentifier("buy_button_" + viewIndex, "id", packageName));
			if(btn != null) {
				btn.setTag(product.id);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buyGems(v);
					}
				});
			}
		}
		
		// The general buy button gets an empty tag, which buyGems treats as a request for the full
		// BuyGemsView.
		buyButton = (ImageButton)buyView.findViewById(R.id.buy_button);
		if(buyButton != null) {
			buyButton.setTag("");
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buyGems(v);
				}
			});
		}
	}

	/**
	 * The product id comes from the tapped button's tag. If buyItem returns false, the processing
	 * indicator is cleared in case it had been turned on.
	 */
	public void buyGems(View v) {
		String productId = v.getTag().toString();
		if(productId.length() == 0 || StoreManager.instance().isIAPSupported() == false) {
			dismiss();
			BuyGemsView dialog = new BuyGemsView(AppBase.instance().currentActivity());
			dialog.show();
			return;
		}
		
		if(StoreManager.instance().buyItem(productId, 1, this) == false)
			ViewUtil.setProcessing(false);
	}
	
	/**
	 * Store delegate callback that turns the processing indicator on; the response and cancel
	 * callbacks below turn it off first.
	 */
	public void processTransaction() {
		ViewUtil.setProcessing(true);
	}
	
	/**
	 * Shows the outcome dialog built from the store's data, then refreshes the current
	 * MarketActivity, if that is the activity on screen, so it reflects the purchase.
	 */
	public void processTransactionResponse(StormHashMap data) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(getContext(), data);
		if(AppBase.instance().currentActivity() instanceof MarketActivity)
			((MarketActivity)AppBase.instance().currentActivity()).refresh();
	}
	
	/**
	 * The failure message appears only when err is false; with err true, only the indicator is
	 * cleared.
	 */
	public void transactionCanceled(boolean err) {
		ViewUtil.setProcessing(false);
		if(err == false) {
			MessageDialogView dialog = MessageDialogView.getView(getContext(),
					"header_failure.png",
					"Purchase failed. Please try again.",
					null,
					null,
					null);
			dialog.show();
		}
	}
	
	/**
	 * Cleans up the countdown timer before closing; buyGems also goes through here when it
	 * switches to BuyGemsView.
	 */
	public void dismiss() {
		timerView.cleanup();
		super.dismiss();
	}
}
