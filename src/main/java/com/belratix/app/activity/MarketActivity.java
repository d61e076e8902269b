package com.belratix.app.activity;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.CustomizeDialogView;

/**
 * Farm-specific market screen: it fixes the grid layout sizes and, when an item is picked, checks
 * that the player can afford it before handing it to the game screen. itemSelected gates the
 * purchase and then calls updateViewsForSelectedItemId, which sets the game activity's current
 * item before asking it to switch mode.
 */
public class MarketActivity extends MarketActivityBase {
    @Override  // com.belratix.dolphin.activity.MarketActivityBase
    public float getItemWidth() {
        return 138.0f;
    }

    @Override  // com.belratix.dolphin.activity.MarketActivityBase
    public float getContentPaddingLeft() {
        return 12.0f;
    }

    @Override  // com.belratix.dolphin.activity.MarketActivityBase
    public float getHorizontalSpacing() {
        return 12.0f;
    }

    @Override
    public void updateViewsForSelectedItemId(int itemId) {
        Item item = Item.loadById(itemId);
        // Set first because setMarketMode and setPlantMode load the item from the game activity's
        // current item id.
        CallCenter.getGameActivity().setCurrentItemId(itemId);
        String placeTooltip = getResources().getString(R.string.tap_empty_land);
        // item must be non-null here; an unknown id fails on this read.
        if (item.category == Item.ITEM_CATEGORY_CROP) {
            placeTooltip = getResources().getString(R.string.tap_plowed_land);
        }
        // Only the action-menu path shows the placement hint, and never during the tutorial.
        if (this.fromActionMenu) {
            CallCenter.getGameActivity().setMarketMode();
            if (!TutorialParser.getInstance().isUserInTutorial()) {
                CallCenter.getGameActivity().showInfoMessage(placeTooltip, 0, 3);
            }
        } else {
            CallCenter.getGameActivity().setPlantMode();
        }
    }

    @Override
    public void itemSelected(int itemId, boolean fromCustomizeDialog) {
        Item item = Item.loadById(itemId);
        // A colored item opens the customize dialog first; a call with fromCustomizeDialog true
        // skips the dialog and goes straight to the checks.
        if (item.color != 0 && !fromCustomizeDialog) {
            CustomizeDialogView customizeDialogView = new CustomizeDialogView(this, item);
            ViewUtil.showOverlay(customizeDialogView);
            customizeDialogView.refresh();
        } else {
            UserInfo userInfo = GameContext.instance().userInfo;
            // Checks run in order and only the first failure shows a dialog: an item costing 100
            // with 50 cash and too few neighbors shows the neighbors dialog.
            if (item.minGroupSize > userInfo.groupSize) {
                DialogManager.instance().showDialog(this, "dialogInsufficientNeighbors");
            } else if (item.cost > userInfo.cash) {
                DialogManager.instance().showDialog(this, "dialogInsufficientCash");
            } else if (item.favorCost > userInfo.favorAmount) {
                DialogManager.instance().showDialog(this, "dialogInsufficientFP");
            } else {
                updateViewsForSelectedItemId(itemId);
                if (TutorialParser.getInstance().isUserInTutorial()) {
                    TutorialParser.getInstance().marketSelectedItem(itemId);
                }
                // The game activity is told that the market closed before this screen closes, and
                // fromActionMenu is reset to true for the next selection.
                CallCenter.getGameActivity().marketViewDidClose();
                forceClose();
                this.fromActionMenu = true;
            }
        }
    }
}
