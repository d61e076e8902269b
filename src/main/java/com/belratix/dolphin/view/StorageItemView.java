/*
 * Tile in the storage grid showing one stored item. The constructor inflates the layout, sizes the
 * tile to 140 by 120 density-independent pixels and wires the item button. setup fills the name,
 * quantity, gift tag and thumbnail from a UserItem. A click reports the item id to the current
 * StorageActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class StorageItemView extends RelativeLayout implements Setupable {
	public static final float ITEM_WIDTH = 140.0f;
	public static final float ITEM_HEIGHT = 120.0f;
	protected Item item;
	
	protected S8ImageButton itemButton;
	protected TextView itemNameLabel;
	protected View giftTagView;
	protected TextView giftTagLabel;
	protected TextView quantityLabel;
	
	public StorageItemView(Context context) {
		super(context);		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		inflater.inflate(R.layout.storage_item_view, this, true);
		
		// The size is scaled by screen density, so a density of 2.0 gives a 280 by 240 pixel tile.
		float scale = getResources().getDisplayMetrics().density;
		this.setLayoutParams(new LayoutParams((int)(ITEM_WIDTH * scale), (int)(ITEM_HEIGHT * scale)));
		
		itemButton = (S8ImageButton)findViewById(R.id.item_button);
		itemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemButtonClicked(v);
			}
		});
		itemNameLabel = (TextView)findViewById(R.id.item_name_label);
		
		giftTagView = findViewById(R.id.gift_tag_view);
		giftTagLabel = (TextView)findViewById(R.id.gift_tag_label);
		quantityLabel = (TextView)findViewById(R.id.quantity_label);
	}

	@Override
	public void setup(Object itemOrId) {
		// Any argument that is not a UserItem is ignored, leaving the previous contents and item
		// in place.
		if(itemOrId instanceof UserItem) {
			UserItem userItem = (UserItem)itemOrId;
			item = Item.loadById(userItem.itemId);
			itemNameLabel.setText(item.name);
			giftTagLabel.setText(userItem.giftName);
			// For example, a count of 3 shows "x3".
			quantityLabel.setText(String.format("x%d", userItem.count));
			
			// The gift tag shows only for a non-empty giftName; INVISIBLE keeps its space in the
			// tile.
			giftTagView.setVisibility((userItem.giftName == null || userItem.giftName.length() == 0) ? View.INVISIBLE : View.VISIBLE);
			itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));			
		}
	}

	/**
	 * Uses the item stored by setup, so setup must have run with a UserItem before a click. The
	 * target is the app's current activity, not this view's context.
	 */
	protected void itemButtonClicked(View sender) {
		if(AppBase.instance().currentActivity() instanceof StorageActivity)
			((StorageActivity)AppBase.instance().currentActivity()).itemSelected(item.id);
	}
}
