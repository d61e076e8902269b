/*
 * Shows an item that is still locked by level. Its button is drawn at half opacity, it shows the
 * unlock level, and a tap opens UnlockDialogView only for items with a positive unlock price.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.belratix.app.R;

public class MarketLockedItemView extends MarketItemViewBase{
	
	/**
	 * One zero-length animation is shared by every instance. The static block sets fillAfter,
	 * which keeps the 0.5 alpha after the animation ends.
	 */
	private static AlphaAnimation setAlphaWorkaround = new AlphaAnimation(1.0f, 0.5f);
	protected TextView unlockedLevelLabel;

	public MarketLockedItemView(Context context) {
		super(context);
		this.unlockedLevelLabel = (TextView) this.findViewById(R.id.unlock_level_label);			
	}
	
	protected int getLayout()
	{
		return R.layout.market_locked_item_view;
	}
	
	static
	{
		setAlphaWorkaround.setDuration(0);
		setAlphaWorkaround.setFillAfter(true);
	}

	@Override
	public void setup(Object itemOrId) {
		super.setup(itemOrId);
		if (item != null){
			itemButton.startAnimation(setAlphaWorkaround);
			// The label shows the item's minimum level, for example "Level 12".
			this.unlockedLevelLabel.setText("Level " + Integer.toString(this.item.minLevel));
		}
	}

	@Override
	protected void itemButtonClicked(View sender) {
		// Only an item with an unlock price can be had before its level.
		if (item != null && item.unlockFp() > 0)
			new UnlockDialogView(getContext(), item).show();
	}
}
