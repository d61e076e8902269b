/*
 * Adapts the karma list to a ListView: position 0 is a header message and position n shows list
 * entry n minus one. A null list yields one Loading row and an empty list one no-users row.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.app.R;
import com.belratix.app.view.KarmaRowView;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

class KarmaBoardViewAdapter extends BaseAdapter {
	
	private ArrayList<StormHashMap> karmaList;
	private Context context;
	
	public KarmaBoardViewAdapter(Context context) {
		this.context = context;
	}
	
	public void setKarmaList(ArrayList<StormHashMap> karmaList){
		this.karmaList = karmaList;
	}

	@Override
	public int getCount() {
		// the first row is a header message
		return karmaList != null ? karmaList.size() + 1 : 1;
	}

	@Override
	public Object getItem(int position) {
		// Header position 0 and a null list give null; otherwise position 2 maps to entry 1.
		return position >=1 && karmaList != null ? karmaList.get(position -1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {				
		if (karmaList == null || karmaList.isEmpty() == true) {
			// Recycled views are reused only when they are of the needed row class, since message
			// rows and entry rows use different view types.
			EmptyRowView emptyRowView = view != null && view instanceof EmptyRowView ? (EmptyRowView)view : new EmptyRowView(context);
			if (karmaList == null) {
				emptyRowView.setMessage("Loading...");
			} else {
				emptyRowView.setMessage("No other users are online at this moment.");   
			}
			return emptyRowView;
		}
		if (position == 0) {
			EmptyRowView emptyRowView = view != null && view instanceof EmptyRowView? (EmptyRowView)view : new EmptyRowView(context);		
			emptyRowView.setMessage(R.string.water_visit_others);
			return emptyRowView;
		} else {

		KarmaRowView karmaRowView = view != null && view instanceof KarmaRowView ? (KarmaRowView)view : new KarmaRowView(context);	
		karmaRowView.setWithKarmaItem(karmaList.get(position-1));
		return karmaRowView;
		}
	}

}
