/*
 * Adapter with two sections. Section 0 is always a single FriendRequestHeader, and section 1 holds
 * the invites. In section 1, a null list yields one "Loading..." row, an empty list yields none,
 * and otherwise there is one FriendRequestRowView per invite.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belratix.app.view.FriendRequestRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class FriendListViewAdapter extends TableViewAdapter {
	private ArrayList<Object> suggestedGroupInvites;

	private Context context;
	
	public FriendListViewAdapter(Context context,FriendListView friendListView) {
		this.context = context;
	}
	
	public void setData(ArrayList<Object> suggestedGroupInvites) {
		this.suggestedGroupInvites = suggestedGroupInvites;
	}

	protected View getHeader(int section, View convertView, ViewGroup parent) {
		// Section headers are blank views.
		return new View(context);
	}
	protected int getRows(int section) {
		if(section == 0) {
			// For example, 3 invites give one header row plus 3 invite rows.
			return 1;
		}else if(suggestedGroupInvites == null) {
			return 1;
		}else if(suggestedGroupInvites.size() == 0) {
			return 0;
		}else {
			return suggestedGroupInvites.size();
		}
	}

	protected int getSections() {
		return 2;
	}

	protected View getView(int section, int row, View convertView, ViewGroup parent) {
		if(section == 0 ) {
			FriendRequestHeader friendRequestHeader = new FriendRequestHeader(context);
			friendRequestHeader.refresh();
			return friendRequestHeader;
		}
		else if(suggestedGroupInvites == null) {
			EmptyRowView rowView = new EmptyRowView(context);
			rowView.setMessage("Loading...");
			return rowView;
		}else {
			// Only invite rows are reused from convertView, and only when it is already a
			// FriendRequestRowView. Header and loading rows are built fresh each time.
			FriendRequestRowView rowView = (convertView == null || !(convertView instanceof FriendRequestRowView)?new FriendRequestRowView(context):(FriendRequestRowView)convertView);
			// Each invite entry must be a StormHashMap, or this cast throws.
			StormHashMap dict = (StormHashMap)suggestedGroupInvites.get(row);
			rowView.setup(dict);
			return rowView;
		}
	}
}
