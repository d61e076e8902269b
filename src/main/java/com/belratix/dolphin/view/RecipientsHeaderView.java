/*
 * Header that shows the item being gifted. The constructor inflates the layout and finds the name
 * label and thumbnail, and setUp loads the Item by id and fills both.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsHeaderView extends RelativeLayout {
	protected S8ImageView itemImageView;
	protected TextView itemNameLabel;
	
	public RecipientsHeaderView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.recipients_header_view, this, true);
		
		itemImageView = (S8ImageView)findViewById(R.id.item_image_view);
		itemNameLabel = (TextView)findViewById(R.id.item_name_label);
	}
	
	/**
	 * Looks the item up on every call, so a reused header can be pointed at another item by
	 * calling setUp again.
	 */
	public void setUp(int itemId) {
		Item item = Item.loadById(itemId);
		itemNameLabel.setText(item.name);
		itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
	}
}
