package com.belratix.dolphin;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the game server. Each call is a POST of form fields to http://HOST/api/CALL, where
 * HOST is the system property "gamehost" (host:port) when set, else AppConfig.BASE_HOST. Every
 * request also carries the client version, OS, device id and market source, and the change
 * events queued so far ("changes"), so the server's state is current before it answers. The
 * reply is one JSON object: an object with a "class" key naming a class of AppConfig.nameClassMap
 * becomes that class, any other object a StormHashMap, an array an ArrayList, a whole number an
 * Integer (a Long past the int range). Calls run one at a time, in order, on a background
 * thread; the reply is merged into GameContext and the delegate is called on the UI thread,
 * never with null: a call that fails gives a map with success=false.
 */
public class StormApi {
	protected static StormApi instance = null;

	public static StormApi instance() {
		if (instance == null) {
			instance = new StormApi();
		}
		return instance;
	}

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	protected StormApi() {
	}

	public static boolean callSucceeded(StormHashMap result) {
		return result != null && result.getBoolean("success");
	}

	//==========================================================================
	// Calls

	public void login(StormApiRequestDelegate delegate) {
		call("login", delegate);
	}

	// full data refresh, e.g. after a purchase on the web
	public void forceUpdateData() {
		call("login", null);
	}

	public void applyChanges(StormApiRequestDelegate delegate) {
		call("applyChanges", delegate);
	}

	public void storedItems(StormApiRequestDelegate delegate) {
		call("storedItems", delegate);
	}

	public void getBoardForProfileId(String profileId, StormApiRequestDelegate delegate) {
		call("getBoardForProfileId", delegate, "profileId", profileId);
	}

	public void getGroupData(StormApiRequestDelegate delegate) {
		call("getGroupData", delegate);
	}

	public void getKarmaList(StormApiRequestDelegate delegate) {
		call("getKarmaList", delegate);
	}

	public void getNewsFeed(StormApiRequestDelegate delegate) {
		call("getNewsFeed", delegate);
	}

	public void postComment(String text, String profileId, StormApiRequestDelegate delegate) {
		call("postComment", delegate, "text", text, "profileId", profileId);
	}

	public void deleteComment(String commentId, StormApiRequestDelegate delegate) {
		call("deleteComment", delegate, "commentId", commentId);
	}

	public void acceptGift(String giftId, StormApiRequestDelegate delegate) {
		call("acceptGift", delegate, "giftId", giftId);
	}

	public void ignoreGift(String giftId, StormApiRequestDelegate delegate) {
		call("ignoreGift", delegate, "giftId", giftId);
	}

	public void setAvatar(String avatar, StormApiRequestDelegate delegate) {
		call("setAvatar", delegate, "avatar", avatar);
	}

	public void removeGroupMember(String profileId, StormApiRequestDelegate delegate) {
		call("removeGroupMember", delegate, "profileId", profileId);
	}

