package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

import java.lang.reflect.Method;

/**
 * Singleton that routes taps to the handler from managerDelegate and queues board actions.
 * managerDelegate must be set before tappedCell or marketReplayTouch runs.
 */
public class SelectionHelper {
	
	private static SelectionHelper instance = null;
	
	public SelectionManagerDelegate managerDelegate = null;
	public Cell cachedCellForMarket = null;
	protected Vertex cachedPointForMarket = null;
	
	public static SelectionHelper instance(){
		if(instance == null){
			instance = new SelectionHelper();
		}
		return instance;
	}
	
	public void tappedCell(Cell cell, CGPoint screenPoint){
		SelectionHandlerDelegate selectionHandler = this.managerDelegate.getSelectionHandler();
		if(selectionHandler != null){
			boolean confirmClick = false;
			GameActivity gameActivity = CallCenter.getGameActivity();
			Vertex worldPoint = null;
			if(cell != null){
				worldPoint = cell.getPoint();
			}else{
				worldPoint = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint);
				worldPoint.snapToGrid();
			}
			
			
			// When the tutorial blocks a point, the tap does nothing at all, and the suggestion
			// stays.
			if(TutorialParser.getInstance().clickAllowedForPoint(worldPoint) == true) {
				
			
				boolean tappedPointIsOffGrid = false; // True if the user has tapped a point that maps to ground next to a wall outside the grid
				Vertex offGridWorldPoint = null; // A grid vertex outside the grid that corresponds with where the user tapped in view
				
				// Cell of null implies it is ground, check and see if this point is off the game grid
				if (cell == null) {
					// Integer division: with width 1200, off-grid means x below 0 or x of 10 or
					// more.
					if(worldPoint.x < 0 || worldPoint.z < 0 || 
							worldPoint.x >= Board.currentBoard().width / Vertex.kServerPointToGamePointRatio || worldPoint.z >= Board.currentBoard().height / Vertex.kServerPointToGamePointRatio) {
						
						// User should only be allowed to interact with the off grid areas in market tab mode
						ConfirmModel.instance().removeSuggestion();
						if (gameActivity.isMarketTabMode() == false) {
							return;
						}
						
						CGPoint originalFocusPoint = new CGPoint(screenPoint); 
						CGPoint returnedFocusPoint = GameInputHandler.pointForGroundNextToWallAt(originalFocusPoint);

						// If the points are the same, did not adjust for ground next to wall corner tap, user should not be allowed to tap there
						if (returnedFocusPoint.x == originalFocusPoint.x && returnedFocusPoint.y == originalFocusPoint.y) {
							return;
						}
						
						
						tappedPointIsOffGrid = true;
						
						// Update worldPoint
						offGridWorldPoint = DriveEngine.currentScene.worldPointFromScreenPoint(returnedFocusPoint);
						// Truncation is toward zero, so an x of -1.7 becomes -1.
						offGridWorldPoint.x = (int)offGridWorldPoint.x;
						offGridWorldPoint.z = (int)offGridWorldPoint.z;
					}
				}
				
				
				// worldPoint and gridPoint are the same except for off-grid taps next to a wall, where gridPoint holds the adjusted point
				Vertex gridPoint = worldPoint; 
				// Otherwise gridPoint is the same object as worldPoint, so snapping it in place
				// also changes worldPoint.
				if (tappedPointIsOffGrid == true) {
					gridPoint = offGridWorldPoint;
				}
				else if (cell == null) {
					Item pointItem = Item.loadById(gameActivity.getCurrentItemId());				
					if( pointItem != null ) {
						int xScale = pointItem.getXWorldPointDenominator();
						int zScale = pointItem.getZWorldPointDenominator();
						gridPoint.snapToGrid(xScale, zScale);
					}
				}
				
				// A tap on the suggestion's own cell is a confirmation. If the handler rejects it,
				// the tap is dropped and the suggestion is kept.
				if( cell != null && cell == ConfirmModel.instance().getAttachedCell() ) {
					if( selectionHandler.confirmTappedCell(cell, worldPoint, gridPoint) == false ) {
						return;
					}
					confirmClick = true;
				}
				// Every tap that reaches here clears the suggestion before the handler sees it.
				ConfirmModel.instance().removeSuggestion();
				
				
				// Report the tap back to the tutorial engine
				if(TutorialParser.getInstance().isUserInTutorial()) {
					TutorialParser.getInstance().tapThatDidNotConfirm();
					if (cell != null && ConfirmModel.instance().suggestedMode != GameMode.GameModePrepare) {
						TutorialParser.getInstance().tappedOnItemId(cell.itemId);
					}
				}
				selectionHandler.tappedCell(cell, worldPoint, gridPoint, confirmClick);
				
				if(CallCenter.getGameActivity().marketTabVisible() && TutorialParser.getInstance().canMinimizeMarket()) {
					CallCenter.getGameActivity().minimizeMarketTabs();
				}
				
				
			}
		}
	}
	
	
	public void cancelMarketReplay(){
		this.cachedCellForMarket = null;
	}
	
	public void marketReplayTouch(){
		if(this.cachedCellForMarket != null){
			Cell cell = this.cachedCellForMarket;
			// Cleared before the handler runs, so a cached tap replays at most once.
			this.cachedCellForMarket = null;
			this.managerDelegate.getSelectionHandler().tappedCell(cell, this.getCachedPointForMarket(), this.getCachedPointForMarket(), false);
		}
	}
		
	
	public int getSuggestedCursorId(){
		GameActivity gameActivity = CallCenter.getGameActivity();
		// PutInWorld and Storage modes use the current item as the cursor. Every other mode uses cursor 2.
		if( gameActivity.mode == GameMode.GameModePutInWorld || gameActivity.mode == GameMode.GameModeStorage ) {
			return gameActivity.getCurrentItemId(); 
		} else {
			return 2;
		}
	}
	
	public void addToQueueAction(int actionType,Vertex point,int itemId){
		
		ActionQueue actionQueue = ActionQueue.instance();
		ActionWrapper aw = new ActionWrapper(actionType, point, itemId);
		
		Cell clipboardCell = ConfirmModel.instance().getAttachedCell();
		// Use reflection to read the orientation of the item from the clipboard cell's view
		
		try {
			// Looked up by name, so any failure, a null clipboard cell included, keeps the default
			// rotation.
			Class<?> driveStarClass = Class.forName("com.belratix.dolphin.view.GroundAndWallDriveStar");
			if(driveStarClass.isInstance(clipboardCell.associatedView())) {
				Method getItemOrientation = driveStarClass.getMethod("getItemOrientation", new Class[] {});
				Integer orientation = (Integer) getItemOrientation.invoke(clipboardCell.associatedView(), new Object[] {});	
				
				aw.itemRotation = orientation;
			}
		} catch(Exception ex) {
			// Keep the default rotation
		}
		
		Board board = Board.currentBoard();
		int potentialItemId = actionQueue.getPotentialItemId(aw);
		Item potentialItem = Item.loadById(itemId);
		// The action needs a free spot, or a ground tile on the board, or a wall item on a valid wall point
		if( potentialItemId == -1
				|| BoardManager.instance().canOccupyCell(aw.getTargetPoint(), potentialItemId, null)
				|| (AppBase.HAS_WALLS_AND_GROUND() && potentialItem != null
						&& ((potentialItem.isGroundTile() && board.isOnBoard(aw.getTargetPoint(), potentialItem))
								|| ((potentialItem.isWallTile() || potentialItem.isWallDecoration()) && board.isValidWallPoint(aw.getTargetPoint()))))) {
			
			UserInfo userInfo = GameContext.instance().userInfo;
			// Items in storage waive both cost checks. Cash is checked before favor, so at most
			// one dialog appears, and nothing is queued after it.
			int storedCount = BoardManager.instance().numberOfItemsInStorage(itemId);
			if(potentialItem != null) {
			if ((userInfo.cash < potentialItem.getCostForAction(actionType)) && (storedCount == 0)) {
				DialogManager.instance().showDialog(CallCenter.getGameActivity(),"dialogInsufficientCash");
				return;
			}
			else if (userInfo.favorAmount < potentialItem.getFavorCostForAction(actionType) && (storedCount == 0)) {
				DialogManager.instance().showDialog(CallCenter.getGameActivity(),"dialogInsufficientFP");
				return;
			}
			}
			
			actionQueue.enqueueWrapper(aw);
		}
		
	}
	
	public void setCachedPointForMarket(Vertex cachedPointForMarket){
		this.cachedPointForMarket = Vertex.make(cachedPointForMarket);
	}
	
	public Vertex getCachedPointForMarket(){
		return Vertex.make(this.cachedPointForMarket); 
	}
	
	public SelectionHelper(){
		this.managerDelegate = null;
		this.cachedCellForMarket = null;
	}
}
