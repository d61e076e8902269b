/*
 * Stand-in for the game server (outside code that can't be had). A plain HTTP server on the
 * JDK's com.sun.net.httpserver that answers every StormApi call from the state in
 * stubs/gameserver.json (one player, the game data, the other players). Calls that change
 * state change it in memory, so the next read shows it. Wire format: POST form fields to
 * /api/<call>, a JSON object back; the data file says more under "_about".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public static final String DATA_FILE = "stubs/gameserver.json";

	private static HttpServer server;
	private static GameServer game;

	private JSONObject data;
	private JSONObject player;
	private JSONObject user;
	private JSONObject items;
	private JSONObject appConstants;
	private int nextId = 100;
	private boolean bonusGiven = false;
	private final Random random = new Random(8);

	/**
	 * Starts the server on a free localhost port with stubs/gameserver.json (relative to the
	 * working directory), points the client at it (system property "gamehost") and returns the
	 * port. A second call stops the first server and starts afresh from the file. Another data
	 * file takes the sections it leaves out (of game and player, and top-level ones) from that one.
	 */
	public static synchronized int start() throws Exception {
		return start(new File(DATA_FILE));
	}

	public static synchronized int start(File dataFile) throws Exception {
		stop();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = server.getAddress().getPort();
		game = new GameServer(merge(read(new File(DATA_FILE)), read(dataFile), 2).toString(), "http://127.0.0.1:" + port);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				game.handle(exchange);
			}
		});
		server.start();
		System.setProperty("gamehost", "127.0.0.1:" + port);
		return port;
	}

	private static JSONObject read(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	private static JSONObject merge(JSONObject into, JSONObject from, int depth) throws JSONException {
		for (Iterator<?> it = from.keys(); it.hasNext(); ) {
			String key = (String)it.next();
			Object value = from.get(key);
			boolean both = depth > 1 && value instanceof JSONObject && into.opt(key) instanceof JSONObject;
			into.put(key, both ? merge(into.getJSONObject(key), (JSONObject)value, depth - 1) : value);
		}
		return into;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("game server on port " + (args.length > 0 ? start(new File(args[0])) : start()));
	}

	//==========================================================================
	// State

	GameServer(String json, String base) throws JSONException {
		data = new JSONObject(json);
		player = data.getJSONObject("player");
		user = player.getJSONObject("userInfo");
		items = data.getJSONObject("game").getJSONObject("items");
		appConstants = data.getJSONObject("game").getJSONObject("appConstants");
		// paths in the file are relative to this server
		for (Iterator<?> it = appConstants.keys(); it.hasNext(); ) {
			String key = (String)it.next();
			Object value = appConstants.get(key);
			if (value instanceof String && ((String)value).startsWith("/")) {
				appConstants.put(key, base + value);
			}
		}
		if (user.optString("helpUrl").startsWith("/")) {
			user.put("helpUrl", base + user.getString("helpUrl"));
		}
		int now = now();
		// times in the file: cell ages in seconds (-1: not started), other times relative to now
		loadCells(player.getJSONObject("board"), now);
		JSONArray players = data.getJSONArray("players");
		for (int i = 0; i < players.length(); i++) {
			if (players.getJSONObject(i).has("board")) {
				loadCells(players.getJSONObject(i).getJSONObject("board"), now);
			}
		}
		shiftTimes(player.getJSONObject("news"), now);
		shiftTimes(player.getJSONObject("walls"), now);
		shiftTimes(player.opt("mandatoryNotices"), now);
		appConstants.put("saleEndTime", now + appConstants.optInt("saleEndTime"));
	}

	private static void loadCells(JSONObject board, int now) throws JSONException {
		JSONArray cells = board.getJSONArray("cells");
		for (int i = 0; i < cells.length(); i++) {
			JSONArray cell = cells.getJSONArray(i);
			int age = cell.getInt(3);
			cell.put(3, age < 0 ? 0 : now - age);
		}
	}

	private static void shiftTimes(Object o, int now) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject object = (JSONObject)o;
			for (Iterator<?> it = object.keys(); it.hasNext(); ) {
				String key = (String)it.next();
				Object value = object.get(key);
				if ((key.equals("createdTime") || key.equals("receivedTime") || key.equals("expiredTime")) && value instanceof Number) {
					object.put(key, now + ((Number)value).intValue());
				} else {
					shiftTimes(value, now);
				}
			}
		} else if (o instanceof JSONArray) {
			JSONArray array = (JSONArray)o;
			for (int i = 0; i < array.length(); i++) {
				shiftTimes(array.get(i), now);
			}
		}
	}

	static int now() {
		return (int)(System.currentTimeMillis() / 1000);
	}

	//==========================================================================
	// HTTP

	synchronized void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
			form.putAll(parseForm(readBody(exchange.getRequestBody())));
			if (path.startsWith("/api/")) {
				JSONObject reply = answer(path.substring(5), form);
				send(exchange, 200, "application/json", reply.toString());
			} else if (path.equals("/help")) {
				send(exchange, 200, "text/html", data.getString("helpPage"));
			} else if (path.equals("/buy")) {
				// the web gem store is a payment service: its stand-in never takes a payment
				send(exchange, 200, "text/html", "<html><body>Purchases are not available.</body></html>");
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(e));
			} catch (Exception e2) {
				// the client has gone
			}
		}
	}

	private static String readBody(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String text) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		if (text == null || text.length() == 0) return form;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws Exception {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	//==========================================================================
	// Calls

	JSONObject answer(String call, Map<String, String> form) throws Exception {
		if (form.containsKey("changes")) {
			applyChanges(form.get("changes"));
		}
		JSONObject reply = new JSONObject();
		reply.put("success", true);
		if (call.equals("login")) {
			JSONObject game = data.getJSONObject("game");
			for (Iterator<?> it = game.keys(); it.hasNext(); ) {
				String key = (String)it.next();
				reply.put(key, game.get(key));
			}
			JSONObject loginInfo = new JSONObject(player.getJSONObject("loginInfo").toString());
			loginInfo.put("suggestsFertilizeAll", hasWitheredCrop());
			if (bonusGiven) {
				loginInfo.put("bonusCash", 0);
			} else {
				bonusGiven = true;
				user.put("cash", user.getLong("cash") + loginInfo.getInt("bonusCash"));
			}
			reply.put("loginInfo", loginInfo);
			reply.put("userInfo", userInfo());
			reply.put("board", board(player.getJSONObject("board")));
			reply.put("storedItems", player.getJSONObject("storedItems"));
			reply.put("userItemMastery", player.getJSONObject("userItemMastery"));
			reply.put("news", news());
			reply.put("groupMembers", groupMembers());
			// the player's notices are shown once: later logins get none
			reply.put("mandatoryNotices", player.remove("mandatoryNotices"));
			player.put("mandatoryNotices", new JSONArray());
		} else if (call.equals("applyChanges")) {
			// nothing more: the changes are in
		} else if (call.equals("storedItems")) {
			reply.put("storedItems", player.getJSONObject("storedItems"));
		} else if (call.equals("getBoardForProfileId")) {
			JSONObject other = findPlayer(form.get("profileId"));
			if (other == null) {
				return failure("That farm could not be found.");
			}
			if (!other.has("board")) {
				other.put("board", new JSONObject().put("width", 1200).put("height", 1200).put("cells", new JSONArray()));
			}
			reply.put("foreignBoard", board(other.getJSONObject("board")));
			reply.put("foreignProfileInfo", new JSONObject().put("class", "ProfileInfo")
				.put("profileId", other.getString("profileId")).put("accountId", other.getInt("accountId"))
				.put("name", other.getString("name")).put("level", other.getInt("level"))
				.put("water", other.optInt("water", 0)));
			reply.put("comments", wall(other.getString("profileId")));
		} else if (call.equals("getGroupData")) {
			putGroupData(reply);
		} else if (call.equals("getKarmaList")) {
			JSONArray list = new JSONArray();
			JSONArray players = data.getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				JSONObject p = players.getJSONObject(i);
				list.put(new JSONObject().put("profileId", p.getString("profileId")).put("name", p.getString("name"))
					.put("level", p.getInt("level")).put("karma", p.getInt("karmaAmount")).put("avatar", p.getString("avatar")));
			}
			reply.put("karmaList", list);
		} else if (call.equals("getComments")) {
			reply.put("comments", wall(profileIdOf(form.get("profileId"))));
		} else if (call.equals("setAccountName")) {
			String accountName = form.get("accountName") == null ? "" : form.get("accountName").trim();
			if (accountName.length() == 0) return failure("Please enter an account name.");
			JSONArray players = data.getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				if (players.getJSONObject(i).getString("accountName").equalsIgnoreCase(accountName)) {
					return failure("The account name " + accountName + " is taken.");
				}
			}
			user.put("accountName", accountName);
			reply.put("userInfo", userInfo());
			reply.put("dialogMessageDictionary", message("header_success.png", "Your account name is now " + accountName + "."));
		} else if (call.equals("buyCash")) {
			JSONObject offer = data.getJSONObject("game").getJSONObject("appResources").getJSONObject("dialogInsufficientCash")
				.getJSONObject("dialogMessageDictionary");
			int favors = Integer.parseInt(form.get("favorAmount"));
			int bundle = offer.getInt("favorsPerBundle");
			if (favors <= 0 || favors % bundle != 0) return failure("That offer can't be bought.");
			if (favors > user.getInt("favorAmount")) return failureKey("dialogInsufficientFP");
			user.put("favorAmount", user.getInt("favorAmount") - favors);
			user.put("cash", user.getLong("cash") + (long)favors / bundle * offer.getInt("cashPerFavorsBundle"));
			reply.put("userInfo", userInfo());
			reply.put("dialogMessageDictionary", message("header_success.png", "You bought " + favors / bundle * offer.getInt("cashPerFavorsBundle") + " coins!"));
		} else if (call.equals("getNewsFeed")) {
			reply.put("news", news());
		} else if (call.equals("postComment")) {
			String text = form.get("text");
			String profileId = profileIdOf(form.get("profileId"));
			if (text == null || text.trim().length() == 0) {
				return failure("Please write a message first.");
			}
			if (!profileId.equals(myProfileId()) && findPlayer(profileId) == null) {
				return failure("That player could not be found.");
			}
			wall(profileId).put(new JSONObject().put("fromName", user.getString("name")).put("fromId", myProfileId())
				.put("richText", text).put("storyId", "c" + (nextId++)).put("createdTime", now()));
			reply.put("comments", wall(profileId));
			reply.put("news", news());
		} else if (call.equals("deleteComment")) {
			String id = form.get("commentId");
			boolean found = removeById(player.getJSONObject("news").getJSONArray("content"), "storyId", id);
			JSONObject walls = player.getJSONObject("walls");
			for (Iterator<?> it = walls.keys(); it.hasNext(); ) {
				String owner = (String)it.next();
				JSONArray wall = walls.getJSONArray(owner);
				for (int i = 0; i < wall.length(); i++) {
					JSONObject c = wall.getJSONObject(i);
					// one's own wall, or one's own comment on another's
					if (c.getString("storyId").equals(id) && (owner.equals(myProfileId()) || c.getString("fromId").equals(myProfileId()))) {
						wall.remove(i);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return failure("That message could not be removed.");
			}
			reply.put("news", news());
		} else if (call.equals("acceptGift") || call.equals("ignoreGift")) {
			JSONArray gifts = player.getJSONObject("news").getJSONArray("receivedGifts");
			int index = indexById(gifts, "giftId", form.get("giftId"));
			if (index < 0 || gifts.getJSONObject(index).getBoolean("hasAcceptedGift")) {
				return failure("That gift is no longer there.");
			}
			JSONObject gift = gifts.getJSONObject(index);
			if (call.equals("acceptGift")) {
				gift.put("hasAcceptedGift", true);
				store(gift.getInt("itemId"), gift.getString("senderName"));
				reply.put("senderAccountId", gift.getInt("senderAccountId"));
				reply.put("storedItems", player.getJSONObject("storedItems"));
				reply.put("dialogMessageDictionary", message("header_thanks.png",
					"You accepted " + item(gift.getInt("itemId")).getString("name") + " from " + gift.getString("senderName")
					+ ". It is in your storage."));
			} else {
				gifts.remove(index);
			}
			reply.put("news", news());
		} else if (call.equals("setAvatar")) {
			user.put("avatar", form.get("avatar"));
			reply.put("userInfo", userInfo());
		} else if (call.equals("removeGroupMember") || call.equals("acceptGroupInvite") || call.equals("rejectGroupInvite")) {
			String profileId = form.get("profileId");
			JSONObject other = findPlayer(profileId);
			JSONArray members = player.getJSONArray("groupMembers");
			JSONArray invites = player.getJSONArray("groupInvites");
			if (other == null) {
				return failure("That player could not be found.");
			}
			String text;
			if (call.equals("removeGroupMember")) {
				if (!removeValue(members, profileId)) return failure(other.getString("name") + " is not your neighbor.");
				text = other.getString("name") + " is no longer your neighbor.";
			} else if (!removeValue(invites, profileId)) {
				return failure("There is no request from " + other.getString("name") + ".");
			} else if (call.equals("acceptGroupInvite")) {
				members.put(profileId);
				text = other.getString("name") + " is now your neighbor!";
			} else {
				text = "You declined the request from " + other.getString("name") + ".";
			}
			user.put("groupSize", members.length() + 1);
			reply.put("dialogMessageDictionary", message("header_success.png", text));
			reply.put("userInfo", userInfo());
			putGroupData(reply);
		} else if (call.equals("inviteWithAccountName")) {
			String accountName = form.get("accountName");
			JSONObject other = null;
			JSONArray players = data.getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				if (players.getJSONObject(i).getString("accountName").equalsIgnoreCase(accountName)) other = players.getJSONObject(i);
			}
			if (accountName.equalsIgnoreCase(user.optString("accountName"))) return failure("You can't invite yourself.");
			if (other == null) return failure("There is no player with the account name " + accountName + ".");
			if (indexOfValue(player.getJSONArray("groupMembers"), other.getString("profileId")) >= 0) {
				return failure(other.getString("name") + " is already your neighbor.");
			}
			player.getJSONArray("sentInvites").put(other.getString("profileId"));
			reply.put("dialogMessageDictionary", message("header_success.png", "Your request was sent to " + other.getString("name") + "."));
		} else if (call.equals("setUserName")) {
			String name = form.get("name") == null ? "" : form.get("name").trim();
			String old = user.optString("name", "");
			int cost = old.length() == 0 ? 0 : appConstants.getInt("changeNameCost");
			if (name.length() == 0) return failure("Please enter a name.");
			if (user.getInt("favorAmount") < cost) return failureKey("dialogInsufficientFP");
			user.put("name", name);
			user.put("favorAmount", user.getInt("favorAmount") - cost);
			reply.put("userInfo", userInfo());
			reply.put("dialogMessageDictionary", message("header_success.png", "Your name is now " + name + "."));
		} else if (call.equals("sendGifts")) {
			JSONObject gift = item(Integer.parseInt(form.get("itemId")));
			JSONArray sent = player.getJSONArray("giftsSentToday");
			int count = 0;
			for (String id : form.get("profileIds").split(",")) {
				if (indexOfValue(player.getJSONArray("groupMembers"), id) >= 0 && indexOfValue(sent, id) < 0) {
					sent.put(id);
					count++;
				}
			}
			if (gift == null || count == 0) return failure("No gift was sent.");
			reply.put("dialogMessageDictionary", message("header_sendgift.png",
				"You sent " + gift.getString("name") + " to " + count + (count == 1 ? " neighbor." : " neighbors.")));
			reply.put("groupMembers", groupMembers());
		} else if (call.equals("buyItem") || call.equals("buyCrate")) {
			JSONObject item = item(Integer.parseInt(form.get("itemId")));
			boolean crate = call.equals("buyCrate");
			if (item == null || crate != (item.optInt("rewardType") == 5) || !item.has("category")) {
				return failure("That item can't be bought.");
			}
			if (item.optInt("minLevel") > level()) return failure("You need to reach level " + item.optInt("minLevel") + " first.");
			if (item.optInt("favorCost") > user.getInt("favorAmount")) return failureKey("dialogInsufficientFP");
			if (item.optLong("cost") > user.getLong("cash")) return failureKey("dialogInsufficientCash");
			user.put("favorAmount", user.getInt("favorAmount") - item.optInt("favorCost"));
			user.put("cash", user.getLong("cash") - item.optLong("cost"));
			if (crate) {
				JSONArray contents = item.getJSONObject("itemView").getJSONArray("crateContents");
				int wonId = contents.getJSONObject(random.nextInt(contents.length())).getInt("itemId");
				store(wonId, "");
				reply.put("dialogMessageDictionary", new JSONObject().put("dialogType", "CrateResultView")
					.put("crateId", item.getInt("id")).put("itemId", wonId).put("itemName", item(wonId).getString("name"))
					.put("imagePath", item(wonId).getString("imagePath"))
					.put("message", "You won " + item(wonId).getString("name") + "! It is in your storage.")
					.put("action", "StormApi:buyCrate:" + item.getInt("id")));
			} else {
				if (item.optInt("rewardType") == 2) {
					user.put("cash", user.getLong("cash") + item.getInt("rewardValue"));
				} else if (item.optInt("rewardType") == 1) {
					JSONObject board = player.getJSONObject("board");
					board.put("width", item.getInt("rewardValue")).put("height", item.getInt("rewardValue2"));
					reply.put("board", board(board));
				} else {
					store(item.getInt("id"), "");
				}
				reply.put("dialogMessageDictionary", message("header_success.png", "You bought " + item.getString("name") + "!"));
			}
			reply.put("userInfo", userInfo());
			reply.put("storedItems", player.getJSONObject("storedItems"));
		} else {
			return failure("Unknown call " + call + ".");
		}
		return reply;
	}

	private JSONObject failure(String text) throws JSONException {
		return new JSONObject().put("success", false).put("dialogMessageDictionary", message("header_failure.png", text));
	}

	private JSONObject failureKey(String appResourceKey) throws JSONException {
		return new JSONObject().put("success", false).put("dialogMessageResourceKey", appResourceKey);
	}

	private static JSONObject message(String headerImage, String text) throws JSONException {
		return new JSONObject().put("dialogType", "MessageDialogView").put("headerImage", headerImage).put("message", text);
	}

	//==========================================================================
	// Replies

	private JSONObject userInfo() throws JSONException {
		JSONObject info = new JSONObject(user.toString());
		info.put("class", "UserInfo");
		info.put("serverTime", String.valueOf(now()));
		return info;
	}

	// x,z,itemId,startTime,flags per cell; the 5th field lands in Cell.flags
	private static JSONObject board(JSONObject board) throws JSONException {
		StringBuilder cells = new StringBuilder();
		JSONArray list = board.getJSONArray("cells");
		for (int i = 0; i < list.length(); i++) {
			JSONArray c = list.getJSONArray(i);
			if (cells.length() > 0) cells.append(";");
			cells.append(c.getInt(0)).append(",").append(c.getInt(1)).append(",").append(c.getInt(2)).append(",")
				.append(c.getInt(3)).append(",").append(c.getInt(4));
		}
		return new JSONObject().put("class", "Board").put("width", board.getInt("width"))
			.put("height", board.getInt("height")).put("serializedCells", cells.toString());
	}

	private JSONObject news() throws JSONException {
		JSONObject news = new JSONObject(player.getJSONObject("news").toString());
		news.put("comments", wall(myProfileId()));
		return news;
	}

	private void putGroupData(JSONObject reply) throws JSONException {
		reply.put("groupMembers", groupMembers());
		reply.put("groupInvites", profiles(player.getJSONArray("groupInvites")));
		reply.put("suggestedGroupInvites", profiles(player.getJSONArray("suggestedGroupInvites")));
		reply.put("groupMarker", String.valueOf(now()));
	}

	private JSONArray groupMembers() throws JSONException {
		JSONArray members = profiles(player.getJSONArray("groupMembers"));
		JSONArray sent = player.getJSONArray("giftsSentToday");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			m.put("canSendGift", indexOfValue(sent, m.getString("profileId")) < 0);
		}
		return members;
	}

	private JSONArray profiles(JSONArray profileIds) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < profileIds.length(); i++) {
			JSONObject p = findPlayer(profileIds.getString(i));
			if (p == null) continue;
			list.put(new JSONObject().put("profileId", p.getString("profileId")).put("accountId", p.getInt("accountId"))
				.put("accountName", p.getString("accountName")).put("name", p.getString("name"))
				.put("level", p.getInt("level")).put("karmaAmount", p.getInt("karmaAmount")).put("avatar", p.getString("avatar")));
		}
		return list;
	}

	private JSONArray wall(String profileId) throws JSONException {
		JSONObject walls = player.getJSONObject("walls");
		if (!walls.has(profileId)) walls.put(profileId, new JSONArray());
		return walls.getJSONArray(profileId);
	}

	private String myProfileId() throws JSONException {
		return player.getString("profileId");
	}

	private String profileIdOf(String profileId) throws JSONException {
		return (profileId == null || profileId.equals("me") || profileId.length() == 0) ? myProfileId() : profileId;
	}

	private JSONObject findPlayer(String profileId) throws JSONException {
		JSONArray players = data.getJSONArray("players");
		for (int i = 0; i < players.length(); i++) {
			if (players.getJSONObject(i).getString("profileId").equals(profileId)) return players.getJSONObject(i);
		}
		return null;
	}

	private JSONObject item(int id) throws JSONException {
		return items.optJSONObject(String.valueOf(id));
	}

	private static int indexById(JSONArray list, String key, String id) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(id)) return i;
		}
		return -1;
	}

	private static boolean removeById(JSONArray list, String key, String id) throws JSONException {
		int i = indexById(list, key, id);
		if (i >= 0) list.remove(i);
		return i >= 0;
	}

	private static int indexOfValue(JSONArray list, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getString(i).equals(value)) return i;
		}
		return -1;
	}

	private static boolean removeValue(JSONArray list, String value) throws JSONException {
		int i = indexOfValue(list, value);
		if (i >= 0) list.remove(i);
		return i >= 0;
	}

	//==========================================================================
	// Change events: "version,time,tag,fields..." joined by ";". Each record does to the
	// server's state what the client did to its own (BoardManagerBase).

	void applyChanges(String changes) throws JSONException {
		for (String record : changes.split(";")) {
			String[] f = record.split(",");
			if (f.length < 3) continue;
			int version = Integer.parseInt(f[0]);
			if (version <= user.getInt("changeEventVersion")) continue; // already applied
			user.put("changeEventVersion", version);
			try {
				applyChange(f[2], Integer.parseInt(f[1]), f);
			} catch (RuntimeException e) {
				System.err.println("game server: bad change " + record + ": " + e);
			}
		}
	}

	private void applyChange(String tag, int time, String[] f) throws JSONException {
		JSONArray cells = player.getJSONObject("board").getJSONArray("cells");
		if (tag.equals("a")) {
			JSONObject item = item(i(f[5]));
			cells.put(new JSONArray().put(i(f[3])).put(i(f[4])).put(i(f[5])).put(time).put(8));
			pay(item.optLong("cost"), item.optInt("favorCost"));
			addExperience(item.optInt("experience"));
		} else if (tag.equals("u")) {
			JSONArray cell = cellAt(cells, i(f[3]), i(f[4]));
			JSONObject item = item(i(f[6]));
			cell.put(2, i(f[6])).put(3, item.optInt("maturity") == 0 ? 0 : time).put(4, 0);
			pay(item.optLong("cost"), item.optInt("favorCost"));
			addExperience(item.optInt("experience"));
			gainMastery(i(f[6]), appConstants.optInt("masteryPointsForPlantingItem"));
		} else if (tag.equals("h")) {
			harvest(cellAt(cells, i(f[3]), i(f[4])), time);
		} else if (tag.equals("s")) {
			JSONArray cell = cellAt(cells, i(f[3]), i(f[4]));
			JSONObject item = item(cell.getInt(2));
			user.put("cash", user.getLong("cash") + item.optLong("sellingPrice"));
			user.put("happiness", user.getInt("happiness") - item.optInt("happiness"));
			user.put("population", user.getInt("population") - item.optInt("population"));
			removeCell(cells, cell);
		} else if (tag.equals("m")) {
			JSONArray cell = cellAt(cells, i(f[3]), i(f[4]));
			cell.put(0, i(f[6])).put(1, i(f[7]));
			if (i(f[8]) > 0) cell.put(2, i(f[8]));
		} else if (tag.equals("w")) {
			JSONObject other = findPlayer(f[6]);
			JSONArray cell = cellAt(other.getJSONObject("board").getJSONArray("cells"), i(f[3]), i(f[4]));
			cell.put(4, cell.getInt(4) | 1);
			other.put("water", other.optInt("water") - 1);
			user.put("karmaAmount", user.getInt("karmaAmount") + appConstants.optInt("waterActionKarmaBonus"));
			user.put("cash", user.getLong("cash") + appConstants.optLong("waterActionCashBonus"));
			addExperience(appConstants.optInt("waterActionExpBonus"));
		} else if (tag.equals("f")) {
			JSONArray cell = cellAt(cells, i(f[3]), i(f[4]));
			JSONObject item = item(cell.getInt(2));
			pay(0, isDead(cell, time) ? item.optInt("restoreFp") : item.optInt("completeFp"));
			cell.put(4, cell.getInt(4) | 2);
		} else if (tag.equals("fa")) {
			boolean found = false;
			for (int n = 0; n < cells.length(); n++) {
				JSONArray cell = cells.getJSONArray(n);
				if (item(cell.getInt(2)).optInt("maturity") > 0 && (cell.getInt(4) & 2) == 0) {
					cell.put(4, cell.getInt(4) | 2);
					found = true;
				}
			}
			if (found) pay(0, item(appConstants.getInt("fertilizeAllItemId")).optInt("favorCost"));
		} else if (tag.equals("gaat")) {
			for (int n = 0; n < cells.length(); n++) {
				JSONArray cell = cells.getJSONArray(n);
				int category = item(cell.getInt(2)).optInt("category");
				if ((category == 2 || category == 4) && canHarvest(cell, time)) harvest(cell, time);
			}
			pay(0, item(appConstants.getInt("gatherAllAnimalsTreesItemId")).optInt("favorCost"));
		} else if (tag.equals("st")) {
			JSONArray cell = cellAt(cells, i(f[3]), i(f[4]));
			store(unrotatedId(item(cell.getInt(2))), "");
			removeCell(cells, cell);
		} else if (tag.equals("ust")) {
			JSONObject item = item(i(f[5]));
			String key = String.valueOf(unrotatedId(item));
			JSONObject stored = player.getJSONObject("storedItems");
			JSONObject userItem = stored.getJSONObject(key);
			if (userItem.getInt("count") <= 1) stored.remove(key);
			else userItem.put("count", userItem.getInt("count") - 1);
			cells.put(new JSONArray().put(i(f[3])).put(i(f[4])).put(i(f[5])).put(item.optInt("maturity") > 0 ? time : 0).put(0));
		} else if (tag.equals("ui")) {
			JSONObject item = item(i(f[3]));
			user.getJSONArray("unlockedItemIds").put(unrotatedId(item));
			pay(0, item.optInt("unlockFp"));
		} else if (tag.equals("user")) {
			Object old = user.opt(f[3]);
			user.put(f[3], old instanceof Number ? (Object)Integer.valueOf(i(f[4])) : (Object)f[4]);
		}
	}

	private static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	private static JSONArray cellAt(JSONArray cells, int x, int z) throws JSONException {
		for (int n = 0; n < cells.length(); n++) {
			JSONArray cell = cells.getJSONArray(n);
			if (cell.getInt(0) == x && cell.getInt(1) == z) return cell;
		}
		throw new IllegalStateException("no cell at " + x + "," + z);
	}

	private static void removeCell(JSONArray cells, JSONArray cell) {
		for (int n = 0; n < cells.length(); n++) {
			if (cells.opt(n) == cell) {
				cells.remove(n);
				return;
			}
		}
	}

	private void pay(long cash, int favor) throws JSONException {
		user.put("cash", user.getLong("cash") - cash);
		user.put("favorAmount", user.getInt("favorAmount") - favor);
	}

	private void addExperience(int experience) throws JSONException {
		user.put("experience", user.getInt("experience") + experience);
	}

	private int level() throws JSONException {
		JSONArray schedule = data.getJSONObject("game").getJSONArray("levelSchedule");
		for (int n = 0; n < schedule.length(); n++) {
			if (user.getInt("experience") < schedule.getInt(n)) return n + 1;
		}
		return schedule.length() + 1;
	}

	private static int unrotatedId(JSONObject item) throws JSONException {
		int subgroup = item.optInt("subgroup"), group = item.optInt("group");
		return subgroup > 0 ? subgroup : group > 0 ? group : item.getInt("id");
	}

	private boolean isDead(JSONArray cell, int now) throws JSONException {
		JSONObject item = item(cell.getInt(2));
		if (level() <= 1 || (cell.getInt(4) & 2) != 0) return false;
		return item.optInt("lifespan") > 0 && cell.getInt(3) > 0 && now >= cell.getInt(3) + item.optInt("lifespan");
	}

	// the revive offer at login: some crop on the player's board has withered
	private boolean hasWitheredCrop() throws JSONException {
		JSONArray cells = player.getJSONObject("board").getJSONArray("cells");
		int now = now();
		for (int n = 0; n < cells.length(); n++) {
			if (isDead(cells.getJSONArray(n), now)) return true;
		}
		return false;
	}

	private boolean canHarvest(JSONArray cell, int now) throws JSONException {
		JSONObject item = item(cell.getInt(2));
		if (item.optInt("maturity") <= 0 || cell.getInt(3) <= 0) return false;
		if ((cell.getInt(4) & 2) != 0) return true;
		return !isDead(cell, now) && now >= cell.getInt(3) + item.optInt("maturity");
	}

	private void harvest(JSONArray cell, int time) throws JSONException {
		JSONObject item = item(cell.getInt(2));
		long cashBonus = 0;
		int expBonus = 0;
		if ((cell.getInt(4) & 1) != 0) {
			user.put("karmaAmount", user.getInt("karmaAmount") + appConstants.optInt("waterHarvestKarmaBonus"));
			cashBonus = appConstants.optInt("waterHarvestCashBonus");
			expBonus = appConstants.optInt("waterHarvestExperienceBonus");
		}
		user.put("cash", user.getLong("cash") + (long)(item.optLong("income") * incomeMultiplier(item.getInt("id")) + cashBonus));
		addExperience(item.optInt("harvestExperience") + expBonus);
		gainMastery(item.getInt("id"), appConstants.optInt("masteryPointsForHarvestingItem"));
		if (item.optInt("harvestedItemId") > 0) cell.put(2, item.getInt("harvestedItemId"));
		cell.put(4, 0);
		cell.put(3, item.optInt("maturity") > 0 ? time : 0);
	}

	// as UserItemMastery.incomeMultiplier
	private float incomeMultiplier(int itemId) throws JSONException {
		JSONObject mastery = player.getJSONObject("userItemMastery").optJSONObject(String.valueOf(itemId));
		JSONArray ranks = data.getJSONObject("game").getJSONObject("itemMastery").optJSONArray(String.valueOf(itemId));
		if (mastery == null || ranks == null) return 1.0f;
		int rank = Math.min(Math.max(mastery.getInt("masteryLevel") - 1, 0), Math.min(3, ranks.length() - 1));
		return 1.0f + ranks.getJSONObject(rank).optInt("rewardRecurringPercent") / 100.0f;
	}

	// as UserInfo.gainMastery
	private void gainMastery(int itemId, int points) throws JSONException {
		JSONArray ranks = data.getJSONObject("game").getJSONObject("itemMastery").optJSONArray(String.valueOf(itemId));
		if (ranks == null || level() < appConstants.optInt("minimumLevelForItemMastery")) return;
		JSONObject all = player.getJSONObject("userItemMastery");
		JSONObject mastery = all.optJSONObject(String.valueOf(itemId));
		if (mastery == null) {
			mastery = new JSONObject().put("class", "UserItemMastery").put("itemId", itemId).put("masteryLevel", 0).put("masteryProgress", 0);
			all.put(String.valueOf(itemId), mastery);
		}
		mastery.put("masteryProgress", mastery.getInt("masteryProgress") + points);
		int level = mastery.getInt("masteryLevel");
		if (level >= 0 && level < ranks.length()) {
			JSONObject rank = ranks.getJSONObject(level);
			if (mastery.getInt("masteryProgress") >= rank.optInt("masteryThreshold")) {
				user.put("cash", user.getLong("cash") + rank.optInt("rewardCash"));
				addExperience(rank.optInt("rewardExperience"));
				if (rank.optInt("rewardItemId") > 0) store(rank.getInt("rewardItemId"), "");
				user.put("favorAmount", user.getInt("favorAmount") + rank.optInt("rewardFavorPoints"));
				mastery.put("masteryLevel", level + 1).put("masteryProgress", 0);
			}
		}
	}

	private void store(int itemId, String giftName) throws JSONException {
		JSONObject stored = player.getJSONObject("storedItems");
		JSONObject userItem = stored.optJSONObject(String.valueOf(itemId));
		if (userItem == null) {
			userItem = new JSONObject().put("class", "UserItem").put("itemId", itemId).put("count", 0).put("giftName", giftName);
			stored.put(String.valueOf(itemId), userItem);
		}
		userItem.put("count", userItem.getInt("count") + 1).put("lastStoredTime", now());
		if (giftName.length() > 0) userItem.put("giftName", giftName);
	}
}
