/*
 * Farm board that owns a lazily created Land and clears that land's view when deallocated.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.GameContext;

public class Board extends BoardBase {
	private Land land;
	private boolean isReady=false;

	public Board()
	{
	}

	public static Board currentBoard() {
		return GameContext.instance().currentBoard();
	}

	public Land getLand() {
		if (land==null)
			land = new Land();
		return land;		
	}
	
	/**
	 * Builds a fresh Land only on the first call; later calls keep the same one.
	 */
	public void prepare() {
		if (!isReady) {
			isReady = true;
			land = new Land();
		}
	}
	
	@Override
	public void dealloc() {
		if (land!=null)
		  land.clearAssociatedView();
	  }
}
