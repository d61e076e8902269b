package com.belratix.dolphin.model;

/**
 * One mastery rank of an item. GameContext.itemMastery lists the ranks of each item in order.
 */
public class ItemMastery {
	public int masteryThreshold;
	public int rewardCash;
	public int rewardExperience;
	public int rewardItemId;
	public int rewardFavorPoints;
	public int rewardRecurringPercent;

	public ItemMastery() {
	}
}
