/*
 * Holds build-wide constants in static fields and a name-to-class lookup table. Most fields are
 * compile-time constant flags and strings, but ENABLE_IAP and MARKET_SOURCE are plain static
 * fields that other code can reassign. nameClassMap starts empty and is filled only by init, so a
 * lookup by short name finds nothing until init has run.
 */
package com.belratix.app;

import java.util.HashMap;

public class AppConfig {
	public final static boolean ACTION_LOGGING = false;

	public final static boolean C2DM_LOGGING = false;

	public final static boolean API_LOGGING = false;

	public final static boolean INFO_LOGGING = false;
	
	public final static boolean INPUT_LOGGING = false;
	
	public final static boolean IAP_LOGGING = false;
	
	public final static boolean GL_LOGGING = false;
	
	public final static boolean IS_QA = false;
	
	public final static boolean DISABLE_OFFLINE_CACHE = true;

	public final static String LOG_TAG = "Storm8";

	/**
	 * Not final, so its value can be changed at runtime, unlike the flags above.
	 */
	public static boolean ENABLE_IAP = true;

	public static String MARKET_SOURCE = "androidmarket";
	
	public final static boolean ARTIST_BUILD = false;

	public final static String BASE_HOST = "fs.gamehost.example";

	public final static boolean ENABLE_TOAST = false;

    public final static String CLIENT_CONTENT_CDN_VERSION = "1020";

	public final static String CLIENT_VERSION = "1.7.2.8";

	public final static String OS_NAME = "Android";

	/**
	 * Built once at class load by joining the device's API level, zero-padded to two digits, and
	 * its release string with an underscore: API level 9 with release 2.3 gives 09_2.3.
	 */
	public final static String OS_VERSION = String.format("%02d_%s", android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION.RELEASE);

	public final static String EMULATOR_UDID = "200142d4efd4c87b";

	/**
	 * The reference is final but the map's contents are not; init adds the entries, each keyed by
	 * its class's simple name.
	 */
	public final static HashMap<String, Class<?>> nameClassMap = new HashMap<String, Class<?>>();

	/**
	 * Calling it again overwrites each key with the same class, so repeat calls leave the map
	 * unchanged.
	 */
	public static void init(){
		nameClassMap.put("AppConstants", com.belratix.app.model.AppConstants.class);
		nameClassMap.put("Board", com.belratix.app.model.Board.class);
		nameClassMap.put("CategorySlot", com.belratix.dolphin.model.CategorySlot.class);
		nameClassMap.put("GameAppDescription", com.belratix.dolphin.model.GameAppDescription.class);
		nameClassMap.put("GiftItem", com.belratix.dolphin.model.GiftItem.class);
		nameClassMap.put("Item", com.belratix.app.model.Item.class);
		nameClassMap.put("ItemMastery", com.belratix.dolphin.model.ItemMastery.class);
		nameClassMap.put("LoginInfo", com.belratix.dolphin.model.LoginInfo.class);
		nameClassMap.put("ProfileInfo", com.belratix.dolphin.model.ProfileInfo.class);
		nameClassMap.put("MandatoryNotice", com.belratix.dolphin.model.MandatoryNotice.class);
		nameClassMap.put("OptionalNotice", com.belratix.dolphin.model.OptionalNotice.class);
		nameClassMap.put("ReceivedGiftItem", com.belratix.dolphin.model.ReceivedGiftItem.class);
		nameClassMap.put("SaleNotice", com.belratix.dolphin.model.SaleNotice.class);
		nameClassMap.put("UserInfo", com.belratix.dolphin.model.UserInfo.class);
		nameClassMap.put("UserItem", com.belratix.dolphin.model.UserItem.class);
		nameClassMap.put("UserItemMastery", com.belratix.dolphin.model.UserItemMastery.class);
		nameClassMap.put("ProductInfo", com.belratix.base.util.ProductInfo.class);
		nameClassMap.put("GiftSaleNotice", com.belratix.dolphin.model.GiftSaleNotice.class);
	}
}
