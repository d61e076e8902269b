package com.belratix.dolphin.model;

/**
 * A stack of one item in storage, keyed in GameContext.storedItems by the unrotated item id.
 */
public class UserItem {
	public int itemId;
	public int count;
	public String giftName;
	public int lastStoredTime;

	public UserItem() {
	}
}
