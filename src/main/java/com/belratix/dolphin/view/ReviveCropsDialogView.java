package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

/**
 * Offered at login when crops have withered: revive them all for the fertilize-all item's gem
 * cost, or let them wither.
 */
public class ReviveCropsDialogView extends DialogView {
	public ReviveCropsDialogView(Context context, int favorCost) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.revive_crops_dialog_view, this, true);

		((TextView)findViewById(R.id.gems_label)).setText(StringUtil.stringWithAmount(favorCost));

		findViewById(R.id.revive_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Charges the gems and shows the result message (or the not-enough-gems dialog).
				MarketActivity.fertilizeAll();
			}
		});
		findViewById(R.id.wither_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
