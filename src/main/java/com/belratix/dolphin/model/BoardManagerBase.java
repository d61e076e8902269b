/*
 * Checks and applies the actions a player takes on a board: placing, upgrading, moving, selling,
 * storing and unstoring cells, watering, fertilizing, harvesting, and running factory contracts.
 * Most actions pair a can* check with a mutator that calls the check, records a ChangeEvent
 * through GameContext.addChangeEvent, and then changes the Cell and the UserInfo balances.
 * Placement checks chain from canAddCell to canOccupyCell, then intersectsAtPoint and
 * rectIntersectsRect2Body, using board-size limits that shrink during the tutorial. State is
 * shared through the GameContext, Board, TutorialParser and Cursor singletons. The bulk actions
 * fertilizeAll and gather return the int result codes below and charge favor once per call.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Log;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ChangeEvent.AddCell;
import com.belratix.dolphin.model.ChangeEvent.CancelContractCell;
import com.belratix.dolphin.model.ChangeEvent.ClearContractCell;
import com.belratix.dolphin.model.ChangeEvent.FertilizeAll;
import com.belratix.dolphin.model.ChangeEvent.FertilizeCell;
import com.belratix.dolphin.model.ChangeEvent.GatherAllAnimalsTrees;
import com.belratix.dolphin.model.ChangeEvent.GatherAllWateredBuildings;
import com.belratix.dolphin.model.ChangeEvent.HarvestCell;
import com.belratix.dolphin.model.ChangeEvent.HarvestContractCell;
import com.belratix.dolphin.model.ChangeEvent.MoveCell;
import com.belratix.dolphin.model.ChangeEvent.PrepareContractCell;
import com.belratix.dolphin.model.ChangeEvent.SellCell;
import com.belratix.dolphin.model.ChangeEvent.StartContractCell;
import com.belratix.dolphin.model.ChangeEvent.StoreCell;
import com.belratix.dolphin.model.ChangeEvent.UnstoreCell;
import com.belratix.dolphin.model.ChangeEvent.UpdateCell;
import com.belratix.dolphin.model.ChangeEvent.WaterCell;
import com.belratix.dolphin.model.UserInfo.GainMasteryResult;
import com.belratix.dolphin.model.UserInfo.GainQuestMasteryResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BoardManagerBase {
	/**
	 * Sets the spacing of floating harvest labels in gather: the number of selected cells divided
	 * by this value, rounded down with a minimum of 1, gives how often a label is shown.
	 */
	protected static final int MAX_ANIMATED_LABELS_TO_SHOW = 10;
	/**
	 * Result codes returned by fertilizeAll and gather. Failed is the starting value and is also
	 * what the gatherAll wrappers return if the selector method can't be looked up.
	 */
	public static final int BoardManagerResultFailed = 0;
    public static final int BoardManagerResultSuccess = 1;
    public static final int BoardManagerResultInsufficientFavor = 2;
    public static final int BoardManagerResultNoTarget = 3;
    
    public void reset()
    {
    }
    /**
     * Clears every UI reference that still points at the cell (cursor attachment, confirm dialog,
     * current selection) before removing it, so no controller is left holding a removed cell. The
     * cell is then flagged removed for any code that still has a reference to it.
     */
    protected void removeCellFromBoard(Cell cell) 
    {
        if(Cursor.instance().getAttachedCell() == cell)
        {
            Cursor.instance().setAttachedCell(null);
        }
        
        if(ConfirmModel.instance().attachedCell == cell)
        {
            ConfirmModel.instance().setAttachedCell(null);
        }
        
        if(GameController.instance().selectedCell == cell)
        {
            GameController.instance().setSelectedCell(null);
        }
        
        GameContext.instance().board.removeCell(cell);
        cell.setRemoved(true);        
    }
    
    /**
     * Returns a new list of the current board's cells whose item matches both category and
     * subcategory; returns an empty list when none match.
     */
    public List<Cell> getCells(int category, int subcategory)
    {
        ArrayList<Cell> results = new ArrayList<Cell>();
        for (Cell cell : Board.currentBoard().getCells()) 
        {
            if (cell.getItem().category == category
                    && cell.getItem().subcategory == subcategory) 
            {
                results.add(cell);
            }
        }
        
        return results;
    }
    
    //note: for now, only support tutorial for default board. 
    public int allowedWidth()
    {
    	// Zero means "no tutorial limit". Only levels 1 and 2 in the tutorial on the player's own
    	// board set a cap. Example: tutorial level 1 with a board 600 wide gives 240, a board 200
    	// wide stays 200, and level 3 gives the full width.
    	int allowedWidth = 0; 
    	GameContext gc = GameContext.instance();
    	if(TutorialParser.getInstance().isUserInTutorial() && !gc.isCurrentBoardForeign)
    	{
	        if(gc.userInfo.getLevel() == 1)
	        {
	            allowedWidth = 240;
	        }
	        else if(gc.userInfo.getLevel() == 2)
	        {
	            allowedWidth = 360;
	        }
    	}
    	
    	int actualWidth = Board.currentBoard().width; 
        // The cap only ever shrinks the board and never enlarges it past its real width.
        return allowedWidth > 0 && actualWidth > allowedWidth ? allowedWidth : actualWidth; 
    }
    
    public int allowedHeight()
    {
    	// Same rule as allowedWidth, applied to height: 240 at tutorial level 1, 360 at level 2,
    	// otherwise the board's real height.
    	int allowedHeight = 0;
    	GameContext gc = GameContext.instance();
    	if(TutorialParser.getInstance().isUserInTutorial() && !gc.isCurrentBoardForeign)
    	{
	        if(gc.userInfo.getLevel() == 1)
	        {
	            allowedHeight = 240;
	        }
	        else if(gc.userInfo.getLevel() == 2)
	        {
	            allowedHeight = 360;
	        }
    	}
    	
    	int actualHeight = Board.currentBoard().height; 
        return allowedHeight > 0 && actualHeight > allowedHeight ? allowedHeight : actualHeight; 
    }
    
    public boolean insideAllowedBoard(Item item, Vertex point)
    {
        // Builds the item's far corner by offsetting a copy of point by the item size divided by
        // 120, the same divisor the single-point overload applies to the allowed size. Both
        // corners must fall inside the bounds.
        Vertex vertex = Vertex.make( point );
        vertex.x += item.width / 120.0f;
        vertex.z += item.height / 120.0f;
        
        return insideAllowedBoard(point) && insideAllowedBoard(vertex);
    }
    
    public boolean insideAllowedBoard(Vertex point)
    {
        // Converts the allowed size to point units with the 120 divisor. Example: an allowed width
        // of 240 gives 2.0, so x may run from 0.0 to 2.0 inclusive. A zero size always fails.
        float allowedWidth = allowedWidth() / 120.0f;
        float allowedHeight = allowedHeight() / 120.0f;
        
        return allowedWidth > 0.0f && allowedHeight > 0.0f && 
            point.x >= 0.0f && 
            point.z >= 0.0f &&
            point.x <= allowedWidth &&
            point.z <= allowedHeight;
    }
    
    /**
     * No wall placement is accepted here; the result is always false.
     */
    public boolean canPlaceOnWall(Vertex point, int itemId)
    {
        return false;
    }

    
    public boolean intersectsAtPoint(Cell existing, Vertex point, Item item)
    {
        Item existingItem = existing.getItem();
        // Point coordinates are scaled to game units and truncated to int, so both rectangles use
        // the same units as Cell.x/z and Item.width/height.
        int pointX =(int) (point.x * Vertex.kServerPointToGamePointRatio);
        int pointZ =(int) (point.z * Vertex.kServerPointToGamePointRatio);
        RectF rect1 = new RectF(existing.x, existing.z, existing.x + existingItem.width,
                existing.z + existingItem.height);
        RectF rect2 = new RectF(pointX, pointZ,
                pointX + item.width, pointZ + item.height);

        // RectF.intersects needs a strict overlap, so rectangles that only share an edge don't
        // collide.
        if (RectF.intersects(rect1, rect2)) 
        {
            // two fences only collide when their bodies overlap
            if (item.isFence() && existingItem.isFence()) {
                if (rectIntersectsRect2Body(rect1, rect2))
                {
                    return true;
                }
                
                if (rectIntersectsRect2Body(rect2, rect1))
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }
        return false;
    }
   
    public boolean canOccupyCell(Vertex point, int itemId, Cell replacingCell)
    {
        // Unknown item ids are rejected outright, so later callers such as canAddCell can load the
        // item without a null check.
        Item item = Item.loadById(itemId);
        if (item == null) 
        {
            return false;
        }
        // An item with a requirement can only be placed by replacing an existing cell, as in
        // canUpdateCell; a plain placement passes null here.
        if (replacingCell == null && item.requirementItemId != 0) 
        {
            return false;
        }
        
        boolean isSubitem = item.isVirtual();  // skip the size check for virtual (sub-)items
        
        if (!isSubitem)
        {        
			// Non-virtual items must fit on the board and also within the tutorial limits from
			// allowedWidth/allowedHeight. Example: allowed width 240, scaled x 200, item width 60
			// gives 260, which is rejected.
			if(!Board.currentBoard().isOnBoard(point, item))
			{
				return false;
			}
            
			if( (allowedWidth() > 0 && point.x * Vertex.kServerPointToGamePointRatio + item.width > allowedWidth()) ||
					(allowedHeight() > 0 && point.z * Vertex.kServerPointToGamePointRatio + item.height > allowedHeight()))
			{
				return false;
			}
        }
		
        // check if item overlaps any existing cell
        List<Cell> cells = Board.currentBoard().getCells();
        for (Cell existing : cells) 
        {
            // we skip the current replacing cell
            if (existing.equals(replacingCell)) 
            {
                continue;
            }
            
            if (intersectsAtPoint(existing, point, item)) 
            {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Rejects a null cell, an unchanged item id, and a transition the cell doesn't allow. It then
     * runs the full placement and affordability check at the cell's own point, with the cell
     * itself excluded from the overlap test.
     */
    public boolean canUpdateCell(Cell cell, int newItemId)
    {
        if(cell == null)
        {
            return false;
        }
        
        if(cell.itemId == newItemId)
        {
            return false;
        }
        
        if(!cell.canTransitionToItemId(newItemId))
        {
            return false;
        }
        
        return canAddCell(cell.getPoint(), newItemId, cell);
    }
    
    public boolean updateCell(Cell cell, int itemId)
    {
        int currentTime = GameContext.instance().now();
        
        if(!canUpdateCell(cell, itemId))
        {
            return false;
        }
        
        Item item = Item.loadById(itemId);
        if (item == null) 
        {
            return false;
        } 
        else 
        {
        	{
	            // The event is built before setItemId so it carries both the old and the new item
	            // id.
	            UpdateCell updateCell = new UpdateCell();
	            updateCell.time = currentTime;
	            updateCell.x = cell.x;
	            updateCell.z = cell.z;
	            updateCell.itemId = cell.itemId;
	            updateCell.newItemId = itemId;
	            GameContext.instance().addChangeEvent(updateCell);
        	}

            cell.setItemId(itemId);

            // Items with no maturity get startTime 0; others begin maturing now. Flags are cleared
            // so watered or fertilized states don't carry over to the new item.
            if (item.maturity == 0)
            {
                cell.startTime = 0;
            }
            else
            {
                cell.startTime = currentTime;
            }
            cell.flags = 0;

        	{
	            UserInfo user = GameContext.instance().userInfo;
	            // Charges cash and favor, grants experience and planting mastery, and shows the
	            // rank-up dialog if mastery ranked up.
	            user.cash -= item.cost;
	            user.favorAmount -= item.favorCost;
	            user.setExperience(user.experience + item.experience);
	            
	            final GainMasteryResult gainMasteryResult = user.gainMastery(itemId, GameContext.instance().appConstants.masteryPointsForPlantingItem); 
	            showItemMasteryRankedUpDialog(gainMasteryResult);
        	}

        }
        
        return true;
    }
    
    public boolean canAddCell(Vertex point, int itemId)
    {
        return canAddCell(point, itemId, null);
    }
    
    /**
     * Checks placement first, so the item is known to exist when it is loaded below. Cost, favor,
     * group size and level requirements are waived when at least one copy of the item is in
     * storage. The group-size test counts the player plus their group.
     */
    public boolean canAddCell(Vertex point, int itemId, Cell replacingCell) 
    {
        if(!canOccupyCell(point, itemId, replacingCell))
        {
            return false;
        }
        
        Item item = Item.loadById(itemId);
        UserInfo user = GameContext.instance().userInfo;
        int numStored = BoardManager.instance().numberOfItemsInStorage(itemId);
        // items held in storage skip the cost and requirement checks
        if ((user.cash < item.cost || user.favorAmount < item.favorCost
        		 || user.groupSize + 1 < item.minGroupSize
                 || (user.getLevel() < item.minLevel && !item.isUnlocked()))
                 && numStored == 0
        ) 
        {
            return false;
        }
        
        // Factories are also limited by the level-based cap from hasMaxFactories.
        if (item.isFactory()) 
        {
            if (hasMaxFactories()) 
            {
                return false;
            }
        }
        
        // Contract items are never placed directly; startContractCell puts them onto an existing
        // factory cell.
        if(item.isContract())
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Shrinks rect2 to its body. Along its longer axis it trims a length equal to its shorter side
     * from each end. Example: a rect2 120 wide and 20 high becomes x = left + 20 with width 80 and
     * the full height. The result is tested against rect1. Coordinates are truncated to int first.
     */
    protected boolean rectIntersectsRect2Body(RectF rect1, RectF rect2) {
        int dx = 0;
        int dy = 0;

        if (rect2.width() > rect2.height())
            dx = (int) rect2.height();
        else
            dy = (int) rect2.width();

        int x = (int) rect2.left + dx;
        int y = (int) rect2.top + dy;
        float right = x + rect2.width() - dx * 2;
        float bottom = y + rect2.height() - dy * 2;

        return rect1.intersects(x, y, right, bottom);
    }
    
    public boolean hasMaxFactories()
    {
        // The factorySchedule keys are level numbers as strings, and each maps to a factory limit.
        // The entry with the highest key not above the player's level is used. Example: with
        // {"1":2, "5":4} and player level 6, the limit is 4. If no key is at or below the player's
        // level, nothing is enforced and the result is false.
        int maxFactoryLevelToEnforce = -1;
        int maxFactories = -1;
        StormHashMap factorySchedule = GameContext.instance().factorySchedule;
        // use the schedule entry of the highest level the user has reached
        for (String key : factorySchedule.keySet())
        {
            int level = new Integer(key);
            int maxFactoriesForLevel = factorySchedule.getInt(key);
            if (level <= GameContext.instance().userInfo.getLevel() && maxFactoryLevelToEnforce < level)
            {
                maxFactoryLevelToEnforce = level;
                maxFactories = maxFactoriesForLevel;
            }
        }
        
        if (maxFactoryLevelToEnforce > -1)
        {
            int currentFactoriesCount = 0;
            for (Cell cell : Board.currentBoard().getCells())
            {
                if (cell.getItem().isFactory())
                {
                    currentFactoriesCount++;
                    // Stops counting as soon as the limit is reached: true means one more factory
                    // would exceed it.
                    if (currentFactoriesCount >= maxFactories)
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Rechecks canAddCell, so the player's balances are only touched for a valid placement. The
     * new cell's start time is now, and it is flagged as recently created.
     */
    public Cell addCell(Vertex point, int itemId)
    {
        if (!canAddCell(point, itemId, null)) 
        {
            return null;
        }
        
        Item item = Item.loadById(itemId);
        if (item == null) 
        {
            return null;
        }
        
        int currentTime = GameContext.instance().now();
        
        {
            AddCell addCell = new AddCell();
            addCell.time = currentTime;
            addCell.x = (int) (point.x * Vertex.kServerPointToGamePointRatio);
            addCell.z = (int) (point.z * Vertex.kServerPointToGamePointRatio);
            addCell.itemId = itemId;
            GameContext.instance().addChangeEvent(addCell);            
        }
    
        Cell cell = new Cell((int) (point.x * Vertex.kServerPointToGamePointRatio), (int) (point.z * Vertex.kServerPointToGamePointRatio), itemId, currentTime);
        cell.flags |= CellBase.CELL_FLAG_RECENTLY_CREATED;            
        Board.currentBoard().addCell(cell);
        
        {
            UserInfo user = GameContext.instance().userInfo;
            // Cost, favor and experience are applied every time here, regardless of the storage
            // waiver in canAddCell.
            user.cash -= item.cost;
            user.favorAmount -= item.favorCost;
            user.setExperience(user.experience + item.experience);
        }
        
        return cell;
    }

    /**
     * Watering requires a cell that can be watered, a foreign board, and at least one unit of
     * water left in the visited profile.
     */
    public boolean canWaterCell(Cell cell)
    {
        if(cell == null)
        {
            return false;
        }
        
        if(!cell.canWater())
        {
            return false;
        }
        
        // watering is only possible on a foreign board
        if(!GameContext.instance().isCurrentBoardForeign)
        {
            return false;
        }
        
        if(GameContext.instance().foreignProfileInfo.water <= 0)
        {
            return false;
        }
        
        return true;
    }

    public boolean waterCell(Cell cell)
    {
        if(!canWaterCell(cell))
        {
            return false;
        }
        
        GameContext gc = GameContext.instance();
        
        int currentTime = gc.now();

        // The event records the visited profile's id along with the cell position and item.
        WaterCell waterCell = new WaterCell();
        waterCell.time = currentTime;
        waterCell.x = cell.x;
        waterCell.z = cell.z;
        waterCell.itemId = cell.itemId;
        waterCell.profileId = GameContext.instance().foreignProfileInfo.profileId;
        GameContext.instance().addChangeEvent(waterCell);

        cell.flags |= CellBase.CELL_FLAG_WATERED;
        // Spends one unit of the visited profile's water. When it reaches exactly 0, players below
        // level 10 get an out-of-water message. Karma, cash and experience bonuses are then
        // granted.
        gc.foreignProfileInfo.water--;
        
        if(gc.foreignProfileInfo.water == 0 && gc.userInfo.getLevel() < 10)
        {
			CallCenter.getGameActivity().showInfoMessage(
					AppBase.instance().getBaseContext().getResources()
							.getString(R.string.error_out_of_water), 0, 5);
        }

        gc.userInfo.karmaAmount += gc.appConstants.waterActionKarmaBonus;
        gc.userInfo.cash += gc.appConstants.waterActionCashBonus;
        gc.userInfo.setExperience(gc.userInfo.experience + gc.appConstants.waterActionExpBonus);
        return true;
    }
    
    /**
     * Storage is keyed by the decimal string of the unrotated item id, so every rotation of an
     * item shares one count. Returns 0 for an unknown item or when there is no entry.
     */
    public int numberOfItemsInStorage(int itemId) 
    {
        Item item = Item.loadById(itemId);
        if (item != null) 
        {
            UserItem userItem = GameContext.instance().storedItems().get(new Integer(item.getUnrotatedItemId()).toString());
            if(userItem != null) 
            {
                return userItem.count;
            }
        }
        
        return 0;
    }
    
    public boolean canMoveCell(Cell cell, Vertex point, int itemId)
    {
        if(cell == null)
        {
            return false;
        }

        // Staying at the same point with no item change does nothing, so it is rejected.
        if(cell.getPoint().equals(point) && (itemId == 0 || cell.itemId == itemId))
        {
            return false;
        }

        if(!cell.canMove())
        {
            return false;
        }
        
        // A nonzero itemId swaps the item during the move. This is allowed only between items with
        // the same nonzero group and subgroup, for example a different rotation of the same item.
        if(itemId > 0)
        {
            Item oldItem = Item.loadById(cell.itemId);
            if(oldItem.group == 0 || oldItem.subgroup == 0)
            {
                return false;
            }
            
            Item newItem = Item.loadById(itemId);
            if(newItem == null)
            {
                return false;
            }
            if((oldItem.group != newItem.group) || (oldItem.subgroup != newItem.subgroup))
            {
                return false;
            }
        }
        
        // Placement is checked with the item the cell will hold afterwards, and the cell is
        // excluded from the overlap test.
        int targetItemId = itemId > 0 ? itemId : cell.itemId;
        
        if(!canOccupyCell(point, targetItemId, cell))
        {
            return false;
        }
        
        return true;
    }
    
    public boolean moveCell(Cell cell, Vertex point, int itemId) 
    {
        if(!canMoveCell(cell, point, itemId))
        {
            return false;
        }
        
        {
            // The event is filled in before the cell changes, so x/z/itemId are the old values and
            // newX/newZ the destination. newItemId stays 0 when the item is kept.
            MoveCell moveCell = new MoveCell();
            moveCell.time = GameContext.instance().now();
            moveCell.x = cell.x;
            moveCell.z = cell.z;
            moveCell.itemId = cell.itemId;
            moveCell.newX = (int)(point.x * Vertex.kServerPointToGamePointRatio);
            moveCell.newZ = (int)(point.z * Vertex.kServerPointToGamePointRatio);
            moveCell.newItemId = itemId;
            GameContext.instance().addChangeEvent(moveCell);
        }
 
        cell.x = (int) (point.x * Vertex.kServerPointToGamePointRatio);
        cell.z = (int) (point.z * Vertex.kServerPointToGamePointRatio);

        if(itemId > 0)
        {
            cell.setItemId(itemId);
        }
       
        return true;
    }
    
    /**
     * Unstoring needs a free spot and at least one stored copy. Cost and level checks are skipped
     * because the item is already owned.
     */
    public boolean canUnstore(Vertex point, int itemId)
    {        
        if(!canOccupyCell(point, itemId, null))
        {
            return false;
        }
        
        Item item = Item.loadById(itemId);
        if (item == null) 
        {
            return false;
        }
        
        if(!hasStoredItemId(itemId))
        {
            return false;
        }
        
        return true;
    }
    
    public boolean hasStoredItemId(int itemId)
    {
        // Looks up storage by the unrotated id, so asking for any rotation finds the shared count.
        Item item = Item.loadById(itemId);
        int unRotatedItemId = item.getUnrotatedItemId();
        UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(unRotatedItemId));
        return userItem != null && userItem.count > 0; 
    }
    
    /**
     * Beyond the cell's own readiness, the tutorial can block harvesting specific cells.
     */
    public boolean canHarvestCell(Cell cell)
    {
        if(cell == null)
        {
            return false;
        }
        
        if(!cell.canHarvest())
        {
            return false;
        }
        
        if(!TutorialParser.getInstance().harvestAllowedForCell(cell))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * The tutorial is advanced only after a successful harvest that produced its own HarvestCell
     * event.
     */
    public boolean harvestCell(Cell cell)
    {
        if(harvestCell(cell, true))
        {
			//advance to the next tutorial stage if the user is in tutorial
            TutorialParser.getInstance().harvestCell(cell);        
            return true;
        }
        
        return false;
    }
    
    /**
     * generateEvent is false when gather harvests many cells under one bulk event. The rewards and
     * cell reset still happen.
     */
    public boolean harvestCell(Cell cell, boolean generateEvent)
    {
        if(!canHarvestCell(cell))
        {
            return false;
        }
        
        int currentTime = GameContext.instance().now();
        Item item = Item.loadById(cell.itemId);
        
        {
            int cashBonus = 0;
            int expBonus = 0;
            
            GameContext gc = GameContext.instance();
            
            // update karma
            if ((cell.flags & CellBase.CELL_FLAG_WATERED) != 0)
            {
                gc.userInfo.karmaAmount += gc.appConstants.waterHarvestKarmaBonus;
                cashBonus = gc.appConstants.waterHarvestCashBonus;
                expBonus = gc.appConstants.waterHarvestExperienceBonus;
            }
            
            UserInfo user = gc.userInfo;
            // Cash gain is the item income times its mastery multiplier plus the water bonus,
            // truncated to long. Example: income 100, multiplier 1.5, bonus 10 gives 160.
            user.cash += (long) ((item.income * UserItemMastery.incomeMultiplier(cell.itemId)) + cashBonus);
            user.setExperience(user.experience + item.harvestExperience + expBonus);
            
            GainMasteryResult gainMasteryResult = user.gainMastery(cell.itemId, gc.appConstants.masteryPointsForHarvestingItem);
            showItemMasteryRankedUpDialog( gainMasteryResult ); 			
        }

        if(generateEvent)
        {
            HarvestCell harvestCell = new HarvestCell();
            harvestCell.time = currentTime;
            harvestCell.x = cell.x;
            harvestCell.z = cell.z;
            harvestCell.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(harvestCell);
        }
        
        // Some items turn into another item after harvest; otherwise the cell keeps its item.
        if(item.harvestedItemId > 0)
        {
            cell.setItemId(item.harvestedItemId);
        }

        // Clearing flags drops the watered and fertilized marks. Maturity restarts from now using
        // the pre-harvest item's maturity.
        cell.flags = 0;
        
        if (item.maturity > 0)
        {
            cell.startTime = currentTime;
        } 
        else 
        {
            cell.startTime = 0;
        }

        
        return true;
    }
    
    public Cell unstore(Vertex point, int itemId)
    {
        // The item is loaded before canUnstore runs, so the storage key can be built from its
        // unrotated id.
        Item item = Item.loadById(itemId);
        int unRotatedItemId = item.getUnrotatedItemId();

        if(!canUnstore(point, itemId))
        {
            return null;
        }

        GameContext gc = GameContext.instance(); 
        
        UserItem userItem = gc.storedItems().get(String.valueOf(unRotatedItemId));
        if(userItem == null) 
        {
            return null;
        }
        
        // The last copy removes the storage entry entirely instead of leaving a zero count, which
        // keeps hasStoredItemId and numberOfItemsInStorage consistent.
        if (userItem.count > 0)
        {
            if (userItem.count == 1) 
            {
                gc.storedItems().remove(String.valueOf(unRotatedItemId));
            } 
            else 
            {
                --userItem.count;
            }
        }
        else
        {
            return null;
        }
        
        int currentTime = gc.now();
        {
        	UnstoreCell unstoreCell = new UnstoreCell();
		       unstoreCell.time = currentTime;
		       unstoreCell.x = (int)(point.x * Vertex.kServerPointToGamePointRatio);
		       unstoreCell.z = (int)(point.z * Vertex.kServerPointToGamePointRatio);
		       unstoreCell.itemId = itemId;
		       GameContext.instance().addChangeEvent(unstoreCell);
        }
        item = Item.loadById(itemId);
        // No cost is charged for unstoring. The cell starts maturing now only if the item has a
        // maturity.
        Cell cell = new Cell((int)(point.x * Vertex.kServerPointToGamePointRatio), (int)(point.z * Vertex.kServerPointToGamePointRatio), itemId, item.maturity > 0 ? currentTime : 0);

        gc.board.addCell(cell);

        return cell;
    }
    
    public boolean sellCell(Cell cell)
    {
        if(cell == null)
        {
            return false;
        }

        // Selling credits the selling price and takes back the item's happiness and population
        // contributions before the cell is removed.
        Item item = Item.loadById(cell.itemId);
        GameContext.instance().userInfo.cash += item.sellingPrice; 
        GameContext.instance().userInfo.happiness -= item.happiness; 
        GameContext.instance().userInfo.population -= item.population; 

        int currentTime = GameContext.instance().now();
        
        {
        	SellCell sellCell = new SellCell();
			sellCell.time = currentTime;
			sellCell.x = cell.x;
	        sellCell.z = cell.z;
			sellCell.itemId = cell.itemId;
			GameContext.instance().addChangeEvent(sellCell);
        }

        removeCellFromBoard(cell);

        return true;
    }
    
    public boolean storeCell(Cell cell)
    {
    	// Only storable items can be stored.
    	if(cell == null || !cell.getItem().isStorable())
        {
            return false;
        }

        int currentTime = GameContext.instance().now();

        StoreCell storeCell = new StoreCell();
        storeCell.time = currentTime;
        storeCell.x = cell.x;
        storeCell.z = cell.z;
        storeCell.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(storeCell);
        
        // The cell leaves the board, and its item joins the shared storage count for the unrotated
        // id, with a new entry created on the first copy.
        removeCellFromBoard(cell);
        
        HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
        int unrotatedItemId = cell.getItem().getUnrotatedItemId();
        
        UserItem userItem = storedItems.get(String.valueOf(unrotatedItemId));
		if (userItem != null) {
			++userItem.count;
            userItem.lastStoredTime = GameContext.instance().now();
		} else {
			userItem = new UserItem();
			userItem.itemId = unrotatedItemId;
			userItem.count = 1;
			userItem.giftName = "";
            userItem.lastStoredTime = GameContext.instance().now();
			storedItems.put(String.valueOf(unrotatedItemId), userItem);
		}        

        return true;
    }
    
    public boolean canFertilizeCell(Cell cell)
    {
        if(cell == null)
        {
            return false;
        }

        // Fertilizing costs favor equal to the cell's own fertilize cost and needs a cell that
        // accepts fertilizer.
        if(GameContext.instance().userInfo.favorAmount < cell.getFertilizeCost())
        {
            return false;
        }
        
        if(!cell.canFertilize())
        {
            return false;
        }
               
        return true;
    }
    
    public boolean fertilizeCell(Cell cell)
    {
        if(cell == null)
        {
            return false;
        }

        if(!canFertilizeCell(cell))
        {
            return false;
        }
        
        int currentTime = GameContext.instance().now();

        FertilizeCell fertilizeCell = new FertilizeCell();
        fertilizeCell.time = currentTime;
        fertilizeCell.x = cell.x;
        fertilizeCell.z = cell.z;
        fertilizeCell.itemId = cell.itemId;
        GameContext.instance().addChangeEvent(fertilizeCell);
        
        {
            GameContext gc = GameContext.instance();
            gc.userInfo.favorAmount -= cell.getFertilizeCost();
            // The fertilized flag is what lets canPrepareContractCell skip the maturity wait.
            cell.flags |= CellBase.CELL_FLAG_FERTILIZED;
        }
        
        return true;
    }
    
    public boolean canHarvestContractCell(Cell cell)
    {
        return cell.canHarvestContract();
    }
    
    /**
     * Contract harvest rewards come from the contract item in secondaryItemId, not from the
     * factory's own item. Water bonuses apply as in harvestCell, but the cash here is truncated to
     * int.
     */
    public boolean harvestContractCell(Cell cell)
    {
        if(!canHarvestContractCell(cell))
        {
            return false;
        }
        
        GameContext gc = GameContext.instance(); 
        
        {
	    	HarvestContractCell harvestCell = new HarvestContractCell();
	        harvestCell.time = gc.now();
	        harvestCell.x = cell.x;
	        harvestCell.z = cell.z;
	        harvestCell.itemId = cell.itemId;
	        gc.addChangeEvent(harvestCell);
        }
    
        {
            int cashBonus = 0;
            int experienceBonus = 0;
            
            UserInfo user = gc.userInfo;
            Item item = Item.loadById(cell.secondaryItemId); 
            if(cell.isWatered())
            {
                AppConstants ac = gc.appConstants;
                gc.userInfo.karmaAmount += ac.waterHarvestKarmaBonus;
                cashBonus += ac.waterHarvestCashBonus;
                experienceBonus += ac.waterHarvestExperienceBonus;
            }
            
            user.cash += (int)(item.income * UserItemMastery.incomeMultiplier(item.id) + cashBonus);
            user.setExperience(user.experience + item.harvestExperience + experienceBonus);
            GainMasteryResult gainMasteryResult = user.gainMastery(cell.secondaryItemId, gc.appConstants.masteryPointsForHarvestingItem);
            showItemMasteryRankedUpDialog( gainMasteryResult ); 

			//advance through the tutorial if the user is in tutorial
			TutorialParser.getInstance().harvestContract(item.id);
        }

        // Resets the factory to idle: no contract, stage 0, no start time, no flags.
        cell.secondaryItemId = 0;
        cell.state = 0;
        cell.startTime = 0;  
        cell.flags = 0;
        return true;
    }
    
    
    /**
     * Returns true on the first cell of the shared board that can be fertilized.
     */
    public boolean existsSomethingToFertilize()
    {
        List<Cell> cells = GameContext.instance().board.getCells();
        
        for(Cell cell : cells)
        {
            if(cell.canFertilize())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Flags every eligible cell but charges favor only once, the cost of the configured
     * fertilize-all item. Example: favor 5, cost 3, two eligible cells gives both flagged, favor
     * 2, Success. With none eligible the result is NoTarget and nothing is charged. Every path
     * sets InsufficientFavor, NoTarget or Success.
     */
    public int fertilizeAll()    {
    	        int result = BoardManagerResultFailed;
    	        Item item = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
    	        if (GameContext.instance().userInfo.favorAmount >= item.favorCost) {

    	            result = BoardManagerResultNoTarget;
    	                    
    	            boolean found = false;
    	            List<Cell> cells = GameContext.instance().board.getCells();
                        
    	            for(Cell cell : cells) {
    	                if(cell.canFertilize()) {
    	                    found = true;
    	                    cell.flags |= CellBase.CELL_FLAG_FERTILIZED;
    	                }
    	            }
                    
    	            if (found) {
                               
    	                FertilizeAll fertilizeAll = new FertilizeAll();
    	                GameContext.instance().addChangeEvent(fertilizeAll);
                        
    	                GameContext.instance().userInfo.favorAmount -= item.favorCost;
                        
                        
    	                result = BoardManagerResultSuccess;
    	            }
    	        } else {
    	            result = BoardManagerResultInsufficientFavor;
    	        }
                
    	        return result;
    	    }
    
    /**
     * cellSelector is a no-argument Cell method returning Boolean, called reflectively on each
     * cell. Any invocation error counts as "not selected". The first pass only counts the selected
     * cells to space out the labels. The second pass harvests them without separate events, then
     * records the single bulk event and charges the item's favor cost once.
     */
    protected int gather(int itemId, ChangeEvent event, Method cellSelector)
    {        
        Item item = Item.loadById(itemId);

        int result = BoardManagerResultFailed;
        if(GameContext.instance().userInfo.favorAmount >= item.favorCost)
        {
            result = BoardManagerResultNoTarget;    
            boolean found = false;
            List<Cell> cells = GameContext.instance().board.getCells();
            
            int total  = 0;
            for(Cell cell : cells)
            {
                boolean doesSelect = false;
                try {
                    doesSelect =  (Boolean) cellSelector.invoke(cell);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
                if(doesSelect)
                {        
                    total += 1;
                }
            }
            
            // Example: 35 selected cells gives 3, so a label shows where the cell's index in the
            // full board list is a multiple of 3. Fewer than 20 selected gives 1, so every
            // harvested cell gets a label.
            int everyNthLabelToShow = Math.max((int)Math.floor(total / MAX_ANIMATED_LABELS_TO_SHOW), 1);
            
            // The player level is captured once, before any harvest can level the player up. It
            // decides whether the mastery icon appears in the labels.
            int preGatherUserLevel = GameContext.instance().userInfo.getLevel();
            long preGatherCash = GameContext.instance().userInfo.cash;
            int preGatherExperience = GameContext.instance().userInfo.experience;
            
            int iteratorCount = -1;
            
            for(Cell cell : cells)
            {
                iteratorCount++;
                // Cash and experience are snapshotted before each cell so each label shows only
                // that cell's gain.
                preGatherCash = GameContext.instance().userInfo.cash;
                preGatherExperience = GameContext.instance().userInfo.experience;
                
                boolean doesSelect = false;
                try {
                    doesSelect =  (Boolean) cellSelector.invoke(cell);
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
                if(doesSelect)
                {
                    found = true;        
                    if(harvestCell(cell, false))
                    {                    
                        if(everyNthLabelToShow == 1
                        || iteratorCount % everyNthLabelToShow == 0)
                        {
                            final List<Long> animationData = BoardManager.setupHarvestAnimationData(cell.itemId, GameContext.instance().userInfo.cash - preGatherCash, 
                                    GameContext.instance().userInfo.experience - preGatherExperience, 
                                    preGatherUserLevel, 
                                    GameContext.instance().appConstants.masteryPointsForHarvestingItem);
                            
                            CallCenter.getGameActivity().addNewAnimatedLabel(animationData, cell.getPoint());
                        }
                    }
                    else
                    {
                        Log.d("GameLog", "How can we failed to harvest ["+cell+"] that is ready to be harvested??");
                    }
                }
            }
            
            // Queued labels are shown even when nothing was selected.
            CallCenter.getGameActivity().showDynamicAnimatedLabels();
            
            if(found)
            {        
                // The bulk event is timestamped when it is recorded, since the event objects
                // passed in by the gatherAll methods don't carry a time.
                event.time = GameContext.instance().now();
                GameContext.instance().addChangeEvent(event);
                GameContext.instance().userInfo.favorAmount -= item.favorCost;

                result = BoardManagerResultSuccess;
            }    
        }
        else
        {
            result = BoardManagerResultInsufficientFavor;
        }
        
        return result;
    }
    
    public int gatherAllAnimalsTrees()
    {
        int result = BoardManagerResultFailed;

        try {
            // Selects cells through Cell.canGather. If the method can't be found or accessed, the
            // result stays Failed.
            Method cellSelector = Cell.class.getMethod("canGather");
            
            result = gather(GameContext.instance().appConstants.gatherAllAnimalsTreesItemId,
                               new GatherAllAnimalsTrees(), cellSelector);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        
        return result;
    }
    
    public int gatherAllWateredBuildings()
    {
        int result = BoardManagerResultFailed;
        
        try {
            // Same as gatherAllAnimalsTrees, but selects through Cell.canGatherWateredBuildings
            // and uses its own favor-cost item and event.
            Method cellSelector = Cell.class.getMethod("canGatherWateredBuildings");

            result = gather(GameContext.instance().appConstants.gatherAllWateredBuildingItemId,
                               new GatherAllWateredBuildings(), cellSelector);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }
        
        return result;
    }
    
	public boolean canStartContractCell(Cell cell, int itemId) 
	{
		// The factory must accept this contract item. The player must then afford its cash and
		// favor and meet its level (unless the item is unlocked) and group size. The group size
		// here is compared without the +1 used in canAddCell.
		if(!cell.canStartContractWithSecondaryItemId(itemId))
		{
			return false;
		}

		UserInfo user = GameContext.instance().userInfo;
		Item item = Item.loadById(itemId);
		if (user.cash < item.cost || user.favorAmount < item.favorCost
				|| user.groupSize < item.minGroupSize
				|| (user.getLevel() < item.minLevel && !item.isUnlocked())) 
		{
			return false;
		}

		return true;
	}

    public boolean startContractCell(Cell cell, int itemId)
    {
        if(!canStartContractCell(cell, itemId))
        {
            return false;
        }

        {
            StartContractCell startContractCell = new StartContractCell();
            startContractCell.time = GameContext.instance().now();
            startContractCell.x = cell.x;
            startContractCell.z = cell.z;
            startContractCell.itemId = cell.itemId;
        	startContractCell.secondaryItemId = itemId;
            GameContext.instance().addChangeEvent(startContractCell);
        }

        Item item = Item.loadById(itemId);
        
        { 
        UserInfo user = GameContext.instance().userInfo;
        user.cash -= item.cost;
        user.favorAmount -= item.favorCost;
        // Contracts without preparation stages grant experience and planting mastery at start.
        // Staged contracts grant them per stage in prepareContractCell instead.
        if(item.preparationStages == null || item.preparationStages.size() == 0)
        {
            user.setExperience(user.experience + item.experience);
            
            GainMasteryResult gainMasteryResult = user.gainMastery(itemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
            showItemMasteryRankedUpDialog( gainMasteryResult ); 
        }
        }

        cell.secondaryItemId = itemId;
        cell.setState(0);
        cell.setStartTime(0);
        
        // Maturity starts now only when there are no preprocessing stages. Otherwise
        // prepareContractCell sets startTime when the last stage is reached.
        if(item.getPreprocessingStageCount() <= 0)
        {
            cell.setStartTime(GameContext.instance().now());
        }
        return true;
    }
    
    public void refreshAllCells()
    {
        GameContext.instance().board.refreshAll();
    }
    
    public boolean canClearContractCell(Cell cell)
    {
        return cell.canClearContract();
    }
    
    public boolean clearContractCell(Cell cell)
    {
        if(!canClearContractCell(cell))
        {
            return false;
        }

        
        {
            ClearContractCell clearContractCell = new ClearContractCell();
            clearContractCell.time = GameContext.instance().now();
            clearContractCell.x = cell.x;
            clearContractCell.z = cell.z;
            clearContractCell.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(clearContractCell);
        }

        // Clearing returns the factory to idle with no refund, unlike cancelContract.
        cell.secondaryItemId = 0;
        cell.setState(0);
        cell.setStartTime(0);
        cell.flags = 0; //clear prepared flag
        
        return true;
    }
    
    public boolean canCancelContract(Cell cell)
    {
        return cell.canCancelContract();
    }
    
    public boolean cancelContract(Cell cell)
    {
        if(!canCancelContract(cell))
        {
            return false;
        }

        {
            CancelContractCell cancelContractCell = new CancelContractCell();
            cancelContractCell.time = GameContext.instance().now();
            cancelContractCell.x = cell.x;
            cancelContractCell.z = cell.z;
            cancelContractCell.itemId = cell.itemId;
            GameContext.instance().addChangeEvent(cancelContractCell);
        }

        // Refunds a percentage of the contract item's cost. Example: cost 200 at 50 percent
        // returns 100. The factory is then reset to idle.
        Item secondaryItem = Item.loadById(cell.secondaryItemId);
        UserInfo userInfo = GameContext.instance().userInfo;
        AppConstants appConstants = GameContext.instance().appConstants;
        
        {
            userInfo.cash += secondaryItem.cost * appConstants.cancelFactoryContractRefundPercentage / 100;
        }
        
        cell.secondaryItemId = 0;
        cell.state = 0;
        cell.startTime = 0;
        cell.flags = 0;
        return true;
    }
    
	public int wallTypeForItemRotation(int rotation) {
		// Wall types are rotations shifted by one: rotation 0 is wall type 1.
		// getItemRotationForWallType is the exact inverse.
		return rotation + 1;
	}
	
	public int getItemRotationForWallType(int wallType) {
		return wallType - 1;
	}
	
	/**
	 * Adds one copy of a storable item to storage without touching the board or recording an
	 * event. The bookkeeping matches storeCell.
	 */
	public boolean storeItem(Item item)
	{
	    if(!item.isStorable())
	    {	        
	        return false;
	    }

	    HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
	    int unrotatedItemId = item.getUnrotatedItemId();
	    
	    UserItem userItem = storedItems.get(new Integer(unrotatedItemId).toString());
	    if (userItem != null) 
	    {
	        ++userItem.count;
	        userItem.lastStoredTime = GameContext.instance().now();
	    } 
	    else 
	    {
	        userItem = new UserItem();
	        userItem.itemId = unrotatedItemId;
	        userItem.count = 1;
	        userItem.giftName = "";
	        userItem.lastStoredTime = GameContext.instance().now();
	        storedItems.put(new Integer(unrotatedItemId).toString(), userItem);
	    }

	    return true;
	}

	boolean canPrepareContractCell(Cell cell)
	{
		// Preparation is allowed only when the tutorial permits it on this cell, the cell is a
		// live factory holding a contract, and stages remain, meaning state is below the contract
		// item's stage count.
		if(!TutorialParser.getInstance().prepareAllowedForCell(cell))
        {
            return false;
        }
		
		if(!cell.isFactoryWithContract())
        {
            return false;
        }
		
        if(cell.isDead())
        {
            return false;
        }
		
		
		List<StormHashMap> preparationStages = cell.getSecondaryItem().preparationStages;
		if(preparationStages == null || cell.state >= preparationStages.size())
		{
			return false;
		}

        // This bit of the factory item's flags blocks preparation.
        if((cell.getItem().flags & (1 << 9)) != 0)
        {
            return false;
        }
         
	    // Once a stage has started the clock, the next stage waits for maturity times the
	    // factory's multiplier unless the cell is fertilized. Example: startTime 1000, maturity
	    // 60, multiplier 2 allows preparation from time 1120.
	    if(cell.startTime > 0)
		{
            Item secondaryItem = cell.getSecondaryItem();
            
            int currentTime = GameContext.instance().now();
			if(currentTime < cell.startTime + secondaryItem.maturity * cell.getItem().getMaturityMultiplier()
					&& (cell.flags & CellBase.CELL_FLAG_FERTILIZED) == 0)
			{
                return false;
			}
		}
	    return true;
	}
	
	public boolean prepareContractCell(Cell cell)
	{
		if(!canPrepareContractCell(cell))
		{
			return false;
		}
		{ 
			PrepareContractCell prepareCell = new PrepareContractCell();
			prepareCell.time = GameContext.instance().now();
		    prepareCell.x = cell.x;
		    prepareCell.z = cell.z;
		    prepareCell.itemId = cell.itemId;
		    GameContext.instance().addChangeEvent(prepareCell);
		}

		// Advances one stage. Reaching the preprocessing stage count starts the contract's
		// maturity timer.
		cell.state += 1;
		if(cell.state == cell.getSecondaryItem().getPreprocessingStageCount())
		{
            cell.startTime = GameContext.instance().now();
		}
		{ 
			UserInfo userInfo = GameContext.instance().userInfo;
			// Experience is split evenly across the stages with integer division. Example: 100
			// experience over 3 stages grants 33 per stage. Mastery is granted on every stage.
			userInfo.setExperience(userInfo.experience + 
                                   cell.getSecondaryItem().experience / cell.getSecondaryItem().preparationStages.size());
			GainMasteryResult gainMasteryResult = userInfo.gainMastery(cell.secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
			showItemMasteryRankedUpDialog( gainMasteryResult ); 
		}

		//advance through the tutorial
		TutorialParser.getInstance().advancePreparationOnCell(cell);
		
		// The view is refreshed last so it shows the new stage and start time.
		cell.refreshView();
		
		return true;
	}
	
	/**
	 * Lets callers pass an untyped value. Anything other than a GainMasteryResult is ignored.
	 */
	public static void showItemMasteryRankedUpDialog(Object value)
	{
	    if(value instanceof GainMasteryResult)
	    {
	        showItemMasteryRankedUpDialog((GainMasteryResult) value);
	    }
	}
	
	
    public static void showQuestMasteryRankedUpDialog(Object value)
    {
        if(value instanceof GainQuestMasteryResult)
        {
            showQuestMasteryRankedUpDialog((GainQuestMasteryResult) value);
        }
    }
	
    public static void showQuestMasteryRankedUpDialog(GainQuestMasteryResult result)
    {
        if(result.questRankedUp == false) return;
 
    }
	
    public static void showItemMasteryRankedUpDialog(GainMasteryResult result)
    {
        // Does nothing unless the mastery gain succeeded and ranked up. The mastery tables are
        // keyed by the item id as a decimal string. The level entry at masteryLevel - 1 is shown,
        // so level 1 uses index 0.
        if(result == null || result.success == false  || result.rankedUp == false) return;
 
        final String keyId = String.format("%d", result.itemId);
        UserItemMastery uim = GameContext.instance().userItemMastery.get(keyId);
        ItemMastery im = GameContext.instance().itemMastery.get(keyId).get(uim.masteryLevel - 1);
        ItemMasteryDialogView masteryDialogView = new ItemMasteryDialogView(CallCenter.getGameActivity(), uim, im);

        ViewUtil.showOverlay(masteryDialogView);  
    }
    
    /**
     * Builds a flat list of value and drawable-id pairs: cash gain, then experience gain, then
     * optionally mastery points. gather passes it to addNewAnimatedLabel. The mastery pair is
     * added only when the player's pre-gather level meets the mastery minimum and the item has
     * mastery.
     */
    public static List<Long> setupHarvestAnimationData(int itemId, long cashGainAmount, long experienceGainAmount, int preGatherUserLevel,
                                                       int masteryPoints)
    {
        final Item item = Item.loadById(itemId);
        
        List<Long> animationData = new LinkedList<Long>();

    	animationData.add(new Long(cashGainAmount));
    	animationData.add(new Long(R.drawable.idle_coins));

        animationData.add(new Long(experienceGainAmount));
        animationData.add(new Long(R.drawable.idle_experience));
        
        /*
         * Show mastery icon if the user's level before the harvest is at least the minimum level
         * for item mastery and the item has mastery.
         */
        if(preGatherUserLevel >= GameContext.instance().appConstants.minimumLevelForItemMastery &&
        		item.hasItemMastery() == true) 
        {
            animationData.add(new Long(masteryPoints));
            animationData.add(new Long(R.drawable.idle_mastery)); 
        }
        
        return animationData;
    }       
}
