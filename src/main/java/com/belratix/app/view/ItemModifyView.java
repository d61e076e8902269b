/*
 * Inherits all behaviour; instance() returns the panel held by the game activity registered with
 * CallCenter.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.view.ItemModifyViewBase;

public class ItemModifyView extends ItemModifyViewBase {
	public ItemModifyView(Context context) {
		super(context);
	}

	/**
	 * The game activity's panel.
	 */
	public static ItemModifyView instance() {
		return CallCenter.getGameActivity().getItemModifyView();
	}
}
