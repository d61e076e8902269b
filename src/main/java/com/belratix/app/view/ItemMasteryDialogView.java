/*
 * Builds the whole rank-up dialog in the constructor. It loads the item by id for its image and
 * name and lights one leaf per reached rank. It writes a description from the rank, the recurring
 * coin bonus and any reward item. It fills the coin, experience and gem labels, hiding those that
 * are zero. The okay button only dismisses; nothing is paid or sent here.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Shown when an item's mastery rank goes up: the rank reached (userItemMastery.masteryLevel,
 * already raised) as leaves, and the rewards of that rank (itemMastery), which UserInfo has
 * already paid out.
 */
public class ItemMasteryDialogView extends DialogView {
	public ItemMasteryDialogView(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_mastery_dialog_view, this, true);

		// An unknown item id leaves the image unset and the name empty, and the description still
		// uses that empty name.
		Item item = Item.loadById(userItemMastery.itemId);
		String itemName = (item != null) ? item.name : "";
		if (item != null)
			((S8ImageView)findViewById(R.id.item_image_view)).setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		((TextView)findViewById(R.id.item_name_label)).setText(itemName);

		// Four leaves: masteryLevel 2 lights the first two, levels above 4 light all, and 0 or
		// less light none.
		int[] leafIds = { R.id.level1_mastery_image_view, R.id.level2_mastery_image_view, R.id.level3_mastery_image_view, R.id.level4_mastery_image_view };
		for (int i = 0; i < leafIds.length; i++) {
			((ImageView)findViewById(leafIds[i])).setImageResource((i < userItemMastery.masteryLevel) ? R.drawable.leaf_mastery_large_active : R.drawable.leaf_mastery_large_inactive);
		}

		String description = String.format("You have reached mastery rank %d for %s!", userItemMastery.masteryLevel, itemName);
		// Each sentence is added only when its reward exists, e.g. 10 adds " Its harvests now give
		// 10% more coins."
		if (itemMastery.rewardRecurringPercent > 0)
			description += String.format(" Its harvests now give %d%% more coins.", itemMastery.rewardRecurringPercent);
		// A reward item id that fails to load adds no sentence.
		Item rewardItem = (itemMastery.rewardItemId > 0) ? Item.loadById(itemMastery.rewardItemId) : null;
		if (rewardItem != null)
			description += String.format(" A %s was put in your storage.", rewardItem.name);
		((TextView)findViewById(R.id.description_label)).setText(description);

		setReward(R.id.coins_label, itemMastery.rewardCash);
		setReward(R.id.exp_label, itemMastery.rewardExperience);
		setReward(R.id.gems_label, itemMastery.rewardFavorPoints);

		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The label reads "+1,500" for 1500; for zero or negative amounts the text is still set, but
	 * GONE removes the label from the layout.
	 */
	protected void setReward(int labelId, int amount) {
		TextView label = (TextView)findViewById(labelId);
		label.setText(String.format("+%s", StringUtil.stringWithAmount(amount)));
		label.setVisibility((amount > 0) ? View.VISIBLE : View.GONE);
	}
}
