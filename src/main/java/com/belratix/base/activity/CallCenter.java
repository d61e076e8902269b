package com.belratix.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.GameAppDescription;
import com.belratix.dolphin.model.GameContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Navigation between the game's pages: page name to activity class, the game activity, and
 * the public fields each page gets when it is created (set by the page that opens it, read by
 * S8Activity.restoreStates, written back by S8Activity.saveStates).
 */
public class CallCenter {
	// Packages holding the page activities, searched in this order.
	private static final String[] activityPackages = { "com.belratix.app.activity.", "com.belratix.dolphin.activity." };

	private static GameActivity gameActivity = null;
	private static final HashMap<String, StormHashMap> activityStates = new HashMap<String, StormHashMap>();

	public static void registerGameActivity(GameActivity activity) {
		gameActivity = activity;
	}

	public static GameActivity getGameActivity() {
		return gameActivity;
	}

	/**
	 * The value is copied into the page's public field of that name when the page is created.
	 */
	public static void set(String pageName, String fieldName, Object value) {
		synchronized (activityStates) {
			StormHashMap states = activityStates.get(pageName);
			if (states == null) {
				states = new StormHashMap();
				activityStates.put(pageName, states);
			}
			states.put(fieldName, value);
		}
	}

	/**
	 * The saved fields of a page, or null when nothing was ever set for it.
	 */
	public static StormHashMap getActivityStates(Class<?> activityClass) {
		synchronized (activityStates) {
			return activityStates.get(activityClass.getSimpleName());
		}
	}

	/**
	 * Only plain values are kept: primitives, their wrappers and strings. Views and other
	 * objects belong to one activity instance.
	 */
	public static boolean canFieldBeSaved(Field field) {
		int modifiers = field.getModifiers();
		if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers))
			return false;
		Class<?> type = field.getType();
		if (View.class.isAssignableFrom(type))
			return false;
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class;
	}

	public static Intent getActivityIntent(Context context, String pageName) {
		if (pageName != null && pageName.length() > 0) {
			for (String pkg : activityPackages) {
				try {
					return new Intent(context, Class.forName(pkg + pageName));
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
		}
		throw new ActivityNotFoundException("No activity for page " + pageName);
	}

	/**
	 * Starts an installed game by its launch URL, else opens its store page.
	 */
	public static Intent getGameAppIntent(Context context, String appId) {
		GameContext gameContext = GameContext.instance();
		if (gameContext.availableGameApps != null) {
			for (GameAppDescription app : gameContext.availableGameApps) {
				if (appId != null && appId.equals(app.appleId)) {
					if (app.installed && app.appLaunchUrl != null && app.appLaunchUrl.length() > 0)
						return new Intent(Intent.ACTION_VIEW, Uri.parse(app.appLaunchUrl));
					if (gameContext.appConstants != null && gameContext.appConstants.appSpecificAppStoreUrlPrefix != null) {
						String postfix = gameContext.appConstants.appSpecificAppStoreUrlPostfix;
						String url = gameContext.appConstants.appSpecificAppStoreUrlPrefix + appId + (postfix != null ? postfix : "");
						return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
				}
			}
		}
		throw new ActivityNotFoundException("No game app " + appId);
	}
}
