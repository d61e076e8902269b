package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Item;
import com.belratix.dolphin.controllers.helpers.ActionQueueBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;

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
        // Per-action durations: harvesting an animal or a tree takes 1.5. Placing, selling and
        // unstoring take no time, and all others take 0.8.
        switch (wrapper.action) {
            case GameMode.GameActionHarvest:
                // For a harvest, wrapper.itemId must load an item, since its category is read
                // without a null check.
                Item item = Item.loadById(wrapper.itemId);
                if (item.category == Item.ITEM_CATEGORY_TREE || item.category == Item.ITEM_CATEGORY_ANIMAL) {
                    return 1.5f;
                }
                return 0.8f;
            case GameMode.GameActionPutInWorld:
            case GameMode.GameActionStorage:
                return 0.0f;
            case GameMode.GameActionSell:
                return 0.0f;
            default:
                return 0.8f;
        }
    }
}
