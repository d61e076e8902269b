package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * Taps run in two steps. tappedCell records a suggestion in ConfirmModel, often with a phantom
 * cursor cell, and confirmTappedCell then acts on it.
 */
public class FarmSelectionHandler implements SelectionHandlerDelegate {
    private static FarmSelectionHandler instance = null;

    public static FarmSelectionHandler instance() {
        if (instance == null) {
            instance = new FarmSelectionHandler();
        }
        return instance;
    }

    @Override
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gvc = CallCenter.getGameActivity();
        ConfirmModel cm = ConfirmModel.instance();
        int suggestedMode = cm.getSuggestedMode();
        if (cm.getAttachedCell() != null) {
            cm.getAttachedCell().getPoint();
        }
        // Modes 6 and 7 queue with the current item, switch to that mode, and clear both the
        // suggestion and the cursor cell.
        if (suggestedMode == 7 || suggestedMode == 6) {
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, gvc.getCurrentItemId());
            if (gvc.mode != suggestedMode) {
                gvc.setMode(suggestedMode);
            }
            cm.removeSuggestion();
            Cursor.instance().setAttachedCell(null);
            return false;
        } else if (suggestedMode == 9) {
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, gvc.getCurrentItemId());
            cm.removeSuggestion();
            Cursor.instance().setAttachedCell(null);
            return false;
        } else if (suggestedMode == 1) {
            // The cell and point are stored before showMarketFromPlowed, so they are already set
            // when the market opens.
            SelectionHelper.instance().cachedCellForMarket = cell;
            SelectionHelper.instance().setCachedPointForMarket(point);
            gvc.showMarketFromPlowed();
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == 8) {
            SelectionHelper helper = SelectionHelper.instance();
            int actionForMode = ActionTransitions.getActionForMode(suggestedMode);
            // An empty point queues with item id -1.
            int itemId = -1;
            if (cell != null) {
                itemId = cell.itemId;
            }
            helper.addToQueueAction(actionForMode, point, itemId);
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == 3) {
            // Mode 3 queues with the item already queued at this point, not the current item.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, ActionQueue.instance().getQueuedItemId(point));
            if (gvc.mode != suggestedMode) {
                gvc.setMode(suggestedMode);
            }
            ConfirmModel.instance().removeSuggestion();
            return false;
        } else if (suggestedMode == 5) {
            // Mode 5 needs a non-null cell. It queues but leaves the suggestion in place and
            // returns true.
            SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, cell.itemId);
            return true;
        } else if (suggestedMode == 0) {
            return true;
        } else {
            // Any unlisted mode only switches the mode and returns true.
            gvc.setMode(suggestedMode);
            return true;
        }
    }

    @Override
    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        int suggestedMode;
        GameActivity gvc = CallCenter.getGameActivity();
        int queuedAction = ActionTransitions.actionAtPoint(point, gvc.mode);
        // Actions 7 and 10, and action 8 on an empty point or on the cursor's own cell, place a
        // phantom cell, unless the grid point is already queued.
        if ((queuedAction == 8 && (cell == null || Cursor.instance().getAttachedCell() == cell)) || queuedAction == 7 || queuedAction == 10) {
            if (!ActionQueue.instance().isQueued(gridPoint)) {
                int item = gvc.getCurrentItemId();
                // A valid action gets both a phantom cursor and a matching suggestion. An invalid
                // one on an empty point gets only the cursor, so a later confirm does nothing.
                if (ActionTransitions.isValidAction(new ActionWrapper(queuedAction, gridPoint, item))) {
                    Cell phantomCell = new Cell(gridPoint, item);
                    phantomCell.phantom = true;
                    Cursor.instance().setAttachedCell(phantomCell);
                    ConfirmModel.instance().setSuggestedMode(ActionTransitions.getModeForAction(queuedAction));
                    ConfirmModel.instance().setAttachedCell(phantomCell);
                } else if (cell == null) {
                    Cell phantomCell = new Cell(gridPoint, item);
                    phantomCell.phantom = true;
                    Cursor.instance().setAttachedCell(phantomCell);
                }
            }
        } else if (queuedAction == 9 || queuedAction == 0) {
            if (cell != null) {
                // Tapping the cursor's own cell where the cursor is invalid suggests nothing.
                // Tapping a phantom cursor cell suggests mode 7 when the current item id is 2, and
                // mode 6 otherwise.
                if (cell == Cursor.instance().getAttachedCell() && !Cursor.instance().cursorValidAtCurrentPoint()) {
                    suggestedMode = 0;
                } else if (cell == Cursor.instance().getAttachedCell() && Cursor.instance().getAttachedCell().phantom) {
                    suggestedMode = gvc.getCurrentItemId() == 2 ? 7 : 6;
                } else {
                    suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
                }
            } else {
                // Empty points are looked up by grid point rather than the raw tap point.
                suggestedMode = ActionTransitions.suggestedModeAtPoint(gridPoint, gvc.mode);
            }
            if (suggestedMode != 0) {
                // For an existing cell, the suggestion attaches to the real cell, which is
                // selected in GameController, and the cursor is left as is.
                if (cell != null) {
                    ConfirmModel.instance().setAttachedCell(cell);
                    ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    GameController.instance().setSelectedCell(cell);
                    return;
                }
                // On an empty point, the phantom cursor uses the id from getSuggestedCursorId.
                Cell cursorCell2 = new Cell(gridPoint, SelectionHelper.instance().getSuggestedCursorId());
                cursorCell2.phantom = true;
                Cursor.instance().setAttachedCell(cursorCell2);
                ConfirmModel.instance().setSuggestedMode(suggestedMode);
                ConfirmModel.instance().setAttachedCell(cursorCell2);
            } else if (cell == null && gvc.mode != 8 && gvc.mode != 10) {
                Cell cursorCell3 = new Cell(gridPoint, SelectionHelper.instance().getSuggestedCursorId());
                cursorCell3.phantom = true;
                Cursor.instance().setAttachedCell(cursorCell3);
                return;
            } else {
                return;
            }
        } else {
            // All other actions are queued at once with the item already queued at the point, and
            // the cursor is cleared.
            SelectionHelper.instance().addToQueueAction(queuedAction, point, ActionQueue.instance().getQueuedItemId(point));
            Cursor.instance().setAttachedCell(null);
        }
    }

    @Override
    public boolean isActionValidOnCell(int action, Cell cell) {
        switch (action) {
            case 0:
                return false;
            // Actions 8, 1, 2 and 4 call methods on cell, so cell must be non-null for them.
            case 8:
                return cell.canClean();
            case 1:
            case 2:
                return cell.canShowMarket();
            // Actions 7 and 10 are valid only where there is no cell.
            case 7:
                return cell == null;
            case 10:
                return cell == null;
            case 3:
                if (cell == null) {
                    return false;
                }
                // Factory items use the contract harvest check instead of the normal harvest
                // check.
                if (cell.getItem().isFactory()) {
                    return BoardManager.instance().canHarvestContractCell(cell);
                }
                return BoardManager.instance().canHarvestCell(cell);
            case 11:
                return BoardManager.instance().canFertilizeCell(cell);
            case 4:
                return cell.canShowActions();
            case 9:
                return cell != null;
            default:
                return false;
        }
    }

    @Override
    public int suggestedModeAtPoint(Vertex point, int mode) {
        Cell cell = Board.currentBoard().getCell(point);
        // In modes 8 and 10, the mode is kept only on an occupied point.
        if (mode == 8 || mode == 10) {
            return cell != null ? mode : 0;
        } else if (cell != null) {
            if (mode == 9) {
                return 0;
            }
            // On an occupied cell, checks run in priority order. Action 4 gives mode 4, action 8
            // gives 7, action 3 gives 3, then the market.
            if (isActionValidOnCell(4, cell)) {
                return 4;
            }
            if (isActionValidOnCell(8, cell)) {
                return 7;
            }
            if (isActionValidOnCell(3, cell)) {
                return 3;
            }
            if (cell.canShowMarket()) {
                // The market suggestion alternates: mode 1 gives 2, and any other mode gives 1.
                return mode == 1 ? 2 : 1;
            } else if (isActionValidOnCell(6, cell)) {
                return 5;
            } else {
                return 0;
            }
        } else if (mode == 6 || mode == 9) {
            // On an empty point in mode 6 or 9, the mode is kept only if the current item can
            // occupy the point.
            return BoardManager.instance().canOccupyCell(point, CallCenter.getGameActivity().getCurrentItemId(), null) ? mode : 0;
        } else {
            // Any other empty point suggests mode 7 only if item id 2 fits there and the tutorial
            // allows a patch.
            if (!BoardManager.instance().canOccupyCell(point, 2, null) || !TutorialParser.getInstance().patchAllowed(new Cell(point, 0))) {
                return 0;
            }
            return 7;
        }
    }
}
