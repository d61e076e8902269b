/*
 * Builds a crate dialog in two steps. The constructor inflates the layout and wires close and buy,
 * then getView calls init with the params, which stores crateId and fills the message, name and
 * image. Buy dismisses the dialog and passes the stored crateId to MarketActivity.buyCrate.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Tells what a mystery crate holds: one random item, of one of four rarities. The crate can be
 * bought from here too.
 */
public class CrateInfoView extends DialogView {
	/**
	 * Set only by init. Buy uses whatever was stored, which is 0 if init never ran.
	 */
	protected int crateId;
	protected S8ImageView crateInfoImage;
	protected TextView nameLabel;
	protected TextView messageLabel;

	public CrateInfoView(Context context) {
		super(context);
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.crate_info_view, this, true);
		crateInfoImage = (S8ImageView)findViewById(R.id.crate_info_image);
		nameLabel = (TextView)findViewById(R.id.name_label);
		messageLabel = (TextView)findViewById(R.id.message_label);
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyButtonTapped();
			}
		});
	}

	public static CrateInfoView getView(Context context, StormHashMap params) {
		CrateInfoView view = new CrateInfoView(context);
		view.init(params);
		return view;
	}

	/**
	 * Reads the crate's item id from "crateId".
	 */
	@Override
	public void init(StormHashMap dict) {
		crateId = dict.getInt("crateId");
		Item crate = Item.loadById(crateId);
		messageLabel.setText(getResources().getString(R.string.crate_info_view_message));
		// An id with no item leaves the name and image as the layout had them, but buy still
		// passes that id on.
		if (crate != null) {
			nameLabel.setText(crate.name);
			crateInfoImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(crate.imagePath));
		}
	}

	void buyButtonTapped() {
		// The dialog is dismissed before buyCrate runs, so it is already closed whatever the
		// purchase then shows.
		dismiss();
		MarketActivity.buyCrate(crateId);
	}
}
