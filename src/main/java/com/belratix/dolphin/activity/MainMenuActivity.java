package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;

/**
 * Main menu over the game: opens the profile, social, help and settings screens, which return here.
 */
public class MainMenuActivity extends S8Activity {

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.menu_activity);
	}

	public void showProfile(View view) {
		CallCenter.set("ProfileActivity", "currentSection", ProfileActivity.PROFILE);
		showPage("ProfileActivity");
	}

	public void showSocial(View view) {
		CallCenter.set("SocialActivity", "currentSection", SocialActivity.KARMABOARD);
		showPage("SocialActivity");
	}

	public void showHelp(View view) {
		showPage("HelpActivity");
	}

	public void showSettings(View view) {
		showPage("SettingsActivity");
	}

	/**
	 * The menu is left for the page with a flip, the same transition the page uses to come back.
	 */
	protected void showPage(String pageName) {
		Intent intent = CallCenter.getActivityIntent(this, pageName);
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			dismissed(null);
		}
	}

	public void dismissed(View view) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
