package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Item;
import com.belratix.dolphin.controllers.helpers.ActionQueueBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;

public class ActionQueue extends ActionQueueBase {
    private static ActionQueue instance = null;

    public static ActionQueue instance() {
        if (instance == null) {
            instance = new ActionQueue();
        }
        return instance;
    }

    @Override  // com.belratix.dolphin.controllers.helpers.ActionQueueBase
    public float timeForWrapperCore(ActionWrapper wrapper) {
        // Per-action durations: action 3 on item category 2 or 4 takes 1.5. Actions 7, 9 and 10
        // take no time, and all others take 0.8.
        switch (wrapper.action) {
            case 3:
                // For action 3, wrapper.itemId must load an item, since its category is read
                // without a null check.
                Item i = Item.loadById(wrapper.itemId);
                if (i.category == 4 || i.category == 2) {
                    return 1.5f;
                }
                return 0.8f;
            case 7:
            case 10:
                return 0.0f;
            case 9:
                return 0.0f;
            default:
                return 0.8f;
        }
    }
}