	public void acceptGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		call("acceptGroupInvite", delegate, "profileId", profileId);
	}

	public void rejectGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		call("rejectGroupInvite", delegate, "profileId", profileId);
	}

	public void inviteWithAccountName(String accountName, StormApiRequestDelegate delegate) {
		call("inviteWithAccountName", delegate, "accountName", accountName);
	}

	public void setUserName(String name, StormApiRequestDelegate delegate) {
		call("setUserName", delegate, "name", name);
	}

	// profile ids go comma-separated
	public void sendGifts(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		StringBuilder ids = new StringBuilder();
		for (String id : profileIds) {
			if (ids.length() > 0) ids.append(",");
			ids.append(id);
		}
		call("sendGifts", delegate, "itemId", String.valueOf(itemId), "profileIds", ids.toString());
	}

	public void buyItem(int itemId, StormApiRequestDelegate delegate) {
		call("buyItem", delegate, "itemId", String.valueOf(itemId));
	}

	public void buyCrate(int itemId, StormApiRequestDelegate delegate) {
		call("buyCrate", delegate, "itemId", String.valueOf(itemId));
	}

	public void buyCash(int favorAmount, StormApiRequestDelegate delegate) {
		call("buyCash", delegate, "favorAmount", String.valueOf(favorAmount));
	}

	public void getComments(String profileId, StormApiRequestDelegate delegate) {
		call("getComments", delegate, "profileId", profileId);
	}

	public void setAccountName(String accountName, StormApiRequestDelegate delegate) {
		call("setAccountName", delegate, "accountName", accountName);
	}

	//==========================================================================
	// Request

	public static String host() {
		String host = System.getProperty("gamehost");
		return (host != null && host.length() > 0) ? host : AppConfig.BASE_HOST;
	}

	/**
	 * params are name/value pairs. The queued change events are drained here, on the caller's
	 * thread, so they go out in the order the calls were made.
	 */
	protected void call(final String method, final StormApiRequestDelegate delegate, String... params) {
		final StringBuilder body = new StringBuilder();
		addField(body, "version", AppConfig.CLIENT_VERSION);
		addField(body, "os", AppConfig.OS_NAME);
		addField(body, "osVersion", AppConfig.OS_VERSION);
		addField(body, "udid", AppConfig.EMULATOR_UDID);
		addField(body, "source", AppConfig.MARKET_SOURCE);
		for (int i = 0; i + 1 < params.length; i += 2) {
			addField(body, params[i], params[i + 1]);
		}
		String changes = GameContext.instance().getChangeEvents();
		if (changes.length() > 0) {
			addField(body, "changes", changes);
		}

		worker.execute(new Runnable() {
			public void run() {
				String reply = null;
				try {
					reply = post(method, body.toString());
				} catch (Exception e) {
					Log.e(AppConfig.LOG_TAG, "StormApi." + method + " failed", e);
				}
				deliver(method, reply, delegate);
			}
		});
	}

	private static void addField(StringBuilder body, String name, String value) {
		try {
			if (body.length() > 0) body.append("&");
			body.append(URLEncoder.encode(name, "UTF-8")).append("=")
				.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
	}

	protected String post(String method, String body) throws Exception {
		URL url = new URL("http://" + host() + "/api/" + method);
		if (AppConfig.API_LOGGING) Log.d(AppConfig.LOG_TAG, "api " + url + " " + body);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			String reply = bytes.toString("UTF-8");
			if (AppConfig.API_LOGGING) Log.d(AppConfig.LOG_TAG, "api reply " + reply);
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The reply is decoded and merged into GameContext before the delegate runs, all on the UI
	 * thread (the models it builds belong to the game). The game controller hears of the update
	 * only once the game is loaded: before that the login code builds the board itself.
	 */
	protected void deliver(final String method, final String reply, final StormApiRequestDelegate delegate) {
		AppBase.runOnUiThread(new Runnable() {
			public void run() {
				StormHashMap result = null;
				if (reply != null) {
					try {
						result = decodeReply(reply);
					} catch (Exception e) {
						Log.e(AppConfig.LOG_TAG, "StormApi." + method + ": bad reply", e);
					}
				}
				if (result == null) {
					result = new StormHashMap();
					result.put("success", Boolean.FALSE);
				} else {
					mergeIntoGameContext(method, result);
				}
				if (delegate != null) {
					delegate.apiCalledWithResult(result);
				}
			}
		});
	}

	protected void mergeIntoGameContext(String method, StormHashMap data) {
		GameContext gc = GameContext.instance();
		UserInfo oldUserInfo = gc.userInfo;
		int changeEventVersion = (oldUserInfo != null) ? oldUserInfo.changeEventVersion : 0;
		if (AppBase.hasLoaded) {
			GameController.instance().preUpdateGameData(data);
			gc.mergeChanges(data);
			GameController.instance().postUpdateGameData(data);
		} else {
			gc.mergeChanges(data);
		}
		if (gc.userInfo != null && gc.userInfo != oldUserInfo) {
			// Events drained by a call still in flight were stamped above the version this
			// reply knows, so the client's count must not go back.
			if (gc.userInfo.changeEventVersion < changeEventVersion) {
				gc.userInfo.changeEventVersion = changeEventVersion;
			}
			// the player's own settings live on the device, not on the server
			AppBase.instance().restoreSettings(gc.userInfo);
		}
		if ("login".equals(method) && data.getBoolean("success")) {
			gc.updateLoginTime();
			gc.validateChangeEvents();
		}
	}

	//==========================================================================
	// Decoding

	public static StormHashMap decodeReply(String text) throws Exception {
		Object o = decode(new JSONTokener(text).nextValue());
		if (!(o instanceof StormHashMap)) {
			throw new org.json.JSONException("reply is not a dictionary");
		}
		return (StormHashMap)o;
	}

	public static Object decode(Object json) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject)json;
			Class<?> modelClass = AppConfig.nameClassMap.get(object.optString("class", ""));
			if (modelClass != null) {
				return decodeModel(object, modelClass);
			}
			StormHashMap map = new StormHashMap();
			for (Iterator<?> keys = object.keys(); keys.hasNext(); ) {
				String key = (String)keys.next();
				map.put(key, decode(object.opt(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray)json;
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(decode(array.opt(i)));
			}
			return list;
		}
		if (json instanceof Integer || json instanceof Long) {
			long value = ((Number)json).longValue();
			return (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) ? (Object)Integer.valueOf((int)value) : (Object)Long.valueOf(value);
		}
		// Strings (including "[empty]"), Booleans, Doubles and JSONObject.NULL stay as they are.
		return json;
	}

	/**
	 * Fills a new instance key by key: a public field of that name, else a setX(int) or
	 * setX(String) method. Keys with neither are skipped.
	 */
	protected static Object decodeModel(JSONObject object, Class<?> modelClass) {
		Object model;
		try {
			model = modelClass.newInstance();
		} catch (Exception e) {
			Log.e(AppConfig.LOG_TAG, "can't create " + modelClass.getName(), e);
			return null;
		}
		for (Iterator<?> keys = object.keys(); keys.hasNext(); ) {
			String key = (String)keys.next();
			if ("class".equals(key)) continue;
			Object value = decode(object.opt(key));
			try {
				Field field = modelClass.getField(key);
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
					Object fieldValue = coerce(value, field.getType());
					if (fieldValue != null || !field.getType().isPrimitive()) {
						field.set(model, fieldValue);
					}
				}
			} catch (NoSuchFieldException e) {
				callSetter(model, key, value);
			} catch (Exception e) {
				Log.e(AppConfig.LOG_TAG, "can't set " + modelClass.getSimpleName() + "." + key, e);
			}
		}
		return model;
	}

	protected static void callSetter(Object model, String key, Object value) {
		String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		try {
			if (value instanceof Number) {
				try {
					Method setter = model.getClass().getMethod(name, int.class);
					setter.invoke(model, ((Number)value).intValue());
					return;
				} catch (NoSuchMethodException e) {
					// try the String form
				}
			}
			if (value != null && value != JSONObject.NULL) {
				Method setter = model.getClass().getMethod(name, String.class);
				setter.invoke(model, value.toString());
			}
		} catch (NoSuchMethodException e) {
			if (AppConfig.API_LOGGING) Log.d(AppConfig.LOG_TAG, model.getClass().getSimpleName() + " has no " + key);
		} catch (Exception e) {
			Log.e(AppConfig.LOG_TAG, "can't set " + model.getClass().getSimpleName() + "." + key, e);
		}
	}

	// null means "leave the field alone"
	protected static Object coerce(Object value, Class<?> type) {
		if (value == null || value == JSONObject.NULL || "[empty]".equals(value)) {
			return null;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			return (value instanceof Number) ? Integer.valueOf(((Number)value).intValue()) : Integer.valueOf(parse(value).intValue());
		}
		if (type == long.class || type == Long.class) {
			return (value instanceof Number) ? Long.valueOf(((Number)value).longValue()) : Long.valueOf(parse(value).longValue());
		}
		if (type == float.class || type == Float.class) {
			return (value instanceof Number) ? Float.valueOf(((Number)value).floatValue()) : Float.valueOf(parse(value).floatValue());
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) return value;
			if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
			return Boolean.valueOf("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
		}
		return type.isInstance(value) ? value : null;
	}

	private static Double parse(Object value) {
		try {
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return Double.valueOf(0);
		}
	}
}
