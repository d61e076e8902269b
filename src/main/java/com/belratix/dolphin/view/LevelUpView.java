/*
 * Builds the level-up dialog: the constructor inflates the layout, binds three fixed unlock slots,
 * makes the okay button dismiss the dialog and then calls init. init reads the player's current
 * level from GameContext, loads the items unlocked at that level and fills the slots in list
 * order; at most three items are shown and any further ones are left out.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class LevelUpView extends DialogView {
	TextView levelLabel;
	TextView unlockedLabel;
	View unlockedItem1View;
	S8ImageView unlockedItem1ImageView;
	TextView unlockedItem1Label;
	View unlockedItem2View;
	S8ImageView unlockedItem2ImageView;
	TextView unlockedItem2Label;
	View unlockedItem3View;
	S8ImageView unlockedItem3ImageView;
	TextView unlockedItem3Label;
	
	public LevelUpView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.level_up_view, this, true);
		
		levelLabel = (TextView)findViewById(R.id.level_label);
		unlockedLabel = (TextView)findViewById(R.id.unlocked_label);
		unlockedItem1View = findViewById(R.id.unlocked_item1_view);
		unlockedItem2View = findViewById(R.id.unlocked_item2_view);
		unlockedItem3View = findViewById(R.id.unlocked_item3_view);
		unlockedItem1ImageView = (S8ImageView)findViewById(R.id.unlocked_item1_image_view);
		unlockedItem2ImageView = (S8ImageView)findViewById(R.id.unlocked_item2_image_view);
		unlockedItem3ImageView = (S8ImageView)findViewById(R.id.unlocked_item3_image_view);
		unlockedItem1Label = (TextView)findViewById(R.id.unlocked_item1_label);
		unlockedItem2Label = (TextView)findViewById(R.id.unlocked_item2_label);
		unlockedItem3Label = (TextView)findViewById(R.id.unlocked_item3_label);
		
		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Fields must be bound before init runs, since init writes to every label and slot.
		init();
	}
	
	public void init() {
		int level = GameContext.instance().userInfo.getLevel();
		List<Item> unlockedItems = Item.loadItemsAtLevel(level);
		
		levelLabel.setText(String.format("%d", level));
		// The heading depends on whether anything was unlocked, while the level number always
		// shows.
		if (unlockedItems.size() > 0) {
			unlockedLabel.setText("You can now purchase the following:");			
		} else {
			unlockedLabel.setText("Keep up your good work!");
		}
		// Arrays group the three slot views, images and labels so one loop index selects the
		// matching parts of a single slot.
		View[] unlockedItemViews = new View[3];
		unlockedItemViews[0] = unlockedItem1View;
		unlockedItemViews[1] = unlockedItem2View;
		unlockedItemViews[2] = unlockedItem3View;
		S8ImageView[] unlockedItemImageViews = new S8ImageView[3];
		unlockedItemImageViews[0] = unlockedItem1ImageView;
		unlockedItemImageViews[1] = unlockedItem2ImageView;
		unlockedItemImageViews[2] = unlockedItem3ImageView; 
		TextView[] unlockedItemLabels = new TextView[3];
		unlockedItemLabels[0] = unlockedItem1Label;
		unlockedItemLabels[1] = unlockedItem2Label;
		unlockedItemLabels[2] = unlockedItem3Label;
		
		for (int i = 0;i < 3;i++) {
			// With two unlocked items, slots 0 and 1 are filled and slot 2 is hidden.
			if (i < unlockedItems.size()) {			
				Item item = unlockedItems.get(i);					
				unlockedItemViews[i].setVisibility(View.VISIBLE);
				// The image comes from a thumbnail URL built from the item's image path rather
				// than from a bundled resource.
				unlockedItemImageViews[i].setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
				unlockedItemLabels[i].setText(item.name);					
				unlockedItemLabels[i].setVisibility(View.VISIBLE);
				unlockedItemImageViews[i].setVisibility(View.VISIBLE);
			} else {			
				// INVISIBLE rather than GONE keeps empty slots taking their space, so filled slots
				// stay in the same places.
				unlockedItemViews[i].setVisibility(View.INVISIBLE);				
				unlockedItemLabels[i].setVisibility(View.INVISIBLE);
				unlockedItemImageViews[i].setVisibility(View.INVISIBLE);
			}
		}
	}
}
