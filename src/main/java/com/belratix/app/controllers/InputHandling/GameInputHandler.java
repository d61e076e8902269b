package com.belratix.app.controllers.InputHandling;

import android.view.KeyEvent;
import android.view.View;

import com.belratix.app.view.ItemModifyView;
import com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase;

import java.lang.reflect.Field;

/**
 * Routes gamepad shoulder buttons to the item modify view: L1 rotates and R1 stores the item shown
 * there, while every other key goes to the base handler. canConsume decides on key-up whether to
 * claim L1 or R1, and handleKeyEvent performs the action. Both look up the key codes by reflection
 * and fall back to the base class on any failure.
 */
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
        // Returned to the base class as its d-pad step.
        return 0.5f;
    }

    @Override  // com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase
    public boolean canConsume(KeyEvent event) {
        // Only key-up events are checked for shoulder buttons. Every
        // other action goes straight to the base class.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.canConsume(event);
        }
        int keycode = event.getKeyCode();
        // Shoulder button key codes are looked up by reflection since older SDKs lack them
        try {
            // getField throws when a constant is missing, so the catch below passes the event to
            // the base class; getInt(null) reads the static value.
            Field l1Field = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
            Field r1Field = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
            // L1 or R1 is consumed only while ItemModifyView is visible.
            if (l1Field != null && l1Field.getInt(null) == keycode && ItemModifyView.instance().getVisibility() == View.VISIBLE) {
                return true;
            }
            // R1 is claimed under the same visibility rule; any other key falls through to the
            // base class.
            if (r1Field == null || r1Field.getInt(null) != keycode || ItemModifyView.instance().getVisibility() != View.VISIBLE) {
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
            Field l1Field = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
            Field r1Field = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
            // Rotation also needs canRotateCell, and storing needs canStoreCell; if L1 is pressed
            // but rotation is refused, the R1 test fails and the event goes to the base class.
            if (l1Field == null || l1Field.getInt(null) != keycode || view.getVisibility() != View.VISIBLE || !view.canRotateCell()) {
                if (r1Field == null || r1Field.getInt(null) != keycode || view.getVisibility() != View.VISIBLE || !view.canStoreCell()) {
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
