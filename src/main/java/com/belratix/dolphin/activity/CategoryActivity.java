/*
 * Builds the market's front page from GameContext.categorySlots and rebuilds it on every resume,
 * so it always shows the current slots. Each slot's id travels on its button as a tag;
 * categorySelected reads that tag back and hands the market its starting state through CallCenter
 * before switching to it.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;

/**
 * The market's front page: one button for each category slot. Choosing one opens the market on
 * that category, and the market's back button returns here.
 */
public class CategoryActivity extends S8Activity {
	public static final int CATEGORIES_PER_ROW = 4;

	protected LinearLayout itemsLayout;

	public void onCreate() {
		super.onCreate();
		setContentView(R.layout.category_activity);
		itemsLayout = (LinearLayout)findViewById(R.id.items_layout);
	}

	protected void onResume() {
		super.onResume();
		// Rebuilding here means a return from the market shows any slots changed meanwhile.
		refresh();
	}

	public void onBackPressed() {
		// Back first closes the top overlay on this activity; the page itself closes only when
		// there is none.
		if (!ViewUtil.handleBackPressed()) dismissed(null);
	}

	/**
	 * Slots are keyed "1" to "12", as in MarketActivityBase.setupCategories(); missing keys are
	 * skipped. The buttons fill rows of CATEGORIES_PER_ROW.
	 */
	public void refresh() {
		// Without clearing, each resume would add a second set of buttons below the first.
		itemsLayout.removeAllViews();
		HashMap<String, CategorySlot> slots = GameContext.instance().categorySlots;
		// Without slot data the page stays empty.
		if (slots == null) return;
		// Sizes below are in dp: at density 2.0 a 90 dp button is 180 pixels wide.
		float scale = getResources().getDisplayMetrics().density;
		LinearLayout row = null;
		int count = 0;
		for (int i = 1; i < 13; i++) {
			CategorySlot slot = slots.get(String.valueOf(i));
			if (slot == null) continue;
			// count counts only present slots, so gaps in the keys leave no empty cells. With
			// slots 1, 2, 3, 5 and 7, count is 0 at slot 1 and 4 at slot 7, so slot 7 opens the
			// second row.
			if (count % CATEGORIES_PER_ROW == 0) {
				row = new LinearLayout(this);
				itemsLayout.addView(row);
			}
			count++;

			LinearLayout cell = new LinearLayout(this);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			S8ImageButton button = new S8ImageButton(this);
			// categorySelected casts this tag back to Integer, so it must stay one.
			button.setTag(Integer.valueOf(slot.id));
			button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName("category" + slot.id + ".png"));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					categorySelected(v);
				}
			});
			cell.addView(button, new LinearLayout.LayoutParams((int)(90 * scale), (int)(90 * scale)));
			TextView label = new TextView(this);
			label.setText(categoryName(slot.id));
			label.setTextColor(0xff3a2410);
			cell.addView(label);
			row.addView(cell, new LinearLayout.LayoutParams((int)(120 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	protected String categoryName(int category) {
		switch (category) {
		case Item.ITEM_CATEGORY_CROP: return "Crops";
		case Item.ITEM_CATEGORY_ANIMAL: return "Animals";
		case Item.ITEM_CATEGORY_TREE: return "Trees";
		case Item.ITEM_CATEGORY_DECORATION: return "Decorations";
		case Item.ITEM_CATEGORY_FEATURED: return "Featured";
		// An id without a name here still gets a label, for example "Category 9".
		default: return "Category " + category;
		}
	}

	/**
	 * Opens the market on the button's category (an Integer tag), at all subcategories and page 0.
	 * The market's back button then returns to this page.
	 */
	public void categorySelected(View button) {
		int category = ((Integer)button.getTag()).intValue();
		// These values go in before the intent is built and the transition starts.
		CallCenter.set("MarketActivity", "currentCategory", category);
		CallCenter.set("MarketActivity", "currentSubcategory", 0);
		CallCenter.set("MarketActivity", "currentPage", 0);
		CallCenter.set("MarketActivity", "fromActionMenu", true);
		CallCenter.set("MarketActivity", "onBackPageName", "CategoryActivity");
		CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
		CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
		Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void dismissed(View button) {
		finish(R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
