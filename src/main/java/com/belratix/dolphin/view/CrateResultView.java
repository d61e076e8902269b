/*
 * Shows a crate's prize from a server dictionary. getView builds the view and calls init, which
 * fills the name, message and image and keeps the action string. The buy again button shows only
 * when action is non-empty, and it passes that string to DialogManager.handleAction after
 * dismissing. Okay only dismisses.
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
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Shows the item won from a crate. Keys of the server's dictionary: itemName, imagePath, message
 * and action ("StormApi:buyCrate:<crateId>", run by the buy again button).
 */
public class CrateResultView extends DialogView {
	protected S8ImageView itemImageView;
	protected TextView itemNameLabel;
	protected TextView messageLabel;
	protected View buyButton;
	/**
	 * Read when the button is clicked, so it holds whatever the last init stored.
	 */
	protected String action;

	public CrateResultView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.crate_result_view, this, true);

		itemImageView = (S8ImageView)findViewById(R.id.item_image_view);
		itemNameLabel = (TextView)findViewById(R.id.item_name_label);
		messageLabel = (TextView)findViewById(R.id.message_label);
		buyButton = findViewById(R.id.buy_button);

		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				DialogManager.instance().handleAction(getContext(), action);
			}
		});
	}

	public static CrateResultView getView(Context context, StormHashMap dict) {
		CrateResultView view = new CrateResultView(context);
		view.init(dict);
		return view;
	}

	@Override
	public void init(StormHashMap dict) {
		itemNameLabel.setText(dict.getName("itemName"));
		String message = dict.getString("message");
		// A missing message clears the label instead of leaving the layout's text.
		messageLabel.setText((message != null) ? message : "");
		String imagePath = dict.getString("imagePath");
		// A null or empty path skips loading, which leaves the image view as it was.
		if (imagePath != null && imagePath.length() > 0)
			itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(imagePath));

		action = dict.getString("action");
		// GONE, not INVISIBLE, so the hidden button takes no layout space. For example, a null
		// action hides it.
		buyButton.setVisibility(((action != null) && (action.length() > 0)) ? View.VISIBLE : View.GONE);
	}
}
