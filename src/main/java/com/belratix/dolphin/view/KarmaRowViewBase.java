/*
 * Renders one karma board row: setWithKarmaItem copies profileId, name, level, karma and avatar
 * from a map into the avatar, labels and star bar, and keeps profileId for the go-to-farm button.
 * Pressing that button calls visit, which casts the context to SocialActivity, so the row must
 * live in that activity and be filled before it is tapped.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class KarmaRowViewBase extends LinearLayout{
	S8ImageView avatarImageView;
	TextView nameLabel;
	TextView levelLabel;
	ImageView karmaStarsView;
	ImageButton goToFarmButton;	
	/**
	 * Set by setWithKarmaItem and passed to SocialActivity.visit; null until the row has been
	 * filled.
	 */
	String profileId;
	
	public KarmaRowViewBase(Context context) {
		super(context);
		init();
	}
	
	public KarmaRowViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	protected void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.karma_row_view, this, true);
		avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
		nameLabel = (TextView)findViewById(R.id.name_label);
		levelLabel = (TextView)findViewById(R.id.level_label);
		karmaStarsView = (ImageView)findViewById(R.id.karma_stars_view);
		goToFarmButton = (ImageButton)findViewById(R.id.go_to_farm_button);
		goToFarmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				visit(v);				
			}
		});
	}
	
	public void setWithKarmaItem(StormHashMap karmaItem) {		
		this.profileId = karmaItem.getString("profileId");
		String name = karmaItem.getString("name");
		int level = karmaItem.getInt("level");
		int karma = karmaItem.getInt("karma");
		String avatar = karmaItem.getString("avatar");		
		
		avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
		nameLabel.setText(name);
		levelLabel.setText(String.format("Level %d", level));				
		
		// star bar width is proportional to the karma level
		float density = getResources().getDisplayMetrics().density;		
		// The cast assumes the star view sits in a RelativeLayout inside karma_row_view.
		RelativeLayout.LayoutParams layoutStarParams =  (android.widget.RelativeLayout.LayoutParams)karmaStarsView.getLayoutParams();		
		// A full bar is 105 density-independent units and the float cast keeps the fraction, so
		// karma level 3 of a maximum 5 at density 2 gives 105 * 2 * 0.6 = 126 pixels.
		layoutStarParams.width = (int)(105.0f * density * ((float)KarmaHelper.getKarmaLevel(karma) / KarmaHelper.getKarmaMaxLevel()));
		karmaStarsView.setLayoutParams(layoutStarParams);
	}

	public void visit(View view) {
		SocialActivity activity = (SocialActivity)getContext();				
		
		activity.visit(profileId);
	}
}
