package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belratix.app.R;
import com.belratix.dolphin.model.UserItemMastery;

/**
 * Market tile for an item with mastery. Besides the normal buy tile it shows the player's mastery
 * rank as four leaves and the progress towards the next rank.
 */
public class MarketMasteryItemView extends MarketItemView {
	protected ImageView[] masteryImages;
	protected ProgressBar progressBar;

	public MarketMasteryItemView(Context context) {
		super(context);
		masteryImages = new ImageView[] {
				(ImageView)findViewById(R.id.level1_mastery_image_view),
				(ImageView)findViewById(R.id.level2_mastery_image_view),
				(ImageView)findViewById(R.id.level3_mastery_image_view),
				(ImageView)findViewById(R.id.level4_mastery_image_view)};
		progressBar = (ProgressBar)findViewById(R.id.progress_bar_view);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_mastery_item_view;
	}

	/**
	 * A rank of 2 lights the first two leaves. With no mastery record the rank and progress are 0.
	 */
	@Override
	public void setup(Object itemOrId) {
		super.setup(itemOrId);
		if (item != null) {
			UserItemMastery.MasteryLevelResult mastery = UserItemMastery.readUserMasteryLevel(item.id);
			int level = (mastery != null) ? mastery.level : 0;
			float progress = (mastery != null) ? mastery.progress : 0;
			for (int i = 0; i < masteryImages.length; i++) {
				masteryImages[i].setImageResource(i < level ? R.drawable.leaf_mastery_active : R.drawable.leaf_mastery_inactive);
			}
			progressBar.setMax(100);
			progressBar.setProgress((int)(progress * 100));
		}
	}
}
