package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

/**
 * Only action 12 is accepted on a cell here, and isActionValidOnCell checks it with canWaterCell.
 */
public class FarmForeignSelectionHandler implements SelectionHandlerDelegate {
    private static FarmForeignSelectionHandler instance = null;

    public static FarmForeignSelectionHandler instance() {
        if (instance == null) {
            instance = new FarmForeignSelectionHandler();
        }
        return instance;
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gvc = CallCenter.getGameActivity();
        // Only a mode 12 suggestion acts here, and cell must be non-null for it.
        if (ConfirmModel.instance().suggestedMode == 12) {
            if (cell.canWater()) {
                GameContext gcontext = GameContext.instance();
                // The action is queued only while foreignProfileInfo exists with water above 0.
                // The mode still switches when none is left.
                if (!(gcontext.foreignProfileInfo == null || gcontext.foreignProfileInfo.water <= 0)) {
                    SelectionHelper.instance().addToQueueAction(12, point, gvc.getCurrentItemId());
                }
            }
            if (gvc.mode != ConfirmModel.instance().suggestedMode) {
                gvc.setMode(ConfirmModel.instance().getSuggestedMode());
            }
        }
        // The suggestion is always cleared, and the method always returns false.
        ConfirmModel.instance().removeSuggestion();
        return false;
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        GameActivity gvc = CallCenter.getGameActivity();
        GameContext gcontext = GameContext.instance();
        int queuedAction = ActionTransitions.actionAtPoint(point, gvc.mode);
        // A direct action at the point is queued at once. Otherwise only a mode 12 suggestion is
        // recorded, and only while water remains.
        if (queuedAction == 0) {
            int suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
            if (suggestedMode == 12) {
                if (!(gcontext.foreignProfileInfo == null || gcontext.foreignProfileInfo.water <= 0)) {
                    ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    ConfirmModel.instance().setAttachedCell(cell);
                }
            } else if (gcontext.userInfo.getLevel() < 10 && gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0 && cell != null && !cell.isWaterable() && cell.getItem().id != 0 && cell.getItem().canWater()) {
                return;
            }
            return;
        }
        SelectionHelper.instance().addToQueueAction(queuedAction, point, gvc.getCurrentItemId());
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public boolean isActionValidOnCell(int action, Cell cell) {
        switch (action) {
            case 12:
                return BoardManager.instance().canWaterCell(cell);
            default:
                return false;
        }
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public int suggestedModeAtPoint(Vertex point, int mode) {
        Cell cell = Board.currentBoard().getCell(point);
        // Mode 12 is suggested for waterable cells; empty points and other cells give 0.
        if (cell == null || !cell.canWater()) {
            return 0;
        }
        return 12;
    }
}
