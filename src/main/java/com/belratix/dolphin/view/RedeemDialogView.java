/*
 * Builds a dialog from a server-style dictionary with a header image, a message and an optional
 * offer. init decides from the action key whether the offer labels and buy button or the plain
 * okay button are shown. The buy button passes the stored action to DialogManager after the dialog
 * closes.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * "Not enough coins" dialog with an offer to trade gems for the missing coins. The offer (title,
 * description and its "StormApi:buyCash:<gems>" action) is filled in by
 * DialogManager.showInsufficientCashDialog; a dictionary without an action shows only the message.
 */
public class RedeemDialogView extends DialogView {
	protected S8ImageView headerImage;
	protected TextView messageLabel;
	protected TextView offerTitleLabel;
	protected TextView offerDescriptionLabel;
	protected View buyButton;
	protected View okayButton;
	/**
	 * Set in init and read by the buy button.
	 */
	protected String action;

	public RedeemDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.redeem_dialog_view, this, true);

		headerImage = (S8ImageView)findViewById(R.id.header_image);
		messageLabel = (TextView)findViewById(R.id.message_label);
		offerTitleLabel = (TextView)findViewById(R.id.offer_title_label);
		offerDescriptionLabel = (TextView)findViewById(R.id.offer_description_label);
		buyButton = findViewById(R.id.buy_button);
		okayButton = findViewById(R.id.okay_button);

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		okayButton.setOnClickListener(closeListener);
		findViewById(R.id.close_button).setOnClickListener(closeListener);

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The buy button is visible only when init found a non-empty action, so this call
				// always gets one.
				DialogManager.instance().handleAction(getContext(), action);
			}
		});
	}

	public static RedeemDialogView getView(Context context, StormHashMap dict) {
		RedeemDialogView view = new RedeemDialogView(context);
		view.init(dict);
		return view;
	}

	@Override
	public void init(StormHashMap dict) {
		// Shows a bundled drawable when the name matches one, and otherwise loads the name as a
		// URL.
		MessageDialogView.placeImage(headerImage, dict.getString("headerImage"));
		String message = dict.getString("message");
		messageLabel.setText((message != null) ? message : "");

		action = dict.getString("action");
		// For example, the action "StormApi:buyCash:10" shows the offer labels and buy button and
		// hides okay. A missing or empty action shows only the message and okay.
		boolean hasOffer = (action != null) && (action.length() > 0);
		int offerVisibility = hasOffer ? View.VISIBLE : View.GONE;
		offerTitleLabel.setText(dict.getName("offerTitle"));
		// The title is set even without an offer, but it stays hidden.
		offerDescriptionLabel.setText(hasOffer ? "for " + dict.getName("offerDescription") : "");
		offerTitleLabel.setVisibility(offerVisibility);
		offerDescriptionLabel.setVisibility(offerVisibility);
		buyButton.setVisibility(offerVisibility);
		okayButton.setVisibility(hasOffer ? View.GONE : View.VISIBLE);
	}
}
