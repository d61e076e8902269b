package com.belratix.dolphin.model;

/**
 * A gift a neighbour sent to the player, listed in the news feed.
 */
public class ReceivedGiftItem {
	public String giftId;
	public boolean hasAcceptedGift;
	public int itemId;
	public String senderName;
	public int senderAccountId;
	public String senderProfileId;
	public int receivedTime;

	public ReceivedGiftItem() {
	}
}
