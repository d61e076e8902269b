package com.belratix.app.controllers;

import com.belratix.app.model.Board;
import com.belratix.dolphin.controllers.GameControllerBase;
import com.belratix.dolphin.drive.DriveEngine;

/**
 * Lazily created singleton that sets up the scene's camera and background once, on first creation,
 * and keeps each board's land view in step with the world. DriveEngine.currentScene must exist
 * before the first instance() call, since the constructor configures it.
 */
public class GameController extends GameControllerBase {
    protected static GameController instance = null;

    public static GameController instance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    protected GameController() {
        DriveEngine.currentScene.setFovD(1.0f);
        DriveEngine.currentScene.drawBorder = true;
        DriveEngine.currentScene.setZoom(200.0f);
        DriveEngine.currentScene.setAnimateToZoom(200.0f);
        DriveEngine.currentScene.setCustomExteriorBackground("grassloop.s8i");
    }

    @Override  // com.belratix.dolphin.controllers.GameControllerBase
    public void addBoardToWorld(Board newBoard) {
        // The base class adds the board first and the land view is refreshed after; on removal,
        // the view is cleared after the base class has removed the board.
        super.addBoardToWorld(newBoard);
        newBoard.getLand().refreshView();
    }

    @Override  // com.belratix.dolphin.controllers.GameControllerBase
    public void removeBoardFromWorld(Board board) {
        super.removeBoardFromWorld(board);
        board.getLand().clearAssociatedView();
    }
}
