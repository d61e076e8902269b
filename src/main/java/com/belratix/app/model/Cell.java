/*
 * Rules for a cell on the farm board: which view object draws it, which animation frame it shows,
 * and when it may be harvested, cleaned, moved or changed to another item. The decisions depend on
 * the item's category and texture count and on the cell's start time, maturity and flags. The
 * cleared and harvested item ids are treated as plain ground.
 */
package com.belratix.app.model;

import android.util.Log;

import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.view.CropDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.FarmDriveStar;
import com.belratix.dolphin.view.GroundTileDriveStar;

import java.util.List;

public class Cell extends CellBase {

	public Cell(int x, int z, int itemId, int secondaryItemId, int state,
			int startTime, int flags) {
		super(x, z, itemId, secondaryItemId, state, startTime, flags);
	}

	public Cell(int x, int z, int itemId, int startTime, int flags) {
		super(x, z, itemId, startTime, flags);
	}

	public Cell(int x, int z, int itemId, int startTime) {
		super(x, z, itemId, startTime);
	}


	public Cell(Vertex point, int itemId) {
		super(point, itemId);
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
    	// The view follows the texture list. A missing list is logged and gives null, several
    	// textures on a non-decoration item with a nonzero id give a crop view, cleared or
    	// harvested ground gives a tile, and anything else gives a decoration.
    	List textures = getItem().itemView.getArray("textures");

    	FarmDriveStar feature = null;

    	if (textures == null) {
    		Log.d("Storm8", "Couldn't get any textures for cell with item id " + itemId);
    	}
    	else if (textures.size() > 1 && (getItem().id != 0) && (getItem().category != Item.ITEM_CATEGORY_DECORATION))
    		feature = new CropDriveStar(this);
    	else if (itemId == Item.ITEM_ID_CLEARED || itemId == Item.ITEM_ID_HARVESTED)
        	feature = new GroundTileDriveStar(this);
    	else
    		feature = new DecorationDriveStar(this);
    	return feature;
	}
	
	@Override
	public boolean canHarvest() {
		if (getItem().maturity<=0 || startTime<=0) return false;
		// A fertilized cell can be harvested at once, before the dead and time checks. Otherwise
		// it is ready when now reaches startTime plus maturity, so 1000 + 300 is ready from 1300.
		if ((flags & CELL_FLAG_FERTILIZED)>0) return true;
		if (isDead()) return false;

		long growTime = startTime + getItem().maturity;		
		return GameContext.instance().now()>=growTime;
	}
	
	@Override
	public int frameId() {
		Item item = getItem();
    	List textures = item.itemView.getArray("textures");

    	int numFrames = textures == null ? 0 : textures.size();


    	int frameId = 0;
    	
    	// ground tiles always use the first frame
    	if (itemId != Item.ITEM_ID_CLEARED && itemId != Item.ITEM_ID_HARVESTED) {
	    	if (item.isRiver()) {
				// River neighbor values are worked out on demand by updating road cells while they
				// are still -1.
				if (riverNeighbors==-1) 
					Board.currentBoard().updateRoadCells();
	    		frameId = riverNeighbors;
	    	}
	    	else {    	    	
		    	// A dead cell asks for one frame past the last, which the clamp below turns into
		    	// the last frame. Growth maps progress onto 0..numFrames-1, so 5 frames at 50%
		    	// gives (int)(4*0.5)=2.
		    	int witheredFrame = numFrames;
		    	int maxFrames = numFrames-1;
		    	
		    	if (isDead()) {
		    		frameId = witheredFrame;
		    	} else {
		    		frameId = (int)(maxFrames*percentCompleted());
		    	}
	    	}
    	}

		// With no textures numFrames is 0, so this clamp yields -1.
		frameId = Math.min(frameId, numFrames-1);
		
		if (lastFrameId != frameId) {
			lastFrameId = frameId;
		}
		
    	return frameId;		
	}
	
    @Override
    public boolean canClean() {
    	return itemId == Item.ITEM_ID_HARVESTED || isDead();
    }	
    
	@Override
	public boolean canShowMarket() {
		return itemId == Item.ITEM_ID_CLEARED;
	}

	@Override
	public boolean canTransitionToItemId(int targetItemId) {
		// Only a different item whose requirement is the current item may follow, except a move to
		// cleared ground, which depends on canClean.
		if (itemId == targetItemId) return false;

		if (targetItemId == Item.ITEM_ID_CLEARED) 
			return canClean();

		Item targetItem = Item.loadById(targetItemId);			
		return (targetItem==null) ? false : targetItem.requirementItemId==itemId;
	}

	@Override
	public boolean canMove() {
		return true;
	}
	
	@Override
	public int cleanedItemId() {
		return Item.ITEM_ID_CLEARED;
	}

	@Override
	public boolean canShowActions() {
		return false;
	}
}
