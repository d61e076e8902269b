package com.belratix.dolphin.view;

/**
 * Told when the player picks an item in a list of items.
 */
public interface ItemSelectedProtocol {
}
