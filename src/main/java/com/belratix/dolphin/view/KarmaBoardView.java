/*
 * Shows the karma board as a list whose rows come from KarmaBoardViewAdapter, with the data cached
 * in GameContext. refresh either reuses the cached list or, when isKeyValid rejects the karmaList
 * key, starts an API request and shows a loading row until the callback re-reads the cache.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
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

public class KarmaBoardView  extends FrameLayout implements Refreshable{
	ArrayList<StormHashMap> karmaList;
	ListView listView;
	
	public KarmaBoardView(Context context) {
		super(context);
		init();
	}

	public KarmaBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
	
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.karma_board_view, this, true);
		
		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(new KarmaBoardViewAdapter(getContext()));
	}
	
	void fetchKarmaList() {
		// A missing cached list becomes an empty one, so the adapter shows the no-users message
		// instead of Loading.
		karmaList = GameContext.instance().karmaList;
		if (karmaList == null) {
			karmaList = new ArrayList<StormHashMap>();
		}
	}
	
	KarmaBoardViewAdapter getAdapter() {
		return (KarmaBoardViewAdapter)listView.getAdapter();
	}
	
	void didReceiveKarmaList(StormHashMap result) {
		fetchKarmaList();
		
		getAdapter().setKarmaList(karmaList);
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		if (!GameContext.instance().isKeyValid("karmaList", 20)) {
			StormApi.instance().getKarmaList(new StormApiRequestDelegate() {			
				@Override
				public void apiCalledWithResult(StormHashMap result) {
					didReceiveKarmaList(result);				
				}
			});			
			// Null tells the adapter to show the Loading row; didReceiveKarmaList later replaces
			// it with the list from GameContext.
			karmaList = null;
		} else {
			fetchKarmaList();
		}
		
		getAdapter().setKarmaList(karmaList);
		getAdapter().notifyDataSetChanged();
	}
	
	
}
