package com.belratix.base;

import java.util.HashMap;

import com.belratix.app.AppConfig;

/**
 * Base of GameContext: what is not game specific. Keeps, per key of merged server data, the
 * client time (seconds) it was last refreshed, so cached data can be reloaded when it gets old,
 * and the time of the last login. Public fields are merged from server data by name.
 */
public class RootGameContext {

	// Image version of the bundled content; the server sends the current one.
	public String contentCdnVersion = AppConfig.CLIENT_CONTENT_CDN_VERSION;
	public String cdnVersion = AppConfig.CLIENT_CONTENT_CDN_VERSION;
	public StormHashMap news;

	private final HashMap<String, Long> timestamps = new HashMap<String, Long>();
	private long lastLoginTime;

	public RootGameContext() {
		lastLoginTime = currentTime();
	}

	protected static long currentTime() {
		return System.currentTimeMillis() / 1000;
	}

	public void updateTimestampForKey(String key) {
		synchronized (timestamps) {
			timestamps.put(key, currentTime());
		}
	}

	public void removeTimestampForKey(String key) {
		synchronized (timestamps) {
			timestamps.remove(key);
		}
	}

	/**
	 * True when the key was refreshed no more than maxAgeSeconds ago.
	 */
	public boolean isKeyValid(String key, int maxAgeSeconds) {
		Long time;
		synchronized (timestamps) {
			time = timestamps.get(key);
		}
		return time != null && currentTime() - time <= maxAgeSeconds;
	}

	public void updateLoginTime() {
		lastLoginTime = currentTime();
	}

	public int secondsSinceLastLogin() {
		return (int)(currentTime() - lastLoginTime);
	}
}
