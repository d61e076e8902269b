/*
 * Carries out the player's actions on the farm board and picks the input handler for the board
 * being viewed. performAction checks the wrapper through ActionTransitions and applies the change
 * through BoardManager. It then shows floating reward labels built from how much cash, favor and
 * experience changed across the call. The single shared instance is reached through instance(),
 * and getSelectionHandler returns the foreign-board handler while GameContext marks the current
 * board as foreign, otherwise the local one. TutorialParser is told about steps that place or plow
 * cells, and its UI is refreshed after valid actions.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;

import java.util.LinkedList;
import java.util.List;

public class FarmSelectionManager implements SelectionManagerDelegate {

	private static FarmSelectionManager instance=null;
	
	/**
	 * Lazily creates the single shared instance on the first call and returns that same object on
	 * every later call.
	 */
	public static FarmSelectionManager instance() {
		if (instance==null) instance = new FarmSelectionManager();

		return instance;
	}	

	@Override
	public void playActionSound(ActionWrapper wrapper) {
		// Nothing happens when the wrapper's item id loads no item.
		Item item = Item.loadById(wrapper.itemId);
		if (item!=null) {
			switch (wrapper.action) {
			case GameMode.GameActionMarket: 
			case GameMode.GameActionPutInWorld: {				
				int category = item.category;

				if (category==Item.ITEM_CATEGORY_ANIMAL) {
				}
				break;
			}
			case GameMode.GameActionHarvest: {
				if (item.category==Item.ITEM_CATEGORY_ANIMAL) {
					Item harvestedItem = Item.loadById(wrapper.itemId);
					if (harvestedItem.group==2001 || harvestedItem.group==2002 || harvestedItem.group==2003 || harvestedItem.group==2008 || harvestedItem.group==2005 || (harvestedItem.group>=2010 && harvestedItem.group<=2015)) {
					}
					else {
					}
				} else {
					int category = item.category;
					if (category==Item.ITEM_CATEGORY_CROP) {
					}
				}
				break;					 
			}
			}
		}
	}

    @Override
    public SelectionHandlerDelegate getSelectionHandler() {
    	if (GameContext.instance().isCurrentBoardForeign)
    		return FarmForeignSelectionHandler.instance();
    	else
    	    return FarmSelectionHandler.instance();
    }

	@Override
	public void performAction(ActionWrapper wrapper) {
		Vertex touchPoint = wrapper.getTargetPoint();
		Cell cell = ActionTransitions.getTargetCellForWrapper(wrapper);
		Cell createdCell = null;
		boolean harvested = false;
		UserInfo ui = GameContext.instance().userInfo;
		// These snapshots are taken before any board change, and each branch subtracts them from
		// the values afterwards to get the amounts in its label; for example, cash of 500 before
		// and 450 after gives -50.
		long cashBeforeAction = ui.cash;
		int expBeforeAction = ui.experience;
		long favorBeforeAction = ui.favorAmount;
		
		// An invalid action skips every board change and tutorial update, but still reaches the
		// view refresh at the end.
		if (ActionTransitions.isValidAction(wrapper)) {
			Item item = Item.loadById(wrapper.itemId);
			UserInfo user = GameContext.instance().userInfo;

			switch (wrapper.action) {
			case GameMode.GameActionMarket:
			case GameMode.GameActionPutInWorld: {
				if (cell != null) {
					if (BoardManager.instance().updateCell(cell, wrapper.itemId)) {
						createdCell = cell;
					}
				} else {
					// With no cell at the target, a new one is added at the touch point, and the
					// target is looked up again so createdCell refers to the cell now on the
					// board.
					if (BoardManager.instance().addCell(touchPoint, wrapper.itemId) != null) {
						createdCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					}
				}
				
				// pairs of amount and icon resource id
				List<Long> animationData = new LinkedList<Long>();
				GameContext context = GameContext.instance();

				// Entries alternate amount then drawable id, so the list holds three pairs here
				// and a fourth pair when mastery applies.
				animationData.add(new Long(ui.cash - cashBeforeAction));
				animationData.add(new Long(R.drawable.coins_small));
				
				animationData.add(new Long(ui.favorAmount - favorBeforeAction));
				animationData.add(new Long(R.drawable.gem_small));
				
				animationData.add(new Long(ui.experience - expBeforeAction));
				animationData.add(new Long(R.drawable.exp_small));
	             
				// Mastery points are added only for Market, not PutInWorld, and only when the level
				// minimum is met and the item has mastery.
				if (wrapper.action == GameMode.GameActionMarket && (user.getLevel() >= context.appConstants.minimumLevelForItemMastery) && item.hasItemMastery()) {
					animationData.add(new Long(GameContext.instance().appConstants.masteryPointsForPlantingItem));
					animationData.add(new Long(R.drawable.mastery_small));
				}
				
				CallCenter.getGameActivity().showAnimatedLabel(animationData, touchPoint);
				
				// The tutorial hears of the market step only when a cell was actually placed or
				// updated.
				if (createdCell != null && TutorialParser.getInstance().isUserInTutorial()) {
					TutorialParser.getInstance().performedOpenMarketOnCell(createdCell);
				}
				break;

			}  
			case GameMode.GameActionHarvest: {
				int itemId;
				if (cell.getItem().isFactory())
					itemId = cell.secondaryItemId;
				else {
					itemId = cell.itemId;
					harvested = BoardManager.instance().harvestCell(cell);
				}
				// After a harvest the selection is cleared, and createdCell comes from a fresh
				// lookup of the target so that the end of the method refreshes the cell now at
				// that spot.
				if (harvested) {
					GameController.instance().setSelectedCell(null);
					List<Long> animationData = BoardManager.setupHarvestAnimationData(itemId, user.cash - cashBeforeAction, user.experience - expBeforeAction, user.getLevel(), GameContext.instance().appConstants.masteryPointsForHarvestingItem);
					CallCenter.getGameActivity().showAnimatedLabel(animationData, touchPoint);
					
					createdCell = ActionTransitions.getTargetCellForWrapper(wrapper);
				}
				break;
			}
			case GameMode.GameActionPrepare:
				// do nothing
				break;
			case GameMode.GameActionStorage:
				if (BoardManager.instance().unstore(touchPoint, wrapper.itemId) != null) {
					createdCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					
					// Stored counts are keyed by the unrotated item id as a string, so a rotated
					// variant is counted under its base item.
					int unrotatedItemId = Item.loadById(wrapper.itemId).getUnrotatedItemId();
					UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(unrotatedItemId));
					
					// When no stored entry is found or its count is zero, the mode switches to
					// move and the player is told the inventory is empty.
					if (userItem == null || userItem.count == 0) {
						CallCenter.getGameActivity().setMode(GameMode.GameModeMove);
						CallCenter.getGameActivity().showInfoMessage("You have no more in your inventory.", 0, 2);
					}
				}
				break;	
			case GameMode.GameActionSell:
				if (cell != null) {
					CallCenter.getGameActivity().sellCell(cell);
				}
				// Selling is handed to the activity and returns at once, so neither the tutorial
				// UI update nor the view refresh below runs for this action.
				return;
			case GameMode.GameActionClear:
				boolean cleaned = false;
				if (cell != null) {
					// An existing cell is changed to its cleaned item id; with no cell, a new one
					// is added at the touch point instead.
					cleaned = BoardManager.instance().updateCell(cell, cell.cleanedItemId());
				} else {
					if (BoardManager.instance().addCell(touchPoint, 2) != null) {
						cleaned = true;
					} else {
						cleaned = false;
					}
				}
				
				if (cleaned) {
					GameController.instance().setSelectedCell(null);
					
					createdCell = ActionTransitions.getTargetCellForWrapper(wrapper);

					// Only the cash and experience changes are shown, and the other two amounts
					// are passed as zero.
					CallCenter.getGameActivity().showAnimatedLabel(user.cash - cashBeforeAction,0L, user.experience - expBeforeAction,0L, touchPoint);

					if (TutorialParser.getInstance().isUserInTutorial()) {
						TutorialParser.getInstance().plowedCell(createdCell);
					}
				}
				break;
				
			case GameMode.GameActionFertilize:
				if (cell != null) {
					if (BoardManager.instance().fertilizeCell(cell)) {
						// The favor charged (the cell's fertilize cost) is shown as a negative amount.
						CallCenter.getGameActivity().showAnimatedLabel(0L, ui.favorAmount - favorBeforeAction, 0L, 0L, touchPoint);
					}
				}
				break;
			case GameMode.GameActionWater:
				if (cell != null) {
					if (BoardManager.instance().waterCell(cell)) {
						GameActivity activity = CallCenter.getGameActivity();
						AppConstants constants = GameContext.instance().appConstants;
						
						// Watering shows the fixed bonus values from AppConstants rather than
						// deltas from the snapshots, then refreshes the watering label and the
						// karma bar.
						activity.showAnimatedLabel(constants.waterActionCashBonus, 0L, constants.waterActionExpBonus, constants.waterActionKarmaBonus, -1L, touchPoint);
						activity.updateWateringLabel();
						activity.updateKarmaBar();
					}
				}
				break;
			default:
				createdCell = null;
				break;
			}
			
			// This runs after every valid action except selling, which has already returned.
			if (TutorialParser.getInstance().isUserInTutorial()) {
				TutorialParser.getInstance().updateTutorialUI();
			}
		}

		if (createdCell != null) {
			createdCell.refreshView();
		}

		// The original target is refreshed as well when it is a different object from the created
		// cell, and skipped when both are the same so that it is not refreshed twice.
		if (cell != null && cell != createdCell) {
			cell.refreshView();
		}
	}
	
	
}
