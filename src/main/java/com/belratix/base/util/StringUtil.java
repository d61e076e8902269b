package com.belratix.base.util;

import java.util.Locale;

public class StringUtil {

	/**
	 * The amount with thousands separators, e.g. 1500 gives "1,500".
	 */
	public static String stringWithAmount(long amount) {
		return String.format(Locale.US, "%,d", amount);
	}

	/**
	 * A past interval in words, e.g. 59 gives "59 seconds ago" and 7200 "2 hours ago".
	 */
	public static String friendlyStringForTimeInterval(int seconds) {
		int amount;
		String unit;
		if (seconds < 60) {
			amount = Math.max(seconds, 0);
			unit = "second";
		} else if (seconds < 3600) {
			amount = seconds / 60;
			unit = "minute";
		} else if (seconds < 86400) {
			amount = seconds / 3600;
			unit = "hour";
		} else {
			amount = seconds / 86400;
			unit = "day";
		}
		return amount + " " + unit + (amount != 1 ? "s" : "") + " ago";
	}
}
