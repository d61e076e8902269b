/*
 * Feeds GiftRecipientActivity's list: one section whose header shows the gifted item, and one row
 * per giftableNeighbors entry, in the same order. It reads the activity's fields directly each
 * time a row is drawn, so calling reloadData after the activity changes them is what brings the
 * screen up to date.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.view.RecipientsHeaderView;
import com.belratix.dolphin.view.RecipientsRowView;

class GiftRecipientActivityAdapter extends TableViewAdapter {
	
	private GiftRecipientActivity giftRecipientActivity;
	
	GiftRecipientActivityAdapter(GiftRecipientActivity activity) {
		giftRecipientActivity = activity;
	}
	
	protected int getSections() {
		return 1;
	}
	
	protected int getRows(int section)               { return giftRecipientActivity.giftableNeighbors.size(); }
	
	/**
	 * Only section 0 gets a header; any other section returns null.
	 */
	protected View getHeader(int section, View convertView, ViewGroup parent) {
		RecipientsHeaderView rhv = null;
		if (section == 0) {
			rhv = (convertView == null) ? new RecipientsHeaderView(giftRecipientActivity) : (RecipientsHeaderView)convertView;
			rhv.setUp(giftRecipientActivity.itemId);
		}
		return rhv;
	}
	
	/**
	 * Reuses convertView when one is given. A row is marked selected when its profileId is a key
	 * in allSelectedRecipientProfileIds.
	 */
	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = new RecipientsRowView(giftRecipientActivity);
		
		StormHashMap neighborItem = (StormHashMap)giftRecipientActivity.giftableNeighbors.get(row);
		RecipientsRowView rrw = (RecipientsRowView)convertView;
		
		String selectedProfileId = neighborItem.getString("profileId");
		String selectedRecipient = (String)giftRecipientActivity.allSelectedRecipientProfileIds.get(selectedProfileId);
		rrw.setUp(selectedProfileId, neighborItem.getInt("level"),
				neighborItem.getString("name"), 
				neighborItem.getString("avatar"), 
					selectedRecipient != null);
		return convertView;
	}
	
	protected void reloadData() {
		this.notifyDataSetChanged();
	}
}
