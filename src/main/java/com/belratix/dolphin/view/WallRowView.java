package com.belratix.dolphin.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;

/**
 * Row for one wall comment. Name and arrow open the writer's farm; the remove button deletes the
 * comment. Taps act only when the host is a ProfileActivity.
 */
public class WallRowView extends FrameLayout {
	protected TextView nameButton;
	protected TextView messageLabel;
	protected TextView dateLabel;
	protected ImageButton removeCommentButton;
	protected ImageView arrowImage;
	protected String fromId;
	protected String messageId;

	public WallRowView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wall_row_view, this, true);
		nameButton = (TextView)findViewById(R.id.name_button);
		messageLabel = (TextView)findViewById(R.id.message_label);
		removeCommentButton = (ImageButton)findViewById(R.id.remove_comment_button);
		arrowImage = (ImageView)findViewById(R.id.arrow_button);
		dateLabel = (TextView)findViewById(R.id.date_label);

		View.OnClickListener visitListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (getContext() instanceof ProfileActivity) {
					((ProfileActivity)getContext()).gotoFriendsFarm(fromId);
				}
			}
		};
		nameButton.setOnClickListener(visitListener);
		arrowImage.setOnClickListener(visitListener);

		removeCommentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getContext() instanceof ProfileActivity) {
					((ProfileActivity)getContext()).deleteComment(messageId);
				}
			}
		});
	}

	/**
	 * The message may hold markup. Comments can be removed from the player's own wall ("me"), and
	 * the player's own comments from any wall (fromId is the player's id), but not the one with
	 * messageId "-1".
	 */
	public void setWithProfileId(String profileId, String name, String fromId, String message, String messageId, int createdTime) {
		this.fromId = fromId;
		this.messageId = messageId;

		nameButton.setText(name);
		messageLabel.setText(message == null ? "" : Html.fromHtml(message));

		if (("me".equals(profileId) || String.valueOf(GameContext.instance().userInfo.id).equals(fromId)) && messageId != null && !messageId.equals("-1"))
			removeCommentButton.setVisibility(View.VISIBLE);
		else
			removeCommentButton.setVisibility(View.GONE);

		dateLabel.setText("");
		if (createdTime > 0) {
			int interval = GameContext.instance().now() - createdTime;
			if (interval > 0)
				dateLabel.setText(StringUtil.friendlyStringForTimeInterval(interval));
		}
	}
}
