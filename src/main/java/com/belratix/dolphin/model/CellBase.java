/*
 * Models one board cell: its grid position, a primary item id and an optional secondary (contract)
 * item id, a start time, and a bit set of state flags. Item records are fetched lazily through
 * getItem and getSecondaryItem and cached until the id changes. All timing checks (harvest, death,
 * contract windows, progress) compare GameContext.instance().now() with startTime plus the item's
 * maturity or lifespan. The view side picks a DriveStar renderer from the item's textures, and
 * setItemId, setQueued and setRemoved clear or refresh that view as the cell changes.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CropDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundTileDriveStar;

import java.util.ArrayList;

public abstract class CellBase extends DriveModel {
	/**
	 * Position in server units: getPoint converts it to a Vertex, and the Vertex constructor and
	 * setPoint scale by Vertex.kServerPointToGamePointRatio to get back here.
	 */
	public int x = 0;
	public int z = 0;
	public int itemId = 0;
	public int secondaryItemId = 0;
	
	protected int state = 0;
	protected int startTime = 0;
	
	/**
	 * Bit set of the CELL_FLAG_* constants below, tested with bitwise AND.
	 */
	public int flags = 0;
	
	public boolean queued = false;
	
	protected Item cachedItem = null;
	protected Item cachedSecondaryItem = null;
	
	/**
	 * Reset to -1 by setItemId whenever the item changes.
	 */
	protected int lastFrameId = -1;
	
	protected int roadNeighbors = -1;
	protected int riverNeighbors = -1;
	public boolean foreignBoardCell;
	
	public boolean phantom = false;
	
	public boolean removed = false;
	
	public static final int CELL_FLAG_NONE = 0;
	public static final int CELL_FLAG_WATERED = (1 << 0);
	public static final int CELL_FLAG_FERTILIZED = (1 << 1);
	/**
	 * flagIsSet never reads this bit and asks canHarvest instead.
	 */
	public static final int CELL_FLAG_READY = (1 << 2); // simulated ready
	public static final int CELL_FLAG_RECENTLY_CREATED = (1 << 3);
	public static final int CELL_FLAG_ON_FIRE = (1 << 4);
	public static final int CELL_FLAG_ROBBED = (1 << 5);
	public static final int CELL_FLAG_HURT = (1 << 6);
	public static final int CELL_FLAG_BROKEN = (1 << 7);
	public static final int CELL_FLAG_DIRTY = (1 << 13);
	
	public Item getItem() { 
		// Reloads whenever the id no longer matches the cached item, so a changed itemId is picked
		// up on the next call. A failed lookup is replaced by an empty Item, so callers can
		// dereference the result without a null check.
		if (cachedItem == null || itemId != cachedItem.id) { 
			cachedItem = Item.loadById( itemId );
			if (cachedItem==null) {
				cachedItem = new Item();
			}
		}
		return cachedItem; 
	}
	
	public Item getSecondaryItem() {
		if (cachedSecondaryItem == null || secondaryItemId != cachedSecondaryItem.id) { 
			cachedSecondaryItem = Item.loadById( secondaryItemId );
			if (cachedSecondaryItem==null) {
				cachedSecondaryItem = new Item();
			}
		}
		return cachedSecondaryItem; 
	}
	
	public int secondsSinceStart() {
		return GameContext.instance().now() - startTime;
	}
	
	public int secondsToMaturity() {
		int timeRemaining = 0;
		if (secondaryItemId > 0) {
			// With a contract running, the contract's maturity is scaled by the primary item's
			// multiplier and rounded up. For example, maturity 100 with multiplier 1.5 gives 150,
			// and 40 seconds after start 110 remain.
			timeRemaining = (int) Math.ceil(getSecondaryItem().maturity * getItem().getMaturityMultiplier()) - secondsSinceStart();
		} else {
			timeRemaining = getItem().maturity - secondsSinceStart();
		}
				
		// Clamped so an overdue cell reports 0, not a negative count.
		return Math.max(timeRemaining, 0);
	}
	
	/**
	 * A contract can start only when none is running, the primary item is a factory, and the new
	 * id loads as a contract item.
	 */
	public boolean canStartContractWithSecondaryItemId(int newSecondaryItemId) {
		boolean result = false;
		if (secondaryItemId > 0) {
			result = false;
		} else if (!getItem().isFactory( )){
			result = false;
		} else {
			Item secondaryItem = Item.loadById(newSecondaryItemId);
			result = secondaryItem != null && secondaryItem.isContract();		
		}
		
		return result;
	}
	
	public boolean canCancelContract() {
		if (secondaryItemId <= 0) { return false; }
		// Cancel is allowed only before the contract's maturity. Harvest is allowed from maturity
		// onward, and clearing from the lifespan onward.
		return (GameContext.instance().now() < startTime + getSecondaryItem().maturity);
	}
	
	public boolean canHarvestContract() {
		if (secondaryItemId <= 0) { return false; }
		return GameContext.instance().now() >= startTime + getSecondaryItem().maturity;
	}
	
	public boolean canClearContract() {
		if (secondaryItemId <= 0) { return false; }
		return GameContext.instance().now() >= startTime + getSecondaryItem().lifespan;
	}
	
	/**
	 * The order of checks matters. An item with no maturity is never harvestable, fertilizing
	 * overrides both death and the timer, and a dead cell is refused before the timer is
	 * consulted.
	 */
	public boolean canHarvest() {				
		Item item = getItem();
		
		if (item.maturity <= 0) { return false; }
		if ((flags & CELL_FLAG_FERTILIZED) > 0) { return true; }
		if (isDead()) { return false; }
		return GameContext.instance().now() >= startTime + getItem().maturity;
	}
	
	public boolean isDead() {
		// Players at level 1 or below and fertilized cells never see dead cells. With a contract,
		// its lifespan decides. Otherwise a cell dies only if its item has a lifespan and a start
		// time was set.
		if (GameContext.instance().userInfo.getLevel() <= 1 || (flags & CELL_FLAG_FERTILIZED) > 0) return false;
		
		boolean isDead = false;
		if (secondaryItemId > 0) {
			isDead = GameContext.instance().now() >= startTime + getSecondaryItem().lifespan;			
		} else if (getItem().lifespan > 0 && startTime > 0) {
			isDead = GameContext.instance().now() >= startTime + getItem().lifespan;
		}
		
		return isDead;
		
	}
	
	public boolean canFertilize() {
		if (secondaryItemId > 0) {
			if (getSecondaryItem().maturity <= 0) { 
				return false;
			}
		} else if (getItem().maturity <= 0) {
			return false;
		}
		
		// Allowed only while the relevant item has a maturity and the fertilized bit is still
		// clear.
		return (flags & CELL_FLAG_FERTILIZED) == 0;
	}
	
	public boolean canGather(){
		Item item = getItem();
		// Only animals and trees can be gathered, and then only when canHarvest agrees.
		if (item==null || (!item.isAnimal() && !item.isTree()))
			return false;
		
		return canHarvest();
	}
	
	public boolean canGatherWateredBuildings() {
		return canHarvest();
	}
	
	public int cleanedItemId(){
		return 0;
	}
	
	public boolean readyToServe() { 
		return true;
	}	
	
	public boolean isFactoryWithContract(){
		return getItem().isFactory() && getSecondaryItem().isContract();
	}
	
	public boolean isWaterable(){
		if (!getItem().canWater()) { return false; }
		if (isDead()) { return false; }
		
		return true;
	}
	public boolean isWatered(){
		return (flags & CELL_FLAG_WATERED) > 0;
	}
	public boolean canWater(){
		if (!isWaterable()) { return false; }
		if ((flags & CELL_FLAG_WATERED) > 0) { return false; }
		return true;
	}
	
	public boolean isRoad() {
		return getItem().isRoad();
	}
	
	public boolean isRiver() {
		return getItem().isRiver();
	}
	
	/**
	 * Returns a fraction from 0 to 1. Fertilized cells are full, while unstarted cells, future
	 * start times and items without any maturity are 0.
	 */
	public float percentCompleted(){
		float value = 0;
		
		if ((flags & CELL_FLAG_FERTILIZED) > 0) {
			value = 1.0f;
		} else if (GameContext.instance().now() < startTime || startTime <= 0){
			value = 0;
		} else if (getItem().maturity == 0 && (secondaryItemId == 0 || getSecondaryItem().maturity == 0)) { 
			value = 0;
		} else if (canHarvestContract()) { 
			value = 1f;
		} else if (canHarvest()) {
			value = 1f;
		} else {		
			int timeToMaturity = 0;
			// The contract's maturity takes precedence over the primary item's maturity.
			if (getSecondaryItem().maturity > 0) {
				timeToMaturity = getSecondaryItem().maturity;
			}
			else if (getItem().maturity > 0){
				timeToMaturity = getItem().maturity;
			} else if (getItem().showsConstruction() && (flags & CELL_FLAG_RECENTLY_CREATED) == 0){
				// default construction time in seconds
				timeToMaturity = Item.ITEM_CREATION_TIME;
			} else {
				return 0;
			}
			// The maturity is scaled by the primary item's multiplier. For example, 50 seconds
			// into a 200 second maturity with multiplier 1 gives 0.25.
			value = secondsSinceStart() / ((float) timeToMaturity * getItem().getMaturityMultiplier());
			value = Math.max(Math.min(value, 1.0f), 0.0f);
		}
		
		return value;
	}
	
	public abstract int frameId();
	
	public CellBase(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags) {
		this.x = x;
		this.z = z;
		this.itemId = itemId;
		this.secondaryItemId = secondaryItemId;
		this.state = state;
		this.startTime = startTime;
		this.flags = flags;		
		// New cells start with their view marked dirty so it is built on first use.
		this.associatedViewDirty = true;
	} 
	
	public CellBase(int x, int z, int itemId, int startTime, int flags) {
		this(x, z, itemId, 0, 0, startTime, flags);
	}
	
	public CellBase(int x, int z, int itemId, int startTime) {
		this(x, z, itemId, startTime, 0);
	}
	
	public CellBase(Vertex pt, int itemId) {
		// Converts the vertex to server units, truncating toward zero, and stamps the current time
		// as startTime with no flags.
		this( (int) (pt.x * Vertex.kServerPointToGamePointRatio), (int) (pt.z * Vertex.kServerPointToGamePointRatio), itemId, GameContext.instance().now() );
	}
	
	public Vertex getPoint() {
		return Vertex.serverPointToVertex(x, z);
	}
	
	public Vertex getCenter() {
		Vertex pt = getPoint();
		// The point is offset by half the item's size divided by 120. For example, a width of 240
		// shifts x by 1.0.
		pt.x += getItem().width / 120.0f / 2f;
		pt.z += getItem().height / 120.0f / 2f;
		return pt;
	}
	
	/**
	 * Only cleared and harvested ground have a fixed image name, and every other item returns
	 * null.
	 */
	public String getImageUrl(){		
		if ( itemId == Item.ITEM_ID_CLEARED ) {
			return "plowed.png";
		} else if ( itemId == Item.ITEM_ID_HARVESTED) {
			return "harvested.png";
		}
		
		return null;
	}

	/**
	 * These capability checks all answer false at this level.
	 */
	public boolean canClean() { 
		return false;
	}
	
	public boolean canTransitionToItemId(int targetItemId) {
		return false;
	}
	
	public boolean canMove() {
		return false;
	}
	
	public boolean canShowMarket() {
		return false;
	}
	
	public boolean canShowActions() {
		return false;
	}
	
	/**
	 * READY is derived live from canHarvest. Any other mask is true if any of its bits is set.
	 */
	public boolean flagIsSet(int flag){
		if (flag == CELL_FLAG_READY) {
			return canHarvest();
		} else {
			return (flags & flag) > 0;
		}
	}
	
	public String description() {
		return "Cell[phantom=" + phantom + ",itemId=" + itemId + ",(x,z)=(" + x + "," + z + "),secondaryItemId=" + secondaryItemId + ",startTime=" + startTime + "]";
	}
	
	@Override
	public String toString(){
	    return description();
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		DriveStar result;
		// A list of more than one texture selects the crop renderer. Cleared or harvested ground
		// uses a ground tile, and everything else is drawn as a decoration.
		ArrayList<String> textures = (ArrayList)getItem().itemView.get("textures");
		
		if (textures.size() > 1) {
			result = new CropDriveStar( this );
		} else if (itemId == Item.ITEM_ID_CLEARED || itemId == Item.ITEM_ID_HARVESTED) {
			result = new GroundTileDriveStar( this );
		} else {			
			result = new DecorationDriveStar( this );
		}
		
		return result;
	}
	
	/**
	 * The old view is cleared before the id changes, so the next view is built for the new item.
	 * The frame cache is reset and the view marked dirty before refreshing.
	 */
	public void setItemId(int newItemId) {
		if (itemId != newItemId) {
			clearAssociatedView();
			lastFrameId = -1;
			itemId = newItemId;
			associatedViewDirty = true;
			refreshView();
		}
	}
	
	public void setPoint(Vertex newPoint) {
		// Truncates toward zero, so fractional positions lose their remainder.
		x = (int)(newPoint.x * Vertex.kServerPointToGamePointRatio);
		z = (int)(newPoint.z * Vertex.kServerPointToGamePointRatio);
	}
	
	public void setQueued(boolean queued) {
		this.queued = queued;
		
		// A phantom cell that leaves the queue is removed outright, while every other change only
		// refreshes the view.
		if (phantom) {
			if (!queued ) {
				setRemoved(true);
			} else {
				refreshView();
			}
		} else {
			refreshView();
		}
	}
	
 	@Override
	public DriveStar associatedView() {
		// While a foreign board is shown, only cells belonging to it have a view. Removed cells
		// never have one.
		if (!foreignBoardCell && GameContext.instance().isCurrentBoardForeign) {
			return null;
		}
		
		if (removed) {
			return null;
		}

		return super.associatedView();
	}

	public boolean isPreprocessingCompleted() {
		return true;
	}

	/**
	 * Passing false only resets the field and does not rebuild any view.
	 */
	public void setRemoved(boolean removed) {
		this.removed = removed;
		
		if (removed) {
			clearAssociatedView();
		}
	}
	
    public void setState(int state) {
        this.state = state;
    }
    
    public int getState() {
        return state;
    }

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getFertilizeCost() {
		// The contract item is charged when a secondary item is present. Dead cells cost its
		// restoreFp and living ones its completeFp.
		Item item = getSecondaryItem().id != 0 ? getSecondaryItem() : getItem();
		if (isDead()) {
			return item.restoreFp;
		} else {
			return item.completeFp;
		}
	}
	
	public boolean secondaryItemIsCurrentOrderSlotItem() {
		return false;
	}
}
