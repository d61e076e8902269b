/*
 * Builds a yes/no dialog from an inflated layout that names the cell's item and its selling price.
 * Yes dismisses the dialog and hands the same cell to the game activity's confirmedSellCell. No
 * only dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

/**
 * Asks before selling a costly or gem-bought item. Yes sells the cell.
 */
public class ConfirmSellDialogView extends DialogView {
	protected Cell cell;

	public ConfirmSellDialogView(Context context, Cell cell) {
		super(context);
		this.cell = cell;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.confirm_sell_dialog_view, this, true);

		// The item is used without a null check, so cell.itemId must name an item that
		// Item.loadById can find.
		Item item = Item.loadById(cell.itemId);
		((TextView)findViewById(R.id.message_label)).setText(String.format("Are you sure you want to sell your %s for %s coins?", item.name, StringUtil.stringWithAmount(item.sellingPrice)));

		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener reads the field when it is clicked, so a cell assigned after
				// construction is the one that gets sold.
				CallCenter.getGameActivity().confirmedSellCell(ConfirmSellDialogView.this.cell);
			}
		});
		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
