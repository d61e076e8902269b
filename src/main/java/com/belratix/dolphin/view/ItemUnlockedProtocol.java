package com.belratix.dolphin.view;

/**
 * Told when the player unlocks an item.
 */
public interface ItemUnlockedProtocol {
}
