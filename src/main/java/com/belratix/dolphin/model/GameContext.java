/*
 * Keeps the game's shared client state in one lazily created instance whose public fields server
 * data fills by name through mergeChanges. It also queues change events: callers add them as
 * actions happen, getChangeEvents numbers them from userInfo and drains them into one string, and
 * validateChangeEvents drops those at or below the version in userInfo. The time helpers need
 * userInfo set first, since they map the device clock onto server time with its clientTime and
 * serverTime.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Item;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GameContext extends RootGameContext {

	public static GameContext instance() {
		return GameContext.instance != null ? GameContext.instance :
			(GameContext.instance = new GameContext());
	}
	static GameContext instance = null;

	public String serverReferenceTime;
	public int lastSimulationTime;
	public Object currentUserIsland;
	public Object currentIsland;
	public HashMap<String, CategorySlot> categorySlots;
	public HashMap<String, CategorySlot> cachedCategorySlots;
	public HashMap<String, Item> items;
	public HashMap<String, Item> cachedItems;
	public ArrayList<Object> contractCategories;
	public ArrayList<Object> giftCategories;
	public ArrayList<Object> levelSchedule;

	public HashMap<String, ArrayList<ItemMastery>> itemMastery;
	public HashMap<String, UserItemMastery> userItemMastery;

	public ArrayList<MarketTab> marketTabs;
	public String cachedSystemDataVersion;
	public String systemDataVersion;
	public StormHashMap selectSpriteGroupTypeIds;
	public Board board;
	public ArrayList<ProductInfo> androidMarketProductInfos;
	public StormHashMap androidPointPackages;
	public ArrayList<Object> appleStoreProductIds;

	public HashMap<String, GiftItem> giftItems;
	public ArrayList<Object> groupInvites;
	public ArrayList<Object> suggestedGroupInvites;
	public ArrayList<Object> mandatoryNotices;
	public ArrayList<OptionalNotice> optionalNotices;
	public ArrayList<Object> groupMembers;
	public String groupMarker;

	private ArrayList<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
	public LoginInfo loginInfo;
	public UserInfo userInfo;
	public ArrayList<StormHashMap> tutorialData;
	public StormHashMap offerItems;
	public StormHashMap factorySchedule;
	public ArrayList<GameAppDescription> availableGameApps;

	public Board foreignBoard;
	public ProfileInfo foreignProfileInfo;
	/**
	 * Returns foreignBoard while another player's board is shown and the player's own board
	 * otherwise, so callers need not check the flag themselves.
	 */
	public Board currentBoard() {
		return isCurrentBoardForeign ? foreignBoard : board;
	}

	public boolean isCurrentBoardForeign;
	public boolean isCurrentBoardHome() { return !isCurrentBoardForeign; }

	/**
	 * Makes an empty map on first access, so this never returns null; setting null through
	 * setStoredItems just causes a fresh map on the next call.
	 */
	public HashMap<String, UserItem> storedItems() {
		if (null == storedItems) {
			storedItems = new HashMap<String, UserItem>();
		}
		return storedItems;
	}
	public void setStoredItems(HashMap<String, UserItem> storedItems) {
		this.storedItems = storedItems;
	}

	/**
	 * Server time in whole seconds: device seconds minus clientTime plus serverTime. With
	 * clientTime 1000, serverTime 5000 and the device at 1030.7 s this gives 1030 - 1000 + 5000 =
	 * 5030, the fraction being dropped by the integer division first.
	 */
	public int now() {
		return (int)(System.currentTimeMillis()/1000 - userInfo.clientTime) + userInfo.serverTime;
	}

	public double nowAsDouble() {
		return System.currentTimeMillis()/1000.0 - userInfo.clientTime + userInfo.serverTime;
	}

	public StormHashMap driveStarData;

    public StormHashMap			    hotTip;
	public ArrayList<StormHashMap> karmaList;
	public ArrayList<Object> receivedGifts;
	public StormHashMap islandOverviews;
	public StormHashMap quests;
	public StormHashMap visitedIslandOverviews;
	public StormHashMap spriteGroupTypes;
	public HashMap<String, Object> catalogs;
	
	public AppConstants appConstants;
	public StormHashMap appResources;
	
	public HashMap<String, UserItem> storedItems;

	// Copies each entry of gameData into the public field of the same name.
	public void mergeChanges(StormHashMap gameData) { 
		Class<GameContext> contextClass = GameContext.class;
		Field field = null;
		for (String key : gameData.keySet()) {
			Object value = gameData.get(key);
			try {
				field = contextClass.getField(key);	
				// "[empty]" clears the field and drops its timestamp instead of refreshing it;
				// JSON null below also clears the field but still marks the key as updated.
				if ("[empty]".equals(value)) {
					field.set(this, null); 
					removeTimestampForKey(key);
					continue;
				}
				if (value == JSONObject.NULL) {
					field.set(this, null); 
				} else {
					Class<?> fieldClass = field.getType();
					if (fieldClass == String.class) {
						field.set(this, value.toString());
					} else {
						field.set(this, value);
					}
				}
				updateTimestampForKey(key);
			} catch (SecurityException e) {
				Log.e("Storm8", "", e);
			} catch (NoSuchFieldException e) {
				// Keys with no public field of that name are only logged at debug level, and the
				// merge goes on with the next key.
				Log.d("Storm8", "need to add " + key + " into GameContext");
			} catch (IllegalArgumentException e) {
				Log.e("Storm8", "wrong value type for " + key + "[" + field.getType().toString() + "]: " + value.getClass());
			} catch (IllegalAccessException e) {
				Log.e("Storm8", "", e);
			}
		}
	}

	public boolean hasChangeEvents() {
		return !changeEvents.isEmpty();
	}

	public int getNumberOfChangeEvents() {
		return changeEvents.size();
	}

	public void addChangeEvent(ChangeEvent ce) {
		synchronized(changeEvents) {
			changeEvents.add(ce);
		}
	}

	/**
	 * Each drained event takes the next number from userInfo.changeEventVersion, so with the
	 * counter at 7 two events get 8 and 9 and the counter ends at 9. Their csv forms are joined
	 * with ";" and the queue is emptied, so a second call returns "" until new events arrive.
	 */
	public String getChangeEvents() {
		StringBuilder changes = new StringBuilder(1000);
		synchronized(changeEvents) {
			if (changeEvents.size() > 0) {
				for (ChangeEvent ce : changeEvents) {
					ce.version = ++userInfo.changeEventVersion;
					if (changes.length() > 0)
						changes.append(";");
					changes.append(ce.csv());
				}
				changeEvents.clear();
			}
		}
		return changes.toString();
	}

	public void resetChangeEvents() {
		synchronized(changeEvents) {
			changeEvents.clear();
		}
	}

	/**
	 * Keeps events still at version 0, which getChangeEvents has not numbered, and those above
	 * userInfo.changeEventVersion; with the counter at 9, versions 0 and 10 stay while 8 and 9 go.
	 * Nothing changes while userInfo is null.
	 */
	public void validateChangeEvents() {
		synchronized(changeEvents) {
			if (userInfo != null) {
				int version = userInfo.changeEventVersion;
				ArrayList<ChangeEvent> oldChangeEvents = new ArrayList<ChangeEvent>(changeEvents);
				changeEvents.clear();
				for (ChangeEvent ce : oldChangeEvents) {
					if (ce.version != 0 && ce.version <= version) continue;
					changeEvents.add(ce);
				}
			}
		}
	}

}
