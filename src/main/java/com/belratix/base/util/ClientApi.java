package com.belratix.base.util;

import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContext;

/**
 * Client-side settings that the server keeps. A setting goes to the server as a
 * ChangeEvent.UserInfo record ("user,<setting>,<value>") with the next change events.
 */
public class ClientApi {
	protected static ClientApi instance = null;

	public static ClientApi instance() {
		if (instance == null) {
			instance = new ClientApi();
		}
		return instance;
	}

	protected ClientApi() {
	}

	public void setTutorialState(int state) {
		GameContext gc = GameContext.instance();
		gc.userInfo.tutorialState = state;

		ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
		event.time = gc.now();
		event.setting = "tutorialState";
		event.value = String.valueOf(state);
		gc.addChangeEvent(event);
	}
}
