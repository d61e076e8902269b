/*
 * Inflates a row layout and binds its labels from one server dictionary in setup. It keeps that
 * entry's account name so the invite button can pass it to the hosting SocialActivity. setup must
 * run before the button is pressed, or invite passes a null account name. Outside a SocialActivity
 * the button does nothing.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Row for one suggested neighbor (an entry of suggestedGroupInvites). The invite button sends an
 * invite to that player's account name through the hosting SocialActivity.
 */
public class FriendRequestRowView extends FrameLayout {
	protected S8ImageView avatarImageView;
	protected TextView nameLabel;
	protected TextView levelLabel;
	protected TextView karmaLabel;
	protected Button inviteButton;
	/**
	 * Set by setup; null until then.
	 */
	protected String accountName;

	public FriendRequestRowView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.friend_request_row_view, this, true);

		avatarImageView = (S8ImageView) findViewById(R.id.avatar_image_view);
		nameLabel = (TextView) findViewById(R.id.name_label);
		levelLabel = (TextView) findViewById(R.id.level_label);
		karmaLabel = (TextView) findViewById(R.id.karma_label);
		inviteButton = (Button) findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				invite();
			}
		});
	}

	protected void invite() {
		if (getContext() instanceof SocialActivity) {
			((SocialActivity) getContext()).invite(accountName);
		}
	}

	/**
	 * Missing keys read as 0 or an empty name through StormHashMap's lenient getters, so a bare
	 * dictionary shows "Level 0" and an empty name.
	 */
	public void setup(StormHashMap dict) {
		accountName = dict.getString("accountName");
		nameLabel.setText(dict.getName("name"));
		levelLabel.setText(String.format("Level %d", dict.getInt("level")));
		karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(dict.getInt("karmaAmount"))));
		avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(dict.getString("avatar")));
	}
}
