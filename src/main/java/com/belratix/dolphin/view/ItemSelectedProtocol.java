package com.belratix.dolphin.view;

/**
 * Told when the player picks an item in a list of items.
 */
public interface ItemSelectedProtocol {
	void itemSelected(int id);
	void itemSelected(int id, boolean fromCustomizeDialog);
}
