/*
 * Creates one BoardManager on the first instance() call and returns that same object on each later
 * call; all behaviour is inherited.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.BoardManagerBase;

public class BoardManager extends BoardManagerBase {
    private static BoardManager instance = null;

    public static BoardManager instance() {
        if (instance == null) {
            instance = new BoardManager();
        }
        return instance;
    }
}
