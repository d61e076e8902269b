/*
 * Handles taps on the farm board in two steps: a first tap records a suggested mode and cell in
 * the shared ConfirmModel, often with a phantom cell attached to the Cursor, and a confirming tap
 * acts on that suggestion. tappedCell asks ActionTransitions what action the current mode gives at
 * the point. Placement and clearing on empty land produce phantom cursor cells, Sell and None
 * produce suggestions, and anything else is queued at once. confirmTappedCell queues the action
 * for the suggested mode through SelectionHelper, returning false when it consumed the suggestion
 * and true when it left it. suggestedModeAtPoint ranks the candidate modes using
 * isActionValidOnCell and BoardManager.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmSelectionHandler implements SelectionHandlerDelegate {
    private static FarmSelectionHandler instance = null;

    /**
     * Created on the first call and reused after that.
     */
    public static FarmSelectionHandler instance() {
        if (instance == null) {
            instance = new FarmSelectionHandler();
        }
        return instance;
    }

    @Override
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gameActivity = CallCenter.getGameActivity();
        ConfirmModel confirmModel = ConfirmModel.instance();
        // The suggested mode recorded by tappedCell decides the branch below.
        int suggestedMode = confirmModel.getSuggestedMode();
        if (confirmModel.getAttachedCell() != null) {
            confirmModel.getAttachedCell().getPoint();
        }
        // Clear and PutInWorld queue with the current item, switch to that mode, and clear both the
        // suggestion and the cursor cell.
        if (suggestedMode == GameMode.GameModeClear || suggestedMode == GameMode.GameModePutInWorld) {
            // The action comes from the suggested mode through ActionTransitions and carries the
            // game activity's current item id.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, gameActivity.getCurrentItemId());
            if (gameActivity.mode != suggestedMode) {
                gameActivity.setMode(suggestedMode);
            }
            confirmModel.removeSuggestion();
            // Dropping the cursor's attached cell removes the phantom cell placed by tappedCell.
            Cursor.instance().setAttachedCell(null);
            return false;
        } else if (suggestedMode == GameMode.GameModeStorage) {
            // Storage queues the same way but leaves the game mode unchanged.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, gameActivity.getCurrentItemId());
            confirmModel.removeSuggestion();
            Cursor.instance().setAttachedCell(null);
            return false;
        } else if (suggestedMode == GameMode.GameModeShowMarket) {
            // The tapped cell and point are stored on SelectionHelper before showMarketFromPlowed
            // opens the market; the cursor cell is left as it is.
            SelectionHelper.instance().cachedCellForMarket = cell;
            SelectionHelper.instance().setCachedPointForMarket(point);
            gameActivity.showMarketFromPlowed();
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == GameMode.GameModeSell) {
            SelectionHelper helper = SelectionHelper.instance();
            int actionForMode = ActionTransitions.getActionForMode(suggestedMode);
            // With no cell, the sell is queued with item id -1.
            int itemId = -1;
            if (cell != null) {
                itemId = cell.itemId;
            }
            helper.addToQueueAction(actionForMode, point, itemId);
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == GameMode.GameModeHarvest) {
            // Harvest queues with the item already queued at this point, not the current item.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, ActionQueue.instance().getQueuedItemId(point));
            // Harvest switches the game mode only when it differs.
            if (gameActivity.mode != suggestedMode) {
                gameActivity.setMode(suggestedMode);
            }
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == GameMode.GameModePrepare) {
            // Prepare needs a non-null cell. It queues but leaves the suggestion in place and
            // returns true.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, cell.itemId);
            return true;
        } else if (suggestedMode == GameMode.GameModeNone) {
            // With no suggestion, nothing is queued and ConfirmModel is left unchanged.
            return true;
        } else {
            // Any other suggested mode, such as ShowActions or Market, only switches the game mode
            // and keeps the suggestion.
            gameActivity.setMode(suggestedMode);
            return true;
        }
    }

    @Override
    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        int suggestedMode;
        GameActivity gameActivity = CallCenter.getGameActivity();
        // The action for the tapped point under the current mode decides which branch below runs.
        int queuedAction = ActionTransitions.actionAtPoint(point, gameActivity.mode);
        // PutInWorld and Storage, and Clear on an empty point or on the cursor's own cell, place a
        // phantom cell, unless the grid point is already queued.
        if ((queuedAction == GameMode.GameActionClear && (cell == null || Cursor.instance().getAttachedCell() == cell)) || queuedAction == GameMode.GameActionPutInWorld || queuedAction == GameMode.GameActionStorage) {
            // A grid point that already has a queued action gets no new phantom cell or
            // suggestion.
            if (!ActionQueue.instance().isQueued(gridPoint)) {
                int itemId = gameActivity.getCurrentItemId();
                // A valid action gets a phantom cursor cell and a matching suggestion for the
                // confirm tap; an invalid one on empty land still shows the phantom cursor but
                // suggests nothing, and on an occupied cell nothing changes.
                if (ActionTransitions.isValidAction(new ActionWrapper(queuedAction, gridPoint, itemId))) {
                    Cell phantomCell = new Cell(gridPoint, itemId);
                    phantomCell.phantom = true;
                    Cursor.instance().setAttachedCell(phantomCell);
                    // The suggestion stores the mode that ActionTransitions maps back from the
                    // action, so a confirm tap queues the same kind of action.
                    ConfirmModel.instance().setSuggestedMode(ActionTransitions.getModeForAction(queuedAction));
                    ConfirmModel.instance().setAttachedCell(phantomCell);
                } else if (cell == null) {
                    Cell phantomCell = new Cell(gridPoint, itemId);
                    phantomCell.phantom = true;
                    Cursor.instance().setAttachedCell(phantomCell);
                }
            }
        } else if (queuedAction == GameMode.GameActionSell || queuedAction == GameMode.GameActionNone) {
            if (cell != null) {
                // Tapping the cursor's own cell where the cursor is invalid suggests nothing.
                // Tapping a phantom cursor cell suggests Clear when the current item is the cleared
                // one, and PutInWorld otherwise.
                if (cell == Cursor.instance().getAttachedCell() && !Cursor.instance().cursorValidAtCurrentPoint()) {
                    suggestedMode = GameMode.GameModeNone;
                } else if (cell == Cursor.instance().getAttachedCell() && Cursor.instance().getAttachedCell().phantom) {
                    suggestedMode = gameActivity.getCurrentItemId() == Item.ITEM_ID_CLEARED ? GameMode.GameModeClear : GameMode.GameModePutInWorld;
                } else {
                    suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gameActivity.mode);
                }
            } else {
                // Empty land is looked up at the grid point, while the occupied-cell cases above
                // use the tapped point.
                suggestedMode = ActionTransitions.suggestedModeAtPoint(gridPoint, gameActivity.mode);
            }
            if (suggestedMode != GameMode.GameModeNone) {
                // An occupied cell becomes the suggestion's cell and the controller's selected
                // cell, and the cursor is left untouched.
                if (cell != null) {
                    ConfirmModel.instance().setAttachedCell(cell);
                    ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    GameController.instance().setSelectedCell(cell);
                    return;
                }
                // On empty land, a new phantom cell using SelectionHelper's suggested cursor id
                // becomes both the cursor cell and the suggestion's cell.
                Cell cursorCell = new Cell(gridPoint, SelectionHelper.instance().getSuggestedCursorId());
                cursorCell.phantom = true;
                Cursor.instance().setAttachedCell(cursorCell);
                ConfirmModel.instance().setSuggestedMode(suggestedMode);
                ConfirmModel.instance().setAttachedCell(cursorCell);
            } else if (cell == null && gameActivity.mode != GameMode.GameModeSell && gameActivity.mode != GameMode.GameModeMove) {
                Cell cursorCell = new Cell(gridPoint, SelectionHelper.instance().getSuggestedCursorId());
                cursorCell.phantom = true;
                Cursor.instance().setAttachedCell(cursorCell);
                return;
            } else {
                return;
            }
        } else {
            // Any other action, including Clear on an occupied cell that is not the cursor's, is
            // queued at once with the item already queued at the point, and the cursor cell is
            // cleared.
            SelectionHelper.instance().addToQueueAction(queuedAction, point, ActionQueue.instance().getQueuedItemId(point));
            Cursor.instance().setAttachedCell(null);
        }
    }

    @Override
    public boolean isActionValidOnCell(int action, Cell cell) {
        switch (action) {
            case GameMode.GameActionNone:
                return false;
            // Clear, ShowMarket, Market and ShowActions call methods on cell, so cell must be
            // non-null for them.
            case GameMode.GameActionClear:
                return cell.canClean();
            case GameMode.GameActionShowMarket:
            case GameMode.GameActionMarket:
                return cell.canShowMarket();
            // PutInWorld and Storage are valid only where there is no cell.
            case GameMode.GameActionPutInWorld:
                // Only emptiness is checked here; whether the item fits is checked separately, as
                // by canOccupyCell in suggestedModeAtPoint.
                return cell == null;
            case GameMode.GameActionStorage:
                return cell == null;
            case GameMode.GameActionHarvest:
                // Factory items are checked as contract harvests, and all other items as ordinary
                // harvests.
                if (cell == null) {
                    return false;
                }
                if (cell.getItem().isFactory()) {
                    return BoardManager.instance().canHarvestContractCell(cell);
                }
                return BoardManager.instance().canHarvestCell(cell);
            case GameMode.GameActionFertilize:
                // The cell is passed to BoardManager as given, null included.
                return BoardManager.instance().canFertilizeCell(cell);
            case GameMode.GameActionShowActions:
                return cell.canShowActions();
            case GameMode.GameActionSell:
                // Selling needs only an occupied cell.
                return cell != null;
            default:
                return false;
        }
    }

    @Override
    public int suggestedModeAtPoint(Vertex point, int mode) {
        // A null cell means the point is empty land on the current board.
        Cell cell = Board.currentBoard().getCell(point);
        // In Sell and Move modes, the mode is kept only on an occupied point.
        if (mode == GameMode.GameModeSell || mode == GameMode.GameModeMove) {
            return cell != null ? mode : GameMode.GameModeNone;
        } else if (cell != null) {
            // Storage mode never suggests anything on an occupied cell, since storing needs empty
            // land.
            if (mode == GameMode.GameModeStorage) {
                return GameMode.GameModeNone;
            }
            // On an occupied cell, checks run in priority order: ShowActions, Clear, Harvest,
            // then the market.
            if (isActionValidOnCell(GameMode.GameActionShowActions, cell)) {
                return GameMode.GameModeShowActions;
            }
            // A cell that can show actions and can also be harvested suggests ShowActions, because
            // that check runs first.
            if (isActionValidOnCell(GameMode.GameActionClear, cell)) {
                return GameMode.GameModeClear;
            }
            if (isActionValidOnCell(GameMode.GameActionHarvest, cell)) {
                return GameMode.GameModeHarvest;
            }
            if (cell.canShowMarket()) {
                // The market suggestion alternates: ShowMarket gives Market, and any other mode
                // gives ShowMarket.
                return mode == GameMode.GameModeShowMarket ? GameMode.GameModeMarket : GameMode.GameModeShowMarket;
            } else if (isActionValidOnCell(GameMode.GameActionPrepare, cell)) {
                return GameMode.GameModePrepare;
            } else {
                return GameMode.GameModeNone;
            }
        } else if (mode == GameMode.GameModePutInWorld || mode == GameMode.GameModeStorage) {
            // On an empty point in PutInWorld or Storage mode, the mode is kept only if the
            // current item can occupy the point.
            return BoardManager.instance().canOccupyCell(point, CallCenter.getGameActivity().getCurrentItemId(), null) ? mode : GameMode.GameModeNone;
        } else {
            // Any other empty point suggests Clear only if the cleared item fits there and the
            // tutorial allows a patch.
            if (!BoardManager.instance().canOccupyCell(point, Item.ITEM_ID_CLEARED, null) || !TutorialParser.getInstance().patchAllowed(new Cell(point, 0))) {
                return GameMode.GameModeNone;
            }
            return GameMode.GameModeClear;
        }
    }
}
