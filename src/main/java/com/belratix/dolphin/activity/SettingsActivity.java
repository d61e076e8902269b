/*
 * Shows each switch in the state of its UserInfo flag and makes each change write that flag back
 * under its key. Back and goBack flip to the main menu, while dismissed finishes this screen with
 * a slide.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

/**
 * The player's settings: one switch for each of UserInfo's music, effects and notification flags.
 * A switch shows its flag, and turning it saves the flag (UserInfo.setValue); the music follows
 * within the game loop's second.
 */
public class SettingsActivity extends S8Activity {
	/**
	 * Index i here, in settingKeys and in the values array in onCreate all describe the same
	 * setting, so the three must keep the same length and order.
	 */
	private static final int[] switchIds = { R.id.music_switch, R.id.effects_switch, R.id.notify_crop_switch,
		R.id.notify_water_switch, R.id.notify_comments_switch };
	private static final String[] settingKeys = { "isMusicSoundEnabled", "isEffectsSoundEnabled", "isNotifyCropsEnabled",
		"isNotifyCropsWateredEnabled", "isNotifyCommentsEnabled" };

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.settings_activity);
		final UserInfo userInfo = GameContext.instance().userInfo;
		boolean[] values = { userInfo.isMusicSoundEnabled, userInfo.isEffectsSoundEnabled, userInfo.isNotifyCropsEnabled,
			userInfo.isNotifyCropsWateredEnabled, userInfo.isNotifyCommentsEnabled };
		for (int i = 0; i < switchIds.length; i++) {
			// Copied into a final local so each listener keeps its own key.
			final String key = settingKeys[i];
			CompoundButton button = (CompoundButton)findViewById(switchIds[i]);
			// The switch is checked before its listener is attached, so showing the stored state
			// does not save it again.
			button.setChecked(values[i]);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					userInfo.setValue(key, isChecked);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}

	public void goBack(View view) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	public void dismissed(View view) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
