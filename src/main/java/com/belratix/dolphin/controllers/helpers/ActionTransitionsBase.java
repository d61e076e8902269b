package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * This class houses the logic for determining and verifying Actions over Points
 */
public class ActionTransitionsBase {

	/**
	 * Mode and action codes share numbers only up to 4; from Prepare on they differ (mode 5 is
	 * action 6), so always translate here. ShowActions, Move and unknown modes give
	 * GameActionNone.
	 */
	public static int getActionForMode(int mode) {
		int action = GameMode.GameActionNone;
		switch (mode) {
			case GameMode.GameModePutInWorld:
				action = GameMode.GameActionPutInWorld;
				break;
			case GameMode.GameModeClear:
				action = GameMode.GameActionClear;
				break;
			case GameMode.GameModeHarvest:
				action = GameMode.GameActionHarvest;
				break;
			case GameMode.GameModePrepare:
				action = GameMode.GameActionPrepare;
				break;
			case GameMode.GameModeStorage:
				action = GameMode.GameActionStorage;
				break;
			case GameMode.GameModeSell:
				action = GameMode.GameActionSell;
				break;
			case GameMode.GameModeFertilize:
				action = GameMode.GameActionFertilize;
				break;
			case GameMode.GameModeWater:
				action = GameMode.GameActionWater;
				break;
			case GameMode.GameModeShowMarket:
				action = GameMode.GameActionShowMarket;
				break;
			case GameMode.GameModeMarket:
				action = GameMode.GameActionMarket;
				break;
		}
		return action;
	}

	/**
	 * Prepare, Sell, StartContract and ShowActions have no case and give GameModeNone. So Prepare
	 * and Sell do not convert back to their mode.
	 */
	public static int getModeForAction(int action) {
		int mode = GameMode.GameModeNone;
		switch (action) {
			case GameMode.GameActionPutInWorld:
				mode = GameMode.GameModePutInWorld;
				break;
			case GameMode.GameActionClear:
				mode = GameMode.GameModeClear;
				break;
			case GameMode.GameActionHarvest:
				mode = GameMode.GameModeHarvest;
				break;
			case GameMode.GameActionStorage:
				mode = GameMode.GameModeStorage;
				break;
			case GameMode.GameActionFertilize:
				mode = GameMode.GameModeFertilize;
				break;
			case GameMode.GameActionWater:
				mode = GameMode.GameModeWater;
				break;
			case GameMode.GameActionShowMarket:
				mode = GameMode.GameModeShowMarket;
				break;
			case GameMode.GameActionMarket:
				mode = GameMode.GameModeMarket;
				break;
		}
		return mode;
	}

	/**
	 * @param action Action code to test
	 * @param targetCell Cell to test with
	 * @return true if the selected action makes sense with the targetCell
	 */
	public static boolean isActionValidOnCell(int action, Cell targetCell) {
		// The check is delegated to the manager delegate's selection handler.
		return SelectionHelper.instance().managerDelegate.getSelectionHandler().isActionValidOnCell(action, targetCell);
	}

	/**
	 * Analyzes the mode (selected action) and the target point to suggest a mode, 
	 * based on whether each action is valid there.
	 * This method lets users try a gesture in manager mode. If the suggested 
	 * action isn't valid at the selected point, it will suggest an action 
	 * that is valid.
	 *
	 * @param point target point for calculation
	 * @param mode Users's current selected mode
	 * @return suggested mode for Action
	 */
	public static int suggestedModeAtPoint(Vertex point, int mode) {
		return SelectionHelper.instance().managerDelegate.getSelectionHandler().suggestedModeAtPoint(point, mode);
	}

	/**
	 * Determines what action to perform at a point given the action mode.
	 *
	 * @param p Target point to perform the action
	 * @return Action to perform.  Will return GameActionNone if no action should be performed.
	 */
	public static int actionAtPoint(Vertex p, int mode){
		// Validity is judged against the currently selected item, not an item chosen by the
		// caller.
		int action = getActionForMode(mode);
		ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, p, CallCenter.getGameActivity().getCurrentItemId());
		if(!ActionTransitions.isValidAction(wrapper)) {
			action = GameMode.GameActionNone;
		}
		return action;
	}

	/**
	 * Returns the cell targeted by the wrapper's point and itemId, or null if there is none.
	 */
	public static Cell getTargetCellForWrapper (ActionWrapper wrapper) {
		Board board = Board.currentBoard();
		return board.targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);
	}

	public static boolean isValidAction(ActionWrapper wrapper) {
		boolean result = false;
		Cell target = getTargetCellForWrapper(wrapper);
		// Placing and clearing are judged on the existing cell, or by canAddCell on an empty
		// point.
		if (wrapper.action == GameMode.GameActionPutInWorld || wrapper.action == GameMode.GameActionClear) {
			if (target != null) {
				result = isActionValidOnCell(wrapper.action, target);
			} else {
				result = BoardManager.instance().canAddCell(wrapper.targetPoint, wrapper.itemId);
			}
		} else if (wrapper.action == GameMode.GameActionStorage) {
			// Unstoring is valid only on an empty point where canUnstore allows it.
			if (target == null) {
				result = BoardManager.instance().canUnstore(wrapper.targetPoint, wrapper.itemId);
			}
		} else {
			// All other actions need an existing target cell.
			if (target != null) {
				result = isActionValidOnCell(wrapper.action, target);
			}
		}
		return result;
	}

	public static void playActionSound(ActionWrapper wrapper) {
		SelectionHelper.instance().managerDelegate.playActionSound(wrapper);
	}

	/*
	 * Hands the wrapper to the manager delegate to perform.
	 */
	public static void performAction(ActionWrapper wrapper) {
		SelectionHelper.instance().managerDelegate.performAction(wrapper);
	}
}
