/*
 * Lists suggested group invites under a friend-request header, through FriendListViewAdapter.
 * refresh() either starts a StormApi request, when the "groupMarker" key is no longer valid for
 * 30, or reads the cached list from GameContext. A null list makes the adapter show a loading row.
 * When the request answers, didReceiveGroupInfo reloads the list from GameContext and pushes it to
 * the adapter again.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

public class FriendListView extends FrameLayout implements Refreshable {
	ListView friendsListTable;
	ArrayList<Object> suggestedGroupInvites;
	boolean editing;

	public FriendListView(Context context) {
		super(context);
		init();
	}

	void init() {		
	    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.neighbor_list_view, this,true);
	    friendsListTable =(ListView)	this.findViewById(R.id.neighbors_list_table);
	    friendsListTable.setAdapter(new FriendListViewAdapter(getContext(),this));
	}
	
	FriendListViewAdapter getAdapter() {
		return (FriendListViewAdapter)friendsListTable.getAdapter();
	}
		
	/**
	 * A missing list becomes an empty one, so the adapter shows no invite rows instead of the
	 * loading row.
	 */
	void fetchGroupData() {
		suggestedGroupInvites = GameContext.instance().suggestedGroupInvites;
		if(suggestedGroupInvites == null) {
			suggestedGroupInvites = new ArrayList<Object>();
		}
	}
	
	/**
	 * Reads the invites from GameContext, not from callResult.
	 */
	void didReceiveGroupInfo(StormHashMap callResult) {
		fetchGroupData();
		
		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}
	
	public void refresh() {
		if(!GameContext.instance().isKeyValid("groupMarker",30)) {
			StormApi.instance().getGroupData(new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					didReceiveGroupInfo(callResult);
				}
			});
			// Null tells the adapter to show the "Loading..." row until the callback supplies
			// data.
			suggestedGroupInvites = null;
		}else {
			fetchGroupData();
		}

		getAdapter().setData(suggestedGroupInvites);
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Only redraws the rows; nothing is fetched.
	 */
	public void reloadData() {
		getAdapter().notifyDataSetChanged();
	}
}
