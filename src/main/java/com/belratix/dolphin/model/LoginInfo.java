package com.belratix.dolphin.model;

/**
 * Extras of one login: the daily bonus and the server's hint to revive crops.
 */
public class LoginInfo {
	public boolean suggestsFertilizeAll;
	public int bonusCash;
	public int dailyBonusCount;

	public LoginInfo() {
	}
}
