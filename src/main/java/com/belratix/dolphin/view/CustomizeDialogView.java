/*
 * Shows one market item with up to nine color variations and lets the user switch color and buy
 * it. The constructor inflates the layout, binds the views, wires every button and stores the
 * item, but nothing is drawn until refresh() is called. refresh() fills the color buttons and then
 * calls refreshItem(), which draws the preview, experience and price. A color tap swaps the item
 * for a same-group item of that color from GameContext and redraws. Buying dismisses the dialog,
 * then checks neighbors, favor points, cash and level in that order before handing the item id to
 * the hosting MarketActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class CustomizeDialogView extends DialogView {
	S8ImageButton colorButton1;
	S8ImageButton colorButton2;
	S8ImageButton colorButton3;
	S8ImageButton colorButton4;
	S8ImageButton colorButton5;
	S8ImageButton colorButton6;
	S8ImageButton colorButton7;
	S8ImageButton colorButton8;
	S8ImageButton colorButton9;
	S8ImageView itemImageView;
	ImageView costImageView;
	TextView itemLabel;
	TextView expLabel;
	TextView coinsLabel;
	Item item;

	public CustomizeDialogView(Context context,Item item) {
		super(context);
	    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.customize_dialog_view, this,true);
	    colorButton1 = (S8ImageButton)	this.findViewById(R.id.color_button_1);
	    colorButton2 = (S8ImageButton)	this.findViewById(R.id.color_button_2);
	    colorButton3 = (S8ImageButton)	this.findViewById(R.id.color_button_3);
	    colorButton4 = (S8ImageButton)	this.findViewById(R.id.color_button_4);
	    colorButton5 = (S8ImageButton)	this.findViewById(R.id.color_button_5);
	    colorButton6 = (S8ImageButton)	this.findViewById(R.id.color_button_6);
	    colorButton7 = (S8ImageButton)	this.findViewById(R.id.color_button_7);
	    colorButton8 = (S8ImageButton)	this.findViewById(R.id.color_button_8);
	    colorButton9 = (S8ImageButton)	this.findViewById(R.id.color_button_9);
	    itemImageView = (S8ImageView)	this.findViewById(R.id.item_image_view);
	    costImageView = (ImageView)		this.findViewById(R.id.cost_image_view);
	    itemLabel = (TextView) this.findViewById(R.id.item_label);
	    expLabel = (TextView) this.findViewById(R.id.exp_label);
	    coinsLabel = (TextView) this.findViewById(R.id.coins_label);
	    this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       backButtonTapped();
			}
	    });
	    
	    this.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       closeButtonTapped();
			}
	    });

        View.OnClickListener tappedListener = new View.OnClickListener() {
			public void onClick(View v) {
		       colorButtonTapped(v);
			}
        };
        
	    // All nine buttons share one listener; it tells them apart by the color tag that refresh()
	    // stores on each button.
	    this.findViewById(R.id.color_button_1).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_2).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_3).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_4).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_5).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_6).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_7).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_8).setOnClickListener(tappedListener);
	    this.findViewById(R.id.color_button_9).setOnClickListener(tappedListener);

	    this.findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       buyButtonTapped();
			}
	    });

	    // Only stores the item, so the color buttons keep their layout defaults until refresh()
	    // runs.
	    init(item);
	}
	
	void init(Item item) {
		this.item =item;
	}
	
	public void refresh() {
		S8ImageButton colorButtons[] = new S8ImageButton[]{colorButton1,colorButton2,colorButton3,
				colorButton4,colorButton5,colorButton6,colorButton7,colorButton8,colorButton9};
		
		// Variations fill the buttons in list order. With 3 variations, buttons 1 to 3 show colors
		// and 4 to 9 are hidden. Variations past the ninth are not shown.
		List<Item> variations = item.getVariations();
		for(int i=0;i<9;i++) {
			if(i< variations.size()) {
				Item colorItem = variations.get(i);
				// The file name comes from the color number, so color 3 gives
				// "color_button_3.png", which is then turned into a full image URL.
				String imagePath = String.format("color_button_%d.png", colorItem.color);
				imagePath = ImageUtilExtensions.colorButtonImageUrlWithFileName(imagePath);
				colorButtons[i].setImageUrl(imagePath);
				// colorButtonTapped reads this tag back to learn which color was picked.
				colorButtons[i].setTag(Integer.valueOf(colorItem.color));
				colorButtons[i].setVisibility(View.VISIBLE);
			} else {
				colorButtons[i].setVisibility(View.INVISIBLE);
			}
		}
		itemLabel.setText(item.name);
		refreshItem();
	}
	
	void refreshItem() {
		itemImageView.setImageUrl(ImageUtilExtensions.itemPreviewImageUrlWithFileName(item.imagePath));
		expLabel.setText(StringUtil.stringWithAmount(item.experience)+"XP");
		// A positive favor cost takes priority and is shown with the gem icon. Otherwise the coin
		// cost is shown. For example, favorCost 5 shows "5" with a gem, while favorCost 0 and cost
		// 200 shows "200" with coins.
		if(item.favorCost > 0) {
			coinsLabel.setText(StringUtil.stringWithAmount(item.favorCost));
			costImageView.setImageResource(R.drawable.gem_small);
		}else {
			coinsLabel.setText(StringUtil.stringWithAmount(item.cost));
			costImageView.setImageResource(R.drawable.coins_small);
		}
	}
	
	// Actions
	void closeButtonTapped() {
		dismiss();
	}

	void backButtonTapped() {
		dismiss();
	}

	void colorButtonTapped(View sender) {
		// The unboxing cast needs the Integer tag set in refresh(), so a tap that comes before
		// refresh() has no tag to read.
		int color = (Integer)sender.getTag();
		HashMap<String,Item> items = GameContext.instance().items;
		// Keys are walked in string order so the same match wins every time. Note that "10" sorts
		// before "2". If nothing matches, the item stays as it was and is just redrawn.
		TreeSet<String> sortedKeys = new TreeSet<String>(items.keySet());
		for(String key:sortedKeys) {
			Item colorItem = items.get(key);
			if(colorItem.group == item.group && colorItem.color == color) {
				item = colorItem;
				break;
			}
		}
		refreshItem();
	}
	
	void buyButtonTapped() {
		// The dialog closes first, so it is gone whatever the outcome of the checks below.
		this.dismiss();
		if(item.minGroupSize > GameContext.instance().userInfo.groupSize) {
			DialogManager.instance().showDialog(getContext(),"dialogInsufficientNeighbors");
		} else if(item.favorCost > GameContext.instance().userInfo.favorAmount) {
			DialogManager.instance().showDialog(getContext(),"dialogInsufficientFP");
		} else if(item.cost > GameContext.instance().userInfo.cash) {
			DialogManager.instance().showDialog(getContext(),"dialogInsufficientCash");
    	} else if(item.minLevel <= GameContext.instance().userInfo.getLevel()) {
    		// The dialog must have been built with a MarketActivity context, or this cast throws.
    		MarketActivity activity = (MarketActivity)getContext();
    		activity.itemSelected(item.id,true);
    	}
	}
	
}
