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

import java.util.ArrayList;

/**
 * Wall of one profile ("me" for the player's own wall): a header to post a comment, then the
 * comments, fetched from the server for profileId.
 */
public class ProfileCommentsView extends FrameLayout implements Refreshable {
	ListView listView;
	String profileId;
	ArrayList<StormHashMap> commentList;

	public ProfileCommentsView(Context context, String pid) {
		super(context);
		profileId = pid;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_comments_view, this, true);

		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(new ProfileCommentsViewAdapter(getContext(), profileId));
	}

	ProfileCommentsViewAdapter getAdapter() {
		return (ProfileCommentsViewAdapter)listView.getAdapter();
	}

	/**
	 * A reply without comments (or a failed call) shows the empty wall.
	 */
	@SuppressWarnings("unchecked")
	void didReceiveComments(StormHashMap result) {
		commentList = (ArrayList<StormHashMap>)result.getArray("comments");
		if (commentList == null) {
			commentList = new ArrayList<StormHashMap>();
		}
		getAdapter().setCommentList(commentList);
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Loads the comments once; later calls only redraw them.
	 */
	public void refresh() {
		if (commentList == null) {
			hardRefresh();
		} else {
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Always refetches, as after posting or deleting. The list shows "Loading..." meanwhile.
	 */
	public void hardRefresh() {
		commentList = null;
		StormApi.instance().getComments(profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				didReceiveComments(result);
			}
		});
		getAdapter().setCommentList(commentList);
		getAdapter().notifyDataSetChanged();
	}
}
