package com.belratix.app.controllers.InputHandling;

import android.view.KeyEvent;

import com.belratix.app.view.ItemModifyView;
import com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase;

import java.lang.reflect.Field;

public class GameInputHandler extends GameInputHandlerBase {
    private static GameInputHandler instance = null;

    public static GameInputHandler instance() {
        if (instance == null) {
            instance = new GameInputHandler();
        }
        return instance;
    }

    @Override  // com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase
    protected float getDPadStep() {
        // The D-pad moves 0.5 per press.
        return 0.5f;
    }

    @Override  // com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase
    public boolean canConsume(KeyEvent event) {
        // Only key-up events (1 is KeyEvent.ACTION_UP) are checked for shoulder buttons. Every
        // other action goes straight to the base class.
        if (event.getAction() != 1) {
            return super.canConsume(event);
        }
        int keycode = event.getKeyCode();
        // Shoulder button key codes are looked up by reflection since older SDKs lack them
        try {
            Field f1 = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
            Field f2 = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
            // L1 or R1 is consumed only while ItemModifyView is visible (0 is View.VISIBLE).
            if (!(f1 == null || f1.getInt(null) != keycode || ItemModifyView.instance().getVisibility() != 0)) {
                return true;
            }
            if (f2 == null || f2.getInt(null) != keycode || ItemModifyView.instance().getVisibility() != 0) {
                return super.canConsume(event);
            }
            return true;
        } catch (Exception e) {
            return super.canConsume(event);
        }
    }

    @Override  // com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase
    protected void handleKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        ItemModifyView view = ItemModifyView.instance();
        try {
            Field f1 = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
            Field f2 = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
            // L1 rotates and R1 stores, but each only when the view is visible and allows that
            // operation. Otherwise the event goes to the base handler.
            if (f1 == null || f1.getInt(null) != keycode || view.getVisibility() != 0 || !view.canRotateCell()) {
                if (f2 == null || f2.getInt(null) != keycode || view.getVisibility() != 0 || !view.canStoreCell()) {
                    super.handleKeyEvent(event);
                } else {
                    view.storeCell();
                }
            } else {
                view.rotateCell();
            }
        } catch (Exception e) {
            super.handleKeyEvent(event);
        }
    }
}
