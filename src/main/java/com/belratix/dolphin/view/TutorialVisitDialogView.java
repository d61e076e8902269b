/*
 * Shows a tutorial dialog whose visit button closes it and opens the friends board for the profile
 * it was built with.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;

/**
 * Tutorial step that sends the player to the tutorial neighbor's farm.
 */
public class TutorialVisitDialogView extends DialogView {
	protected String profileId;

	public TutorialVisitDialogView(Context context, String profileId) {
		super(context);
		this.profileId = profileId;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tutorial_visit_dialog_view, this, true);

		findViewById(R.id.visit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Reads the stored field, which the constructor set before the click could happen.
				CallCenter.getGameActivity().gotoFriendsBoard(TutorialVisitDialogView.this.profileId);
			}
		});
	}
}
