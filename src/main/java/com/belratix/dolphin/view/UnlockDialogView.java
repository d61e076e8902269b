/*
 * Asks whether to unlock an item early for its gem price (unlockFp). Yes tries the unlock: on
 * failure it shows the dialog named "dialogInsufficientFP", and on success it tells the current
 * activity, if that activity implements ItemUnlockedProtocol. No only closes the dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * Offers a locked item before its level for its unlock price in gems. Unlock tells the current
 * page (ItemUnlockedProtocol); with too few gems the gems dialog shows and nothing is unlocked.
 */
public class UnlockDialogView extends DialogView {
	protected Item item;

	public UnlockDialogView(Context context, Item item) {
		super(context);
		this.item = item;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.unlock_dialog_view, this, true);

		((TextView)findViewById(R.id.message_label)).setText(String.format("Unlock %s now, before level %d, for", item.name, item.minLevel));
		((TextView)findViewById(R.id.gems_label)).setText(StringUtil.stringWithAmount(item.unlockFp()));

		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Item item = UnlockDialogView.this.item;
				// tryUnlock returning false means nothing was unlocked, so no listener is
				// notified.
				if (!item.tryUnlock())
					DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
				else if (AppBase.instance().currentActivity() instanceof ItemUnlockedProtocol)
					((ItemUnlockedProtocol)AppBase.instance().currentActivity()).itemWasUnlocked(item);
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
