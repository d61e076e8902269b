package com.belratix.dolphin.model;

/**
 * The profile of the player whose farm is visited. water counts the waterings left there.
 */
public class ProfileInfo {
	public String profileId;
	public int accountId;
	public String name;
	public int level;
	public int water;

	public ProfileInfo() {
	}
}
