/*
 * Lists the items named in the game context's gift table as a grid sorted by item id, and on a tap
 * hands the chosen item id, the recipient account and this screen's close settings to
 * GiftRecipientActivity through CallCenter before flipping to it. The four public fields are read
 * only when an item is picked or the screen closes. Back or close goes to onClosePageName with its
 * animations, or finishes when that name is empty or no activity answers to it.
 */
package com.belratix.dolphin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Screen for picking the gift item, the first step of sending a gift. The picked item and the
 * recipient (recipientAccountId) go on to GiftRecipientActivity, which also gets the page to
 * return to when closed.
 */
public class GiftActivity extends S8Activity {

	public int recipientAccountId;
	public String onClosePageName = "";
	public int onCloseEnterAnimation = 0;
	/**
	 * The default closing animation slides down, with no enter animation (0).
	 */
	public int onCloseExitAnimation = R.anim.slide_down;

	protected GridView gridView;
	/**
	 * Items of GameContext.giftItems (keyed by item id), in item id order.
	 */
	protected ArrayList<Item> giftableItems = new ArrayList<Item>();

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.gift_activity);

		HashMap<String, GiftItem> giftItems = GameContext.instance().giftItems;
		// With no gift table loaded the grid is simply empty.
		if (giftItems != null) {
			for (String key : giftItems.keySet()) {
				// Keys are item ids as strings; a key that is not a number makes parseInt throw.
				// Ids with no loadable item are skipped.
				Item item = Item.loadById(Integer.parseInt(key));
				if (item != null) {
					giftableItems.add(item);
				}
			}
		}
		// HashMap keys come in no set order, so the list is sorted to give a fixed layout: ids 12,
		// 3, 7 show as 3, 7, 12.
		Collections.sort(giftableItems, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return a.id - b.id;
			}
		});

		gridView = (GridView)findViewById(R.id.grid_view);
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				return giftableItems.size();
			}

			public Object getItem(int position) {
				return giftableItems.get(position);
			}

			// The row id is just the position; the click listener indexes giftableItems by
			// position and never uses this id.
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view still shows its last item, so the label and image are set on
				// every call.
				if (convertView == null) {
					convertView = LayoutInflater.from(GiftActivity.this).inflate(R.layout.gift_item_view, parent, false);
				}
				Item item = giftableItems.get(position);
				((TextView)convertView.findViewById(R.id.itemLabel)).setText(item.name);
				((S8ImageView)convertView.findViewById(R.id.itemImageView)).setImageUrl(
						ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				giftItemSelected(giftableItems.get(position).id);
			}
		});
	}

	protected void giftItemSelected(int itemId) {
		// All five values are set under GiftRecipientActivity's name before its intent is built.
		CallCenter.set("GiftRecipientActivity", "itemId", itemId);
		CallCenter.set("GiftRecipientActivity", "accountId", recipientAccountId);
		CallCenter.set("GiftRecipientActivity", "onClosePageName", onClosePageName);
		CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
		CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", onCloseExitAnimation);

		Intent intent = CallCenter.getActivityIntent(this, "GiftRecipientActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			closeView(null);
		}
	}

	/**
	 * Returns to the page that opened the gift screen, on the section the gift came from, or just
	 * finishes when there is none (the visited farm).
	 */
	public void closeView(View view) {
		// The returning page's section is set before its intent is built, so it reopens on the
		// part that led to the gift.
		if (onClosePageName.equals("ProfileActivity")) {
			CallCenter.set("ProfileActivity", "currentSection", "newsfeed");
		} else if (onClosePageName.equals("SocialActivity")) {
			CallCenter.set("SocialActivity", "currentSection", "neighborList");
		}
		if (onClosePageName.length() == 0) {
			finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
		} else {
			try {
				Intent intent = CallCenter.getActivityIntent(this, onClosePageName);
				transitToActivity(intent, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
			} catch (ActivityNotFoundException e) {
				// A page name with no matching activity falls back to finishing, as an empty name
				// does.
				finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
			}
		}
	}
}
