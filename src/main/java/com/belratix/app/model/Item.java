/*
 * Category codes for farm items and the checks built on them: animals, trees, what may be watered
 * and which items change frames over time.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.ItemBase;

public class Item extends ItemBase {
	public static final int ITEM_CATEGORY_CROP = 1;
	public static final int ITEM_CATEGORY_ANIMAL = 2;
	public static final int ITEM_CATEGORY_TREE = 4;
	public static final int ITEM_CATEGORY_DECORATION = 6;
	public static final int ITEM_CATEGORY_FEATURED = 97;
	
	@Override
	public boolean isAnimal() {
		return category==ITEM_CATEGORY_ANIMAL;
	}
	
	@Override
	public boolean canWater() {
		// Items with no positive maturity cannot be watered, whatever their category.
		if (maturity<=0) return false;
		
		// all but animals can be watered
		return category!=ITEM_CATEGORY_ANIMAL;
	}
	
	@Override
	public boolean isTree() {
		return category==ITEM_CATEGORY_TREE;
	}
	
	@Override
	public boolean updatesFrame() {
		return category==ITEM_CATEGORY_CROP || category==ITEM_CATEGORY_TREE || category==ITEM_CATEGORY_ANIMAL;
	}
}
