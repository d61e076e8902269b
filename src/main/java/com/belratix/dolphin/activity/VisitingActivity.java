package com.belratix.dolphin.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.view.ProfileCommentsView;

/**
 * Wall of the player whose farm is being visited. It is a profile screen with the wall as its only
 * view, so posting and the wall rows' taps work as on the own profile.
 */
public class VisitingActivity extends ProfileActivity {

	/**
	 * Builds its own screen in place of the profile tabs, so ProfileActivity.onCreate is not run
	 * (S8Activity.onCreate() it would call is empty).
	 */
	@Override
	protected void onCreate() {
		setContentView(R.layout.visiting_activity);
		xibContainer = (ViewGroup)findViewById(R.id.xib_container);

		ProfileInfo profileInfo = GameContext.instance().foreignProfileInfo;
		((TextView)findViewById(R.id.profile_title)).setText(profileInfo.name);

		ProfileCommentsView v = new ProfileCommentsView(this, profileInfo.profileId);
		xibContainer.addView(v);
		currentView = v;
		currentView.refresh();
	}

	@Override
	public void refresh() {
		currentView.refresh();
	}

	@Override
	public void jumpToSection(String section) {
		refresh();
	}

	/**
	 * Back and close both return to the visited farm.
	 */
	@Override
	public void goBack(View view) {
		dismissed(view);
	}

	@Override
	public void dismissed(View view) {
		finish(R.anim.slide_down, AppBase.menuSlideInSound);
	}
}
