package com.belratix.dolphin.controllers.helpers;

import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

/**
 * Karma levels from appConstants.karmaRatingSchedule: entry i is the karma needed for level
 * i + 1, in rising order. Karma below the first entry is level 0.
 */
public class KarmaHelper {

	private static ArrayList<Object> schedule() {
		GameContext context = GameContext.instance();
		if (context.appConstants == null || context.appConstants.karmaRatingSchedule == null)
			return new ArrayList<Object>();
		return context.appConstants.karmaRatingSchedule;
	}

	private static int threshold(ArrayList<Object> schedule, int index) {
		return ((Number)schedule.get(index)).intValue();
	}

	public static int getKarmaLevel(int karma) {
		ArrayList<Object> schedule = schedule();
		int level = 0;
		while (level < schedule.size() && karma >= threshold(schedule, level))
			level++;
		return level;
	}

	public static int getKarmaMaxLevel() {
		return Math.max(1, schedule().size());
	}

	public static boolean isKarmaLevelAtMax(int level) {
		return level >= schedule().size();
	}

	/**
	 * Progress from the current level's threshold to the next one, 0..1; 1 at the top level.
	 */
	public static float getKarmaPercentToNextLevel(int karma) {
		ArrayList<Object> schedule = schedule();
		int level = getKarmaLevel(karma);
		if (level >= schedule.size())
			return 1.0f;
		int low = (level > 0) ? threshold(schedule, level - 1) : 0;
		int high = threshold(schedule, level);
		if (high <= low)
			return 1.0f;
		return Math.max(0.0f, Math.min(1.0f, (float)(karma - low) / (high - low)));
	}
}
