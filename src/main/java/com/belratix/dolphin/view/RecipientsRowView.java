/*
 * One selectable recipient row in the gift recipient list. setUp fills the level, name and avatar
 * and sets the initial checked state. Tapping the check button flips that state, redraws the
 * checkbox and tells the hosting GiftRecipientActivity to add or remove this profile id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsRowView extends RelativeLayout {
	protected S8ImageView avatarImageView;
	protected TextView levelLabel, nameLabel;
	protected ImageButton checkButton;
	
	protected String profileId;
	protected boolean selected;
	
	public RecipientsRowView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.recipients_row_view, this, true);
		
		avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
		levelLabel = (TextView)findViewById(R.id.level_label);
		nameLabel = (TextView)findViewById(R.id.name_label);

		checkButton = (ImageButton)findViewById(R.id.check_button);
		checkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedStateChanged();
			}
		});
	}

	/**
	 * The checkbox image is the only visible sign of the selected field, so every change to
	 * selected must be followed by this call.
	 */
	protected void updateCheckButton() {
		if(selected)
			checkButton.setImageResource(R.drawable.dialog_checkbutton_selected);
		else
			checkButton.setImageResource(R.drawable.dialog_checkbutton);
	}
	
	public void setUp(String profileId, int level, String name, String avatarJSON, boolean selected) {
		this.profileId = profileId;
		// For example, level 12 shows "Level 12".
		this.levelLabel.setText(String.format("Level %d", level));
		this.nameLabel.setText(name);
		
		this.selected = selected;
		updateCheckButton();

		avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatarJSON));
	}
	
	void selectedStateChanged() {
		selected = !selected;
		updateCheckButton();
		
		// The context is cast without a check, so this row must be created with a
		// GiftRecipientActivity as its context.
		GiftRecipientActivity activity = (GiftRecipientActivity)getContext();
		if(selected)
			activity.selectRecipient(profileId);
		else
			activity.deselectRecipient(profileId);
	}
}
