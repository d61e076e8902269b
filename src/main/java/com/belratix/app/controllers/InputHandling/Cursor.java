/*
 * Creates one shared Cursor on the first instance() call, then returns that same object on every
 * later call.
 */
package com.belratix.app.controllers.InputHandling;

import com.belratix.dolphin.controllers.InputHandling.CursorBase;

public class Cursor extends CursorBase {
    private static Cursor instance = null;

    public static Cursor instance() {
        if (instance == null) {
            instance = new Cursor();
        }
        return instance;
    }
}
