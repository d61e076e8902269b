package com.belratix.dolphin.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

/**
 * Background music: plays the looping track while sound and music are on and no call holds the
 * audio, checked every second by the game loop.
 */
public class MusicController {
	private static MusicController instance = null;

	private int musicResource = R.raw.background_music;
	private MediaPlayer player = null;

	public static MusicController instance() {
		if (instance == null)
			instance = new MusicController();
		return instance;
	}

	public void initialize() {
		if (player == null && musicResource != 0) {
			try {
				player = MediaPlayer.create(AppBase.instance(), musicResource);
				if (player != null)
					player.setLooping(true);
			} catch (Exception e) {
				Log.e(AppConfig.LOG_TAG, "cannot start music", e);
				player = null;
			}
		}
		checkAudioStatus();
	}

	private boolean shouldPlay() {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo == null || !userInfo.isSoundEnabled || !userInfo.isMusicSoundEnabled)
			return false;
		AudioManager audio = (AudioManager)AppBase.instance().getSystemService(Context.AUDIO_SERVICE);
		return audio == null || audio.getMode() == AudioManager.MODE_NORMAL;
	}

	/**
	 * Starts or pauses the music to match the settings and the phone's audio mode.
	 */
	public void checkAudioStatus() {
		if (player == null)
			return;
		boolean play = shouldPlay();
		if (play && !player.isPlaying())
			player.start();
		else if (!play && player.isPlaying())
			player.pause();
	}

	public void releaseResource() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
