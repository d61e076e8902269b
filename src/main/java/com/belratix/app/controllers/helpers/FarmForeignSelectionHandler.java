/*
 * Handles taps in a two-step suggest-and-confirm flow where water is the only mode, gated by the
 * water count in GameContext.foreignProfileInfo. tappedCell queues any direct action from
 * ActionTransitions at once; otherwise it stores a water suggestion and its cell in the shared
 * ConfirmModel. confirmTappedCell acts on that stored suggestion: it queues a water action when
 * the cell can be watered and water remains, switches the game to the suggested mode, then clears
 * the suggestion. suggestedModeAtPoint and isActionValidOnCell answer the water checks.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

/**
 * Only the water action is accepted on a cell here, and isActionValidOnCell checks it with canWaterCell.
 */
public class FarmForeignSelectionHandler implements SelectionHandlerDelegate {
    private static FarmForeignSelectionHandler instance = null;

    /**
     * Created on the first call and reused after that.
     */
    public static FarmForeignSelectionHandler instance() {
        if (instance == null) {
            instance = new FarmForeignSelectionHandler();
        }
        return instance;
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
        GameActivity gameActivity = CallCenter.getGameActivity();
        // Only a water suggestion acts here, and cell must be non-null for it.
        if (ConfirmModel.instance().suggestedMode == GameMode.GameModeWater) {
            if (cell.canWater()) {
                GameContext gcontext = GameContext.instance();
                // foreignProfileInfo may be null; when it is missing or water is 0, nothing is
                // queued, though the mode still switches below.
                if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0) {
                    SelectionHelper.instance().addToQueueAction(GameMode.GameActionWater, point, gameActivity.getCurrentItemId());
                }
            }
            if (gameActivity.mode != ConfirmModel.instance().suggestedMode) {
                gameActivity.setMode(ConfirmModel.instance().getSuggestedMode());
            }
        }
        // The suggestion is cleared whatever the mode, and false is returned in every case.
        ConfirmModel.instance().removeSuggestion();
        return false;
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
        GameActivity gameActivity = CallCenter.getGameActivity();
        GameContext gcontext = GameContext.instance();
        int queuedAction = ActionTransitions.actionAtPoint(point, gameActivity.mode);
        // A direct action at the point is queued at once. Otherwise only a water suggestion is
        // recorded, and only while water remains.
        if (queuedAction == GameMode.GameActionNone) {
            int suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gameActivity.mode);
            // A non-water suggestion is not stored, so a later confirm tap only clears
            // ConfirmModel.
            if (suggestedMode == GameMode.GameModeWater) {
                if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0) {
                    ConfirmModel.instance().setSuggestedMode(suggestedMode);
                    ConfirmModel.instance().setAttachedCell(cell);
                }
            } else if (gcontext.userInfo.getLevel() < 10 && gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0 && cell != null && !cell.isWaterable() && cell.getItem().id != 0 && cell.getItem().canWater()) {
                return;
            }
            return;
        }
        // A direct action is queued with the game activity's current item id.
        SelectionHelper.instance().addToQueueAction(queuedAction, point, gameActivity.getCurrentItemId());
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public boolean isActionValidOnCell(int action, Cell cell) {
        switch (action) {
            case GameMode.GameActionWater:
                // Any action other than water is refused.
                return BoardManager.instance().canWaterCell(cell);
            default:
                return false;
        }
    }

    @Override // com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate
    public int suggestedModeAtPoint(Vertex point, int mode) {
        // Looks up the cell on Board.currentBoard(), so the mode argument is not used here.
        Cell cell = Board.currentBoard().getCell(point);
        // Water is suggested for waterable cells; empty points and other cells give none.
        if (cell == null || !cell.canWater()) {
            return GameMode.GameModeNone;
        }
        return GameMode.GameModeWater;
    }
}
