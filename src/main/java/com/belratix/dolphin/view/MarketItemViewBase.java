/*
 * Provides the shared shell for market tiles. The constructor inflates the subclass layout into
 * this view, gives it a fixed size in density-scaled pixels and forwards button taps to the
 * overridable itemButtonClicked hook. setup keeps its argument only when it is an Item and
 * otherwise clears item to null, which subclasses test before using it. It also shrinks the name
 * font until the name fits.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public abstract class MarketItemViewBase extends RelativeLayout implements Setupable {
	public static final float ITEM_WIDTH = 150;
	public static final float ITEM_HEIGHT = 170;
	
	protected S8ImageButton itemButton;
	protected TextView itemNameLabel;
	protected Item item;
	
	public MarketItemViewBase(Context context) {
		super(context);
		
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout() is called here, before subclass field initializers run, so an override must
		// return a constant and not read subclass fields.
		li.inflate(this.getLayout(), this, true);
		
		float scale = this.getResources().getDisplayMetrics().density;
		// The 150 by 170 size is scaled by screen density; at a density of 2.0 the tile is 300 by
		// 340 pixels.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(MarketItemViewBase.ITEM_WIDTH * scale),
				                                                             (int)(MarketItemViewBase.ITEM_HEIGHT * scale));        
        this.setLayoutParams(params);
        this.itemButton = (S8ImageButton) this.findViewById(R.id.item_button);
        this.itemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				itemButtonClicked(sender);
			}
		});
        this.itemNameLabel = (TextView) this.findViewById(R.id.name_label);
	}
	
	abstract protected int getLayout();
	protected void itemButtonClicked(View sender) {}

	@Override
	public void setup(Object itemOrId) {
		if (itemOrId instanceof Item){
			this.item = (Item)itemOrId;
			// The button's tag carries the item id as an Integer.
			this.itemButton.setTag(new Integer(item.id));
			// The old bitmap is cleared before the new URL is set, so a reused button does not
			// keep the previous item's picture.
			this.itemButton.setImageBitmap(null);
			this.itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));			
			this.itemNameLabel.setText(item.name);						
			// shrink the font until the name fits the max width of 120, down to a minimum size of 4
			float scale = this.getResources().getDisplayMetrics().density;
			int textSize = 13;
			Paint paint = new Paint();
			float maxWidth = 120;
			// The loop tries sizes from 13 downward and stops at the first one whose
			// density-scaled width is at most 120. If none fits, it ends at 4. For example, at
			// density 2 a name 70 wide at size 13 measures 140, so size 12 is tried next.
			for (; textSize > 4; textSize--)
			{
				paint.setTextSize(textSize);
				float width = scale * paint.measureText(this.item.name);
				if (width <= maxWidth)
				{
					break;
				}
			}
			this.itemNameLabel.setTextSize(textSize);
		}else{
			this.item = null;
		}
	}
	
	public void playTapSound() {}
}
