package com.belratix.dolphin.view;

import com.belratix.app.model.Item;

/**
 * Told when the player unlocks an item.
 */
public interface ItemUnlockedProtocol {
	public void itemWasUnlocked(Item item);
}
