/*
 * Specializes the game screen for farm items: it picks the game mode from the current item's
 * category and opens the market preset to crops. The constructor registers the instance with
 * CallCenter, which is how other classes reach it through CallCenter.getGameActivity().
 * setUpDelegate routes selection through FarmSelectionManager.
 */
package com.belratix.app.activity;

import com.belratix.app.controllers.helpers.FarmSelectionManager;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.GameMode;

public class GameActivity extends GameActivityBase {
    public GameActivity() {
        CallCenter.registerGameActivity(this);
    }

    @Override  // com.belratix.dolphin.activity.GameActivityBase
    public void showMarketFromPlowed() {
        // During the tutorial, the tutorial is told that the market came from a plowed tile before
        // the market opens.
        if (TutorialParser.getInstance().isUserInTutorial()) {
            TutorialParser.getInstance().marketOpenedFromPlow();
        }
        // The market is preset to the crop category, not to the action-menu path, before
        // showMarket runs.
        CallCenter.set("MarketActivity", "fromActionMenu", false);
        CallCenter.set("MarketActivity", "currentCategory", Item.ITEM_CATEGORY_CROP);
        showMarket();
    }

    @Override  // com.belratix.dolphin.activity.GameActivityBase
    public void setMarketMode() {
        Item item = Item.loadById(this.currentItemId);
        // If no item matches currentItemId, the mode is left unchanged and the market item button
        // stays visible.
        if (item != null) {
            // Crops use Market mode and all other items use PutInWorld.
            if (item.category == Item.ITEM_CATEGORY_CROP) {
                setMode(GameMode.GameModeMarket);
            } else {
                setMode(GameMode.GameModePutInWorld);
            }
            hideMarketItemButton();
        }
    }

    @Override  // com.belratix.dolphin.activity.GameActivityBase
    public void setPlantMode() {
        Item item = Item.loadById(this.currentItemId);
        if (item != null) {
            // Same category test as setMarketMode, so the two methods set the same mode for a
            // given item.
            if (item.category == Item.ITEM_CATEGORY_CROP) {
                setMode(GameMode.GameModeMarket);
            } else {
                setMode(GameMode.GameModePutInWorld);
            }
            hideMarketItemButton();
        }
    }

    @Override  // com.belratix.dolphin.activity.GameActivityBase
    protected void setUpDelegate() {
        SelectionHelper.instance().managerDelegate = FarmSelectionManager.instance();
    }
}
