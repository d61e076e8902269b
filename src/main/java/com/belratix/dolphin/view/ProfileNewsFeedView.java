package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.view.Refreshable;

/**
 * News feed tab of the profile screen: pending gifts, then the news. Loading and caching are done
 * by NewsFeedListViewAdapter.
 */
public class ProfileNewsFeedView extends FrameLayout implements Refreshable {
	ListView newsfeedTable;
	NewsFeedListViewAdapter adapter;

	public ProfileNewsFeedView(Context context, String pid) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_newsfeed_view, this, true);

		newsfeedTable = (ListView)findViewById(R.id.newsfeed_table);
		adapter = new NewsFeedListViewAdapter(getContext(), pid);
		newsfeedTable.setAdapter(adapter);
	}

	public void refresh() {
		adapter.refresh();
	}

	public void hardRefresh() {
		adapter.hardRefresh();
	}
}
