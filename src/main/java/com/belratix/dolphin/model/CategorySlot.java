package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

import java.util.HashMap;

/**
 * A market category: its header image and up to four subcategories ("1".."4", each with "id"
 * and "imagePath"). GameContext.categorySlots keys the slots by position, not by id.
 */
public class CategorySlot {
	public int id;
	public String headerImagePath;
	public StormHashMap subcategories;

	public CategorySlot() {
	}

	/**
	 * Linear scan over all slots by id. Returns null when none matches.
	 */
	public static CategorySlot loadById(int id) {
		HashMap<String, CategorySlot> slots = GameContext.instance().categorySlots;
		if (slots == null) return null;
		for (Object o : slots.values()) {
			if (o instanceof CategorySlot && ((CategorySlot)o).id == id) {
				return (CategorySlot)o;
			}
		}
		return null;
	}
}
