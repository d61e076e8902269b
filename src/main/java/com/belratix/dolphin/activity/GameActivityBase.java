/*
 * Runs the main game screen: a GL board view with a HUD, modes, menus, notices, gifting and reward
 * animations layered over it. onCreate either shows a title screen and starts login, or calls
 * initialize directly. initialize builds the GL view, the inflated HUD, the dynamic info overlay
 * and the optional game-app overlay, then stacks them with hideTitleScreen and flushes GL events
 * queued before the view existed. setMode is the central switch: it tears down the UI of the mode
 * being left and raises the UI of the new one, and most button handlers route through it. Game
 * state lives in shared singletons (GameController, GameContext, TutorialParser, Cursor,
 * ConfirmModel), while this class caches derived values such as gift counts, displayed cash and
 * neighbor status so widgets change only when those values do.
 */
package com.belratix.dolphin.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.OptionalNotice;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.AnimatedLabelView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.DailyBonusView;
import com.belratix.dolphin.view.GameAppListView;
import com.belratix.dolphin.view.LevelUpView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ReviveCropsDialogView;
import com.belratix.dolphin.view.TitleScreenView;
import com.belratix.dolphin.view.UnsupportedHardwareDialogView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Base activity for the game screen. The empty public or protected methods (handleExitMarketMode,
 * showMarketFromPlowed, setUpDelegate, setPlantMode, showAllMarketTabs, refreshQuestButton,
 * minimizeMarketTabs) are hooks for subclasses to fill in.
 */
public class GameActivityBase extends S8Activity {
  //============================================================================
  // Constants
  
  public static final int HUD_ANIMATION_INTERVAL = 250;
  /**
   * Budget that showAnimatedLabel assigns to timeForCashAnimation and timeForExpAnimation whenever
   * a cash or experience reward is shown, restarting the HUD count-up.
   */
  public static final int HUD_ANIMATION_LENGTH = 1500;
  
  //============================================================================
  // Instance Variables
  
  public int mode = GameMode.GameModeNone;
  /**
   * Zero means no item is selected; getCurrentItemId maps zero, and any plow context, to
   * Item.ITEM_ID_CLEARED. setMode overwrites it for the Fertilize and Clear modes.
   */
  protected int currentItemId = 0; //current selected item (Item.ID)
  /**
   * True between setMarketTabMode (or refreshMarketTabMode) and hideMarketTabMode. While it is
   * set, setMode will not raise the edit UI for Storage or Move, updateMyGiftsButton hides the
   * gifts view, and the back key leaves this mode first.
   */
  protected boolean marketTabMode = false;
  /**
   * Toggled through setPlacingGroundTile; a change marks the current scene dirty so the board
   * redraws.
   */
  private boolean placingGroundTile = false;
  private boolean placingWallItems = false;
  
  //============================================================================
  
  // Views
  protected ViewGroup contentView;
  protected View topHeaderView;
  protected View editMenuView;
  protected View visitorHeader;
  protected View friendMenuView;
  protected View myGiftsView;
  /**
   * RelativeLayout overlay that holds the item details and modify views plus every
   * AnimatedLabelView created by this class.
   */
  protected ViewGroup dynamicInfoView;
  protected ViewGroup marketView;
  protected ItemModifyView itemModifyView;      
  protected View toolMenuView;
  protected View modeActionMenuView;
  protected View homeMenuView;
  /**
   * Built only by initializeMisavikView, so it and misaVikView remain null when no game apps are
   * available; every use null-checks them.
   */
  protected ViewGroup misaVikContentView;
  protected GameAppListView misaVikView;
  
  protected TitleScreenView titleScreenView;
  protected GLView glview;  
  protected ItemDetailsView itemDetailsView;
  
  /**
   * Index into GameContext.optionalNotices of the notice that noticeButton currently opens, or -1
   * when the button is hidden. Set by updateNoticeButton and read by showNoticeDialog.
   */
  protected int currentOptionalNoticeIndex;
  /**
   * Compared by reference against GameContext.groupMembers and foreignProfileInfo, so
   * updateNeighborGiftingButton rescans neighbors only when one of those objects is replaced.
   */
  protected ArrayList<Object> cachedGroupMembers;
  protected StormHashMap cachedNews;
  protected ProfileInfo cachedForeignProfileInfo;
  protected boolean cachedIsForeignPlayerANeighbor;
  protected boolean cachedCanGiftNeighbor;
  protected boolean oldCachedCanGiftNeighbor;
  /**
   * Count of received gifts not yet accepted, recomputed only when the GameContext news map is
   * replaced. The old value lets the label update only when the count changes.
   */
  protected int unprocessedGiftCount;
  protected int oldUnprocessedGiftCount;
  /**
   * Set at the very end of initialize. Lifecycle, back key and key dispatch check it so they don't
   * touch widgets that aren't built yet.
   */
  protected boolean initialized;
  
  public enum GameDisplayState {
    GameDisplayStateHome,
    GameDisplayStateForeign,
    GameDisplayStateDigging,
    GameDisplayStateDesign,
    GameDisplayStateUnstore,
    GameDisplayStateBuyFromMarket};
  /**
   * Last state given to setDisplayState; only Foreign and Home trigger UI work there.
   */
  protected GameDisplayState displayState;
  /**
   * True between onResume and onPause.
   */
  protected boolean active;
  
  /**
   * Leaving a mode runs its teardown, then mode is set, then the new mode's UI is shown. Passing
   * the current mode again still clears the suggestion, the selection and the cursor, and reruns
   * setup. For example, initialize calls setMode(mode) to reapply a restored mode.
   */
  public void setMode(int newMode) {
    int oldMode = mode;
    
    // These resets run on every mode change so that no suggestion, selected cell or dragged cell
    // carries over into the new mode.
    ConfirmModel.instance().removeSuggestion();
    GameController.instance().setSelectedCell(null);
    Cursor.instance().setAttachedCell(null);
    
    switch (oldMode) {
    // Market, PutInWorld and Fertilize are the market modes. handleExitMarketMode is called only
    // when leaving one of these.
    case GameMode.GameModeMarket:
    case GameMode.GameModePutInWorld:
    case GameMode.GameModeFertilize:
      hideMarketItemButton();
      handleExitMarketMode(newMode);
      // PutInWorld shares the edit UI with Sell, Storage and Move, so leaving it for another mode
      // hides the edit UI when it was up.
      if (oldMode == GameMode.GameModePutInWorld && exitEditModeButton.getVisibility() == View.VISIBLE &&
          newMode != GameMode.GameModeSell &&
          newMode != GameMode.GameModeMove &&
          newMode != GameMode.GameModeStorage &&
          newMode != GameMode.GameModePutInWorld) {
        // Example: going from PutInWorld to Harvest hides the edit UI, while going from PutInWorld
        // to Move keeps it.
        hideEditMode();
      }
      break;
    case GameMode.GameModeSell:
      if (newMode != GameMode.GameModeSell &&
          newMode != GameMode.GameModeMove &&
          newMode != GameMode.GameModeStorage &&
          newMode != GameMode.GameModePutInWorld) {
        // Sell, Move, Storage and PutInWorld share one edit UI, so the edit UI is hidden only when
        // the new mode lies outside that group.
        hideEditMode();
      }
      break;
    case GameMode.GameModeStorage:
      // The storage thumbnail belongs only to Storage; execution then continues into the Move
      // handling.
      hideStorageItemButton();
      // falls through
    case GameMode.GameModeMove:
      // Leaving Storage or Move always ends any drag in progress, even when the new mode is also
      // an edit mode.
      Cursor.instance().doneMovingCell();
      if (newMode != GameMode.GameModeSell &&
          newMode != GameMode.GameModeMove &&
          newMode != GameMode.GameModeStorage &&
          newMode != GameMode.GameModePutInWorld) {
        hideEditMode();
      }
      break;
    }
    mode = newMode;
    switch (newMode) {
    case GameMode.GameModeMarket:
    case GameMode.GameModePutInWorld:
      showMarketMenu();
      break;
    case GameMode.GameModeHarvest:
      showHarvestMode();
      break;
    // Fertilize forces the fertilizer item before the market menu loads its thumbnail from
    // currentItemId.
    case GameMode.GameModeFertilize:
      // The market thumbnail is read from currentItemId inside showMarketMenu, so this assignment
      // must come first.
      setCurrentItemId(GameContext.instance().appConstants.fertilizerItemId);
      showMarketMenu();
      break;
    case GameMode.GameModeStorage:
    case GameMode.GameModeMove:
      // Storage to Move, or re-entering Move, still calls showEditMode, but Move to Storage does
      // too. Only Storage to Storage is skipped. In market tab mode the edit UI stays hidden so
      // the market tabs can use Move without it.
      if (oldMode != GameMode.GameModeStorage && !isMarketTabMode()) {
        showEditMode();
      }
      break;
    case GameMode.GameModeSell:
      showSellMode();
      break;
    case GameMode.GameModeClear:
      // Plow mode works with the cleared-tile item, so the selected item is replaced instead of
      // being kept for a later mode.
      currentItemId = Item.ITEM_ID_CLEARED;
      showPlowMode();
      break;
    default:
      break;
    }
  }
  
  /**
   * Hook called when leaving a market mode; subclasses may override.
   * @param newMode
   */
  public void handleExitMarketMode(int newMode){ }
  
  /**
   * Schedules a visit to another player's board.
   * @param profileId
   */
  public void gotoFriendsBoard(final String profileId) {
    // The visit is deferred through a game loop timer rather than run now. The Runnable resolves
    // the activity through CallCenter when it fires, so the visit goes to whichever game activity
    // is current at that moment.
    GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivity.gotoBoard(String)", new Runnable(){
      String pid;
      { pid = profileId;} 
      @Override
      public void run() {
        CallCenter.getGameActivity().gotoBoard(pid);
      }
    }, 0.6, 0.0, true));
  }
  
  /**
   * Goto another user's board, or the own farm for "me".
   * 
   * @param profileId the id of user to visit
   */
  public void gotoBoard(String profileId) {
    // "me" routes to gotoMyFarm; any other id is treated as a foreign profile and requested from
    // the server.
    if (profileId.equals("me")) {
      gotoMyFarm(null);
    } else {      
      hideInfoMessage();
      // The processing indicator stays on until the board response has been handed to
      // GameController in the callback.
      ViewUtil.setProcessing(true);
      
      StormApi.instance().getBoardForProfileId(profileId, new StormApiRequestDelegate(){
        @Override
        public void apiCalledWithResult(StormHashMap result) {
          GameController.instance().receiveForeignBoardResponse(result);
          ViewUtil.setProcessing(false);
        }
      });
      // Runs right after the request is issued, before any response arrives. It sets the field
      // directly, so none of setMode's teardown or setup runs here.
      mode = GameMode.GameModeNone;
    }
  }
  
  /**
   * go to the one's own farm
   * @param view the parent view of mine farm button
   */
  public void gotoMyFarm(View view) {
    // Pending changes are flushed before switching boards, and the foreign flag is cleared before
    // switching. As a result showMyFarm, updateNoticeButton and updateSaleTag all see the
    // home-board state.
    hideInfoMessage();
    GameController.instance().flushPendingStateChanges();    
    GameContext.instance().isCurrentBoardForeign = false;
    
    Board board = Board.currentBoard();
    // The current board is captured first; setMode(None) then tears down any active mode UI before
    // the board switch.
    setMode(GameMode.GameModeNone);
    GameController.instance().switchToNewBoard(board , true);
    showMyFarm();
    
    // Runs after isCurrentBoardForeign is cleared, since the sale tag is hidden on foreign boards.
    updateSaleTag();
  }
  
  /**
   * Hook to open the market from plow mode; subclasses may override.
   */
  public void showMarketFromPlowed() {
  }
  
  public void showMarket(){
    // These CallCenter entries tell MarketActivity where to return and which animations to use on
    // back. They must be set before the intent is built.
    CallCenter.set("MarketActivity", "onBackPageName", "GameActivity");
    CallCenter.set("MarketActivity", "onBackEnterAnimation",0);
    CallCenter.set("MarketActivity", "onBackExitAnimation",R.anim.slide_down );
    Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
    this.startActivity(intent,R.anim.slide_up, AppBase.menuSlideOutSound);
  }
  
  public void setMarketMode(){
    hideMarketItemButton();
  }
  
  public void setMoveMode(View view) {
    setMode(GameMode.GameModeMove);
    showMoveMode();
    showInfoMessage("Drag items to move them", 0, 3);
  }
  
  public void setSellMode(View view) {
    setMode(GameMode.GameModeSell);
    showInfoMessage("Tap on items to sell them", 0, 3);
  }
  
  public void setNoneMode(){
    setMode(GameMode.GameModeNone);
  }
  
  public void setHarvestMode(View view) {
    setMode(GameMode.GameModeHarvest);
    
    if (!TutorialParser.getInstance().isUserInTutorial()) {
      showInfoMessage("Tap on items to collect them", 0, 3);
    }
  }
  
  public void setPlowMode(View view) {
    setMode(GameMode.GameModeClear);
    
    if (!TutorialParser.getInstance().isUserInTutorial()) {
      showInfoMessage(getResources().getString(R.string.setup_tile), 0, 3);
    }
  }
  
  /**
   * Returning to Market replays the pending market touch through SelectionHelper before the market
   * menu is shown again. PutInWorld only restores the menu, and every other mode does nothing.
   */
  public void marketViewDidClose() {
    if (mode == GameMode.GameModeMarket) {
      SelectionHelper.instance().marketReplayTouch();
      showMarketMenu();
    } else if (mode == GameMode.GameModePutInWorld) {
      showMarketMenu();
    }
  }
  
  /**
   * when one's karma has changed, or the view (karma bar) has shown up
   * or your own farm
   */
  public void updateKarmaBar() {
    // Shows the player's own karma, not that of the board being visited.
    int karma = GameContext.instance().userInfo.karmaAmount;
    updateKarmaBar(karma);
  }
  
  public void updateWateringLabel() {
    updateWateringLabel(GameContext.instance().foreignProfileInfo.water);
  }
  
  public void showLevelUpMessage(int level) {
    // The level-up overlay is shown whether or not a tutorial is running; the tutorial is told of
    // the new level only while it is active.
    LevelUpView levelUpView = new LevelUpView(this);
    ViewUtil.showOverlay(levelUpView);
    
    if (TutorialParser.getInstance().isUserInTutorial())
      TutorialParser.getInstance().leveledUpTo(level);
  }
  
  //==========================================================================
  // Callbacks
  public void showMainMenu(View view) {
    // Market tab mode is closed first so its hidden header and buttons are restored before the
    // main menu activity opens.
    if (isMarketTabMode())
      {hideMarketTabMode();}
    
    Intent intent = CallCenter.getActivityIntent(this,"MainMenuActivity" );
    this.startActivity(intent, R.anim.slide_right,AppBase.menuSlideOutSound);
  }
  
  public void showMainMenuButton() {
    mainMenuButton.setVisibility(View.VISIBLE);
    modeActionButton.setVisibility(View.VISIBLE);
  }
  
  public void hideMainMenuButton() {
    mainMenuButton.setVisibility(View.INVISIBLE);
    modeActionButton.setVisibility(View.INVISIBLE);
  }
  
  public void showMisaVikButton() {
    // The button exists only when game apps were offered (initializeMisavikView).
    if (misaVikButton != null) misaVikButton.setVisibility(View.VISIBLE);
  }
  
  public void hideMisaVikButton() {
    if (misaVikButton != null) misaVikButton.setVisibility(View.INVISIBLE);
  }
  
  public void toggleToolMenu(View view) {
    // toolMenuOpen is the only state used, so the toggle and the real position of the tool menu
    // stay in sync only if callers go through showToolMenu and hideToolMenu.
    if (toolMenuOpen)
      hideToolMenu();
    else
      showToolMenu();
  }
  
  public void hideActionModeMenu() {
    modeActionButton.setVisibility(View.INVISIBLE);
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Shows the mode button with the given background and hides the market thumbnail. showMarketMenu
   * passes 0 and then shows the thumbnail itself.
   */
  public void showActionModeMenu(int resId) {
    modeActionButton.setVisibility(View.VISIBLE);
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
    modeActionButton.setBackgroundResource(resId);
  }
  
  /**
   * Slides the tool menu open by moving its AbsoluteLayout x from 280 dp to 0 at y = 60 dp. Values
   * are scaled by screen density, so at density 2 the closed x is 560 px. Opening the tools also
   * ends any active mode through setNoneMode.
   */
  public void showToolMenu() {
    hideInfoMessage();

    toolMenuOpen = true;
    ViewGroup toolMenu = (ViewGroup)contentView.findViewById(R.id.tool_menu_view);
    Button toolsButton = (Button)contentView.findViewById(R.id.tools_button);
    
    final float density = getResources().getDisplayMetrics().density;
    toolMenu.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, (int)((60)*density)));
    
    toolsButton.setBackgroundResource(R.drawable.left_arrow);
    
    hideActionModeMenu();
    setNoneMode();
    AppBase.instance().playSound(AppBase.toolsSlideSound);
  }
  
  /**
   * Moves the tool menu back to x = 280 dp, y = 60 dp and restores the right arrow. It plays the
   * slide sound even when the menu is already closed.
   */
  public void hideToolMenu() {
    toolMenuOpen = false;
    ViewGroup menu = (ViewGroup)contentView.findViewById(R.id.tool_menu_view);
    Button toolsButton = (Button)contentView.findViewById(R.id.tools_button);
    
    final float density = getResources().getDisplayMetrics().density;
    menu.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)((280)*density), (int)((60)*density)));
    toolsButton.setBackgroundResource(R.drawable.right_arrow);
    AppBase.instance().playSound(AppBase.toolsSlideSound);
  }
  
  public void hideMarketItemButton() {
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
    if (exitMarketModeButton != null) exitMarketModeButton.setVisibility(View.INVISIBLE);
    hideActionModeMenu();
  }
  
  /**
   * showActionModeMenu(0) resets the mode button and hides the thumbnail, which is then shown
   * again below. If currentItemId loads no item, the thumbnail keeps its previous image.
   */
  public void showMarketMenu() {
    showActionModeMenu(0);
    hideToolMenu();
    marketMenuItemImageView.setVisibility(View.VISIBLE);
    if (exitMarketModeButton != null) exitMarketModeButton.setVisibility(View.VISIBLE);
    
    Item item = Item.loadById(currentItemId);
    if (item != null)
    {
      marketMenuItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
    }
  } 
  
  public void editButtonTapped(View view) {
    // setMode(Move) may already call showEditMode; the explicit call here also covers Storage to
    // Move and market tab mode, where setMode skips it.
    CallCenter.getGameActivity().setMode(GameMode.GameModeMove);
    showEditMode();
  }
  
  public void showStorageItemButton() {
    if (storageItemImageView == null) return;
    
    // Reads currentItemId through the activity registered in CallCenter, not through this
    // instance. An id that loads no item hides the thumbnail.
    Item item = Item.loadById(CallCenter.getGameActivity().currentItemId);
    if (item != null) {
      storageItemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
      storageItemImageView.setVisibility(View.VISIBLE);
    } else
      storageItemImageView.setVisibility(View.INVISIBLE);
  }
  
  public void hideStorageItemButton() {
    if (storageItemImageView != null)
      storageItemImageView.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Edit mode opens with Move selected. It hides the header, social, main menu, gifts and notice
   * widgets so the edit menu has the screen.
   */
  public void showEditMode() {
    showEditMenu();
    editSellButton.setSelected(false);
    editMoveButton.setSelected(true);
    showEditMenuButton();
    
    topHeaderView.setVisibility(View.INVISIBLE);
    socialButton.setVisibility(View.INVISIBLE);
    mainMenuButton.setVisibility(View.INVISIBLE);
    myGiftsView.setVisibility(View.INVISIBLE);
    noticeButton.setVisibility(View.INVISIBLE);    
  }
  
  void showEditMenuButton() {
    toolMenuView.setVisibility(View.INVISIBLE);
    exitEditModeButton.setVisibility(View.VISIBLE);
  }
  
  /**
   * updateNoticeButton runs last because it decides the notice button and gifts view visibility
   * again, overriding the VISIBLE set on myGiftsView above.
   */
  protected void hideEditMode() {
    hideEditMenu();
    hideStorageItemButton();
    
    exitEditModeButton.setVisibility(View.INVISIBLE);
    
    myGiftsView.setVisibility(View.VISIBLE);
    toolMenuView.setVisibility(View.VISIBLE);
    topHeaderView.setVisibility(View.VISIBLE);
    socialButton.setVisibility(View.VISIBLE);
    mainMenuButton.setVisibility(View.VISIBLE);
    
    updateNoticeButton();
  }
  
  public void hideTools() {
    toolMenuView.setVisibility(View.INVISIBLE);
    marketButton.setVisibility(View.INVISIBLE);
  }
  
  public void showTools() {
    toolMenuView.setVisibility(View.VISIBLE);
    marketButton.setVisibility(View.VISIBLE);
  }

  /**
   * hideToolMenu plays the slide sound, so entering edit mode is audible even when the tool menu
   * was closed.
   */
  void showEditMenu() {
    editMenuView.setVisibility(View.VISIBLE);
    showInfoMessage("Drag items to move them", 0, 3);
    hideToolMenu();
  }
  
  protected void hideEditMenu() {
    hideInfoMessage();
    editMenuView.setVisibility(View.INVISIBLE);
  }

  public void showProfileComments(View view) {
    Intent intent = CallCenter.getActivityIntent(this,"VisitingActivity" );
    this.startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
  }

  /**
   * Visitor labels come from the foreign profile when one is loaded, but the karma bar always
   * shows the player's own karma. The tutorial controls the home button, its arrow, and the
   * comment and social buttons.
   */
  public void showFriendMenu() {
    ProfileInfo curProfile = GameContext.instance().foreignProfileInfo;
    
    //set up the pf data of a given friend account
    if(curProfile !=null)
    {
      visitorNameLabel.setText(curProfile.name);
      visitorLevelLabel.setText(String.format("%d", curProfile.level) );
      updateWateringLabel(curProfile.water);
    }
    
    //set up the karma info of YOU
    int karma = GameContext.instance().userInfo.karmaAmount;
    updateKarmaBar(karma);
    
    visitorHomeButton.setVisibility(TutorialParser.getInstance().homeButtonAllowed() ? View.VISIBLE : View.INVISIBLE);
    setArrowHidden(!TutorialParser.getInstance().homeButtonArrowAllowed());
    
    hideMarketItemButton();
    hideToolMenu();
    
    int genericButtonVisibility = TutorialParser.getInstance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE;
    
    visitorHeader.setVisibility(View.VISIBLE);
    commentButton.setVisibility(genericButtonVisibility);
    friendMenuView.setVisibility(View.VISIBLE);
    karmaView.setVisibility(View.VISIBLE);
    
    topHeaderView.setVisibility(View.INVISIBLE);
    toolMenuView.setVisibility(View.INVISIBLE);
    if (visitorSocialButton != null) visitorSocialButton.setVisibility(genericButtonVisibility);
    noticeButton.setVisibility(View.INVISIBLE);
    
    updateSaleTag();
  }
  
  public void showHome() {
    topHeaderView.setVisibility(View.VISIBLE);
    toolMenuView.setVisibility(View.VISIBLE);
    showSocialButton();
    mainMenuButton.setVisibility(View.VISIBLE);
    
    updateSaleTag();
  }

  /**
   * The bar width is 88 dp times density times the fraction toward the next karma level. Example:
   * density 1.5 and fraction 0.5 give 66 px. Both level labels show the same level, and only one
   * of the max or low level views is visible.
   */
  public void updateKarmaBar(int karma) {
    int level = KarmaHelper.getKarmaLevel(karma);
    karmaBarMaxLevelLabel.setText(String.format("%d", level));
    karmaBarLabel.setText(String.format("%d", level));
    
    final float KarmaBarMaxLen = 88;
    final float density = getResources().getDisplayMetrics().density;
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)karmaBarView.getLayoutParams();  
    p.width = (int)(KarmaBarMaxLen * density * KarmaHelper.getKarmaPercentToNextLevel(karma));
    karmaBarView.setLayoutParams(p);
    
    if (KarmaHelper.isKarmaLevelAtMax(level)) {
      karmaMaxLevelView.setVisibility(View.VISIBLE);
      karmaLowLevelView.setVisibility(View.INVISIBLE);
    } else {
      karmaMaxLevelView.setVisibility(View.INVISIBLE);
      karmaLowLevelView.setVisibility(View.VISIBLE);
    }
  }

  public void showCategory(View view) {
    // Any pending market touch replay is cancelled before the category picker opens.
    SelectionHelper.instance().cancelMarketReplay();
    Intent intent = CallCenter.getActivityIntent(this,"CategoryActivity" );
    this.startActivity(intent, R.anim.slide_up,AppBase.menuSlideOutSound);
  }
  
  public void showPlowMode() {
    showActionModeMenu(R.drawable.plow_button);
    hideToolMenu();
  }

  public void showHarvestMode() {
    showActionModeMenu(R.drawable.harvest_button);
    hideToolMenu();
  }
  
  /**
   * Sell and Move share one edit menu, so selecting one button clears the other.
   */
  void showSellMode() {
    editSellButton.setSelected(true);
    editMoveButton.setSelected(false);
  }
  
  /**
   * Unlike showMoveMode, this also shows the thumbnail of the item being placed from storage.
   */
  public void showStorageMode() {
    editSellButton.setSelected(false);
    editMoveButton.setSelected(true);
    
    showStorageItemButton();
    showInfoMessage("Tap on empty land to place", 0, 3);
  }
  
  void showMoveMode() {
    editSellButton.setSelected(false);
    editMoveButton.setSelected(true);
  }
  
  public void showStorage(View view) {
    // StorageActivity reads these back-navigation entries from CallCenter; they must be set before
    // the intent is built.
    CallCenter.set("StorageActivity", "onBackEnterAnimation", 0);
    CallCenter.set("StorageActivity", "onBackExitAnimation", R.anim.slide_in_to_right);
    CallCenter.set("StorageActivity", "onBackPageName", "GameActivity");
    
    Intent intent = CallCenter.getActivityIntent(this,"StorageActivity" );
    this.startActivity(intent, R.anim.slide_out_from_right, AppBase.menuSlideOutSound);
  }
  
  public void socialButtonTapped(View view) {
    Intent intent = CallCenter.getActivityIntent(this,"SocialActivity" );
    this.startActivity(intent, R.anim.slide_right,AppBase.menuSlideOutSound);
  }

  /**
   * Restores the home HUD and hides every visitor widget that showFriendMenu turned on.
   */
  public void showMyFarm() {
    topHeaderView.setVisibility(View.VISIBLE);
    toolMenuView.setVisibility(View.VISIBLE);
    
    visitorHeader.setVisibility(View.INVISIBLE);
    commentButton.setVisibility(View.INVISIBLE);
    friendMenuView.setVisibility(View.INVISIBLE);
    karmaView.setVisibility(View.INVISIBLE);
    updateNoticeButton();
    
    showInfoMessage("Welcome Home!", 1, 2);
  }
  
  public void updateWateringLabel(int water) {
    // StringUtil.stringWithAmount formats the count, as for the cash and favor buttons.
    wateringLabel.setText(  StringUtil.stringWithAmount(water));
  }

  public void wateringButtonTapped() {
    showInfoMessage(getResources().getString(R.string.tap_to_water), 1, 2);
  }
  
  public void showNavigationView() {
    // The social button and the game-app overlay stay hidden throughout the tutorial.
    int vis = TutorialParser.getInstance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE;
    socialButton.setVisibility(vis);
    if (misaVikContentView != null) misaVikContentView.setVisibility(vis);
  }
  
  public void hideNavigationView() {
    socialButton.setVisibility(View.INVISIBLE);
    if (misaVikContentView != null) misaVikContentView.setVisibility(View.INVISIBLE);
  }
  
  //==========================================================================
  // Lifecycle
  
  protected TextView infoLabel;
  protected Button cashButton, favorButton, experienceButton;
  protected TextView levelLabel;
  protected View experienceBarBackgr;
  protected View experienceBarView;
  protected ImageButton socialButton;
  protected Button toolMenuButton;
  protected TextView cropInfoTitle, toolLabel;
  public Button marketButton;
  protected Button modeActionButton;
  protected Button exitMarketModeButton;
  protected S8ImageView marketMenuItemImageView;
  protected TextView wateringLabel;
  protected Button cameraButton, utilityButton;
  protected View utilityMenuView;
  protected ImageButton neighborGiftingButton, myGiftsButton;
  public Button mainMenuButton;
  protected Button exitEditModeButton, editSellButton, editMoveButton;
  protected Button commentButton;
  protected TextView visitorLevelLabel, visitorNameLabel, giftingLabel, myGiftsLabel;
  public Button visitorHomeButton;
  protected Button visitorSocialButton;
  public ImageView visitorHomeArrowView;
  protected View karmaView, karmaLowLevelView, karmaMaxLevelView;
  protected View karmaBarBackgr, karmaBarView;
  protected TextView karmaBarLabel, karmaBarMaxLevelLabel;
  protected View navigationView;
  protected S8ImageView storageItemImageView, hotTipImageView;
  protected TextView buildLabel, framesPerSecLabel;
  protected View hotTipView;
  protected S8ImageButton noticeButton;
  protected Button toggleSoundButton;
  protected Button happinessImageView, populationButton;
  protected S8ImageButton misaVikButton;
  protected Toast activeToast = null;

  public boolean fadeAllButDisplays;
  public boolean fadeAllButRacks;
  
  // flag indicating whether we are in tool menu mode
  public boolean toolMenuOpen;
  public float toolsOffset;
  
  // hold the last currency status (one of long or float num) in order to compare the different value
  protected long   oldCashValue;
  protected int oldFavorValue;
  protected int oldExperienceValue;
  protected int    oldPopulationValue;
  protected int    oldHappinessValue;
  protected boolean wasQuestButtonShown;
  protected String hotTipImageUrl;
  /**
   * Remaining animation budget, reset to HUD_ANIMATION_LENGTH by showAnimatedLabel and used up by
   * coinsAnimation in HUD_ANIMATION_INTERVAL steps.
   */
  public int timeForCashAnimation;
  public int timeForExpAnimation;
  public TextView tutorialLabel;
  protected View tutorialView;
  
  protected ImageView favorSaleImageView;
  
  // animation for collecting cash & experience
  protected Queue<AnimatedLabelView> animatedLabelLoop = null;
  
  // animation for creating/updating cash & experience
  protected List<AnimatedLabelView> dynamicLabelLoop  = null;
  public Cell selectedCell;
  
  /**
   * Static, so it outlives each activity instance. saveGameStates and restoreGameStates do nothing
   * while it is null.
   */
  protected static Bundle savedStates = null;
  
  public boolean isCurrentGLThread() {
    // Before startOpenGL there is no GL thread, so every thread counts as the GL thread.
    return (glview == null) || glview.isCurrentGLThread();
  }
  
  /**
   * Missing keys come back as 0, false or null by Bundle defaults. The restored mode is not
   * applied here; initialize calls setMode(mode) to rebuild its UI.
   */
  protected void restoreGameStates() {
    if (GameActivityBase.savedStates != null) {
      hotTipImageUrl = GameActivityBase.savedStates.getString("hotTipImageUrl");
      oldCashValue = GameActivityBase.savedStates.getLong("oldCashValue");
      oldFavorValue = GameActivityBase.savedStates.getInt("oldFavorValue");
      oldExperienceValue = GameActivityBase.savedStates.getInt("oldExperienceValue");
      oldPopulationValue = GameActivityBase.savedStates.getInt("oldPopulationValue");
      oldHappinessValue = GameActivityBase.savedStates.getInt("oldHappinessValue");
      cachedCanGiftNeighbor = GameActivityBase.savedStates.getBoolean("cachedCanGiftNeighbor");
      oldCachedCanGiftNeighbor = GameActivityBase.savedStates.getBoolean("oldCachedCanGiftNeighbor");
      cachedIsForeignPlayerANeighbor = GameActivityBase.savedStates.getBoolean("cachedIsForeignPlayerANeighbor");
      unprocessedGiftCount = GameActivityBase.savedStates.getInt("unprocessedGiftCount");
      oldUnprocessedGiftCount = GameActivityBase.savedStates.getInt("oldUnprocessedGiftCount");
      currentOptionalNoticeIndex = GameActivityBase.savedStates.getInt("currentOptionalNoticeIndex");
      timeForCashAnimation = GameActivityBase.savedStates.getInt("timeForCashAnimation");
      timeForExpAnimation = GameActivityBase.savedStates.getInt("timeForExpAnimation");
      toolsOffset = GameActivityBase.savedStates.getFloat("toolsOffset");
      toolMenuOpen = GameActivityBase.savedStates.getBoolean("toolMenuOpen");
      mode = GameActivityBase.savedStates.getInt("mode");
      currentItemId = GameActivityBase.savedStates.getInt("currentItemId");
    }
  }
  
  /**
   * Writes the same keys that restoreGameStates reads; a key added to one must be added to the
   * other.
   */
  protected void saveGameStates() {
    if (GameActivityBase.savedStates != null) {
      GameActivityBase.savedStates.putString("hotTipImageUrl", hotTipImageUrl);
      GameActivityBase.savedStates.putLong("oldCashValue", oldCashValue);
      GameActivityBase.savedStates.putInt("oldFavorValue", oldFavorValue);
      GameActivityBase.savedStates.putInt("oldExperienceValue", oldExperienceValue);
      GameActivityBase.savedStates.putInt("oldPopulationValue", oldPopulationValue);
      GameActivityBase.savedStates.putInt("oldHappinessValue", oldHappinessValue);
      GameActivityBase.savedStates.putBoolean("cachedCanGiftNeighbor", cachedCanGiftNeighbor);
      GameActivityBase.savedStates.putBoolean("oldCachedCanGiftNeighbor", oldCachedCanGiftNeighbor);
      GameActivityBase.savedStates.putBoolean("cachedIsForeignPlayerANeighbor", cachedIsForeignPlayerANeighbor);
      GameActivityBase.savedStates.putInt("unprocessedGiftCount", unprocessedGiftCount);
      GameActivityBase.savedStates.putInt("oldUnprocessedGiftCount", oldUnprocessedGiftCount);
      GameActivityBase.savedStates.putInt("currentOptionalNoticeIndex", currentOptionalNoticeIndex);
      GameActivityBase.savedStates.putInt("timeForCashAnimation", timeForCashAnimation);
      GameActivityBase.savedStates.putInt("timeForExpAnimation", timeForExpAnimation);
      GameActivityBase.savedStates.putFloat("toolsOffset", toolsOffset);
      GameActivityBase.savedStates.putBoolean("toolMenuOpen", toolMenuOpen);
      GameActivityBase.savedStates.putInt("mode", mode);
      GameActivityBase.savedStates.putInt("currentItemId", currentItemId);
    }
  }
  
  @Override
  protected void onCreate() {
    super.onCreate();
    
    // Lets the hardware volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Cleared before any path can call initialize, so initialize always does its full setup on a
    // new instance.
    initialized = false;
    
    MusicController.instance().initialize();
    
    StoreManager.instance().setContext(this);
    
    // On first launch the title screen shows while login runs; otherwise the game was already
    // loaded and the screen is built at once.
    if(!AppBase.hasLoaded){
      showTitleScreen();
      AppBase.instance().login();
    }
    else
      initialize();
  }
  
  public void suggestFertilizeAll(){
    // check if has ReviveCrops mission suggested by server end
    LoginInfo loginInfo = GameContext.instance().loginInfo;
    // The dialog is offered only when the server flagged it and a fertilize-all item id is set;
    // the dialog shows that item's favor cost.
    if((loginInfo.suggestsFertilizeAll) &&
        (GameContext.instance().appConstants.fertilizeAllItemId != 0)) {
      Item fertilizeAllItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
      ReviveCropsDialogView confirmDialogView = new ReviveCropsDialogView(this,fertilizeAllItem.favorCost);
      confirmDialogView.show();
    }
  }
  
  //==========================================================================
  // Titlescreen Methods
  
  protected void showTitleScreen() {
    // The title screen becomes the whole content view until hideTitleScreen replaces it.
    titleScreenView = new TitleScreenView(this);
    setContentView(titleScreenView);
  }
  
  public void hideTitleScreen() {
    // setContentView with the GL view removes the title screen; each addContentView then stacks an
    // overlay above the earlier ones. The order is HUD, market, dynamic info, game apps, with game
    // apps topmost.
    if (glview != null)
      setContentView(glview);
    
    if (contentView != null)
      addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
    if (marketView != null)
      addContentView(marketView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
    if (dynamicInfoView != null)
      addContentView(dynamicInfoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
    if (misaVikContentView != null)
      addContentView(misaVikContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
    titleScreenView = null;
  }
  
  protected boolean checkSystemRequirements() {
    String message = null;
    // Check for screen size
    {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      // The screen must be at least 480 px wide and 320 px tall as currently reported. For
      // example, 800x480 passes and 400x800 fails. On failure, closing the dialog finishes the
      // activity.
      if ((dm.widthPixels < 480) || (dm.heightPixels < 320)) {
        message = String.format(getString(R.string.unsupported_screen_resolution), getString(R.string.app_name));
      }
    }
    
    if (message != null) {
      UnsupportedHardwareDialogView dialog = UnsupportedHardwareDialogView.getView(this, message);
      dialog.show(new DialogView.Delegate() {
        @Override
        public void dialogDidClose(View dialogView) {
          GameActivityBase.this.finish();
        }
      });
      return false;
    }
    
    return true;
  }
  
  protected void setUpDelegate() {}
  
  protected void startOpenGL() {
    // The GL view is created here but rendering starts only at the end of initialize.
    glview = new GLView(this);
    
    RawInputHandler.instance().orientation = 3;
    
    // the GL surface is laid out in landscape
    View view = getWindow().findViewById(android.R.id.content);
    int width = view.getWidth(), height = view.getHeight();
    // The longer side is always used as width. A 480x800 content area becomes 800x480 for the GL
    // view and ScreenMetrics.
    if (width < height) {
      int t = width;
      width = height;
      height = t;
    }
    glview.setViewSize(width, height);
    ScreenMetrics.setNativeDimensions(width, height);
  }
  
  public GLView getGLView() {
    return glview;
  }
  
  protected void initializeDynamicInfoView() {
    // Both dynamic views start GONE inside a fresh RelativeLayout; animated labels are added to
    // the same layout later.
    dynamicInfoView = new RelativeLayout(this);
    
    itemDetailsView = new ItemDetailsView(this);
    dynamicInfoView.addView(itemDetailsView);
    itemDetailsView.setVisibility(View.GONE);
    
    itemModifyView = new ItemModifyView(this);
    dynamicInfoView.addView(itemModifyView);
    itemModifyView.setVisibility(View.GONE);
  }
  
  protected void initializeMisavikView() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    misaVikContentView = (ViewGroup)inflater.inflate(R.layout.game_activity_misavik, null, false);
    misaVikButton = (S8ImageButton)misaVikContentView.findViewById(R.id.misavik_button);
    // The button image comes by name from the UI image path, and the list is filled from
    // GameContext.availableGameApps.
    misaVikButton.setImageUrl(ImageUtilExtensions.uiImagePathWithName("misavik_button_image"));
    
    misaVikView = (GameAppListView)misaVikContentView.findViewById(R.id.game_app_list);
    misaVikView.setup(GameContext.instance().availableGameApps);
  }
  
  protected void initializeContentView() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = (ViewGroup)inflater.inflate(R.layout.main_activity, null, false);
    
    infoMessageView = contentView.findViewById(R.id.info_message_view);
    infoMessageLabel = (TextView)contentView.findViewById(R.id.info_message_label);
    infoMessageView.setVisibility(View.GONE);
    
    topHeaderView = contentView.findViewById(R.id.top_header_view);
    infoLabel = (TextView)contentView.findViewById(R.id.info_label);
    infoLabel.setVisibility(View.INVISIBLE);
    cashButton = (Button)contentView.findViewById(R.id.cash_button);
    favorButton = (Button)contentView.findViewById(R.id.favor_button);
    experienceButton = (Button)contentView.findViewById(R.id.experience_button);
    levelLabel = (TextView)contentView.findViewById(R.id.level_label);
    experienceBarBackgr = contentView.findViewById(R.id.experience_bar_backgr);
    experienceBarView = contentView.findViewById(R.id.experience_bar_view);
    
    socialButton = (ImageButton)contentView.findViewById(R.id.social_button);
    
    toolMenuView = contentView.findViewById(R.id.tool_menu_view);
    toolMenuButton = (Button)contentView.findViewById(R.id.tools_button);
    marketMenuItemImageView = (S8ImageView)contentView.findViewById(R.id.market_menu_item_image_view);
    // Tapping the market thumbnail opens the market or the category picker depending on the
    // AppBase flags. If neither flag is set, the tap does nothing.
    marketMenuItemImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(AppBase.FARM_STORY())
          showMarket();
        else if (AppBase.HAS_CATEGORY_ACTIVTIY())
          showCategory(null);
      }
    });
    
    modeActionButton = (Button)contentView.findViewById(R.id.mode_action_button);
    mainMenuButton = (Button)contentView.findViewById(R.id.main_menu_button);
  
    visitorHeader = contentView.findViewById(R.id.visitor_header);
    
    visitorLevelLabel = (TextView)contentView.findViewById(R.id.visitor_level_label);
    visitorNameLabel = (TextView)contentView.findViewById(R.id.visitor_name_label);
    visitorHomeButton = (Button)contentView.findViewById(R.id.visitor_home_button);
    friendMenuView = contentView.findViewById(R.id.friend_menu_view);
    commentButton = (Button)contentView.findViewById(R.id.comments_button);
    wateringLabel = (TextView)contentView.findViewById(R.id.watering_label);
    neighborGiftingButton = (ImageButton)contentView.findViewById(R.id.neighbor_gifting_button);
    // The gifting, watering, favor, my-gifts and notice buttons get listeners in code; other
    // buttons are left to the layout.
    neighborGiftingButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        giftingButtonTapped();
      }
    });
    contentView.findViewById(R.id.watering_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        wateringButtonTapped();
      }
    });
    favorButton.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        goToFPStore();
      }
    });
    
    karmaView = contentView.findViewById(R.id.karma_view);
    karmaLowLevelView = contentView.findViewById(R.id.karma_low_level_view);
    karmaMaxLevelView = contentView.findViewById(R.id.karma_max_level_view);
    karmaBarView = contentView.findViewById(R.id.karma_bar_view);
    karmaBarBackgr = contentView.findViewById(R.id.karma_bar_backgr);
    karmaBarLabel = (TextView)contentView.findViewById(R.id.karma_bar_label);
    karmaBarMaxLevelLabel = (TextView)contentView.findViewById(R.id.karma_bar_max_level_label);
    
    myGiftsView = contentView.findViewById(R.id.my_gifts_view);
    myGiftsButton = (ImageButton)contentView.findViewById(R.id.my_gifts_button);
    myGiftsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View sender) {
        myGiftsButtonPressed();
      }
    });
    myGiftsLabel = (TextView)contentView.findViewById(R.id.my_gifts_label);
    
    noticeButton = (S8ImageButton)contentView.findViewById(R.id.notice_button);
    noticeButton.setOnClickListener ( new View.OnClickListener() {
      public void onClick(View v) {
        showNoticeDialog();
      }
    });
    
    marketButton = (Button)contentView.findViewById(R.id.market_button);
    editMenuView = contentView.findViewById(R.id.edit_menu_view);
    exitEditModeButton = (Button)contentView.findViewById(R.id.exit_edit_mode_button);
    editMoveButton = (Button)contentView.findViewById(R.id.edit_move_button);
    editSellButton = (Button)contentView.findViewById(R.id.edit_sell_button);

    // In the default, the menu is not visible
    visitorHeader.setVisibility(View.INVISIBLE);
    friendMenuView.setVisibility(View.INVISIBLE);
    commentButton.setVisibility(View.INVISIBLE);
    karmaView.setVisibility(View.INVISIBLE);
    editMenuView.setVisibility(View.INVISIBLE);
    
    tutorialView = contentView.findViewById(R.id.tutorial_view);
    tutorialLabel = (TextView)contentView.findViewById(R.id.tutorial_label);
    visitorHomeArrowView = (ImageView) contentView.findViewById(R.id.tutorial_home_arrow);
    tutorialView.setVisibility(View.INVISIBLE);
    visitorHomeArrowView.setVisibility(View.INVISIBLE);
    
    favorSaleImageView = (ImageView)contentView.findViewById(R.id.sale_tag);
    // Called last because updateSaleTag needs favorSaleImageView, which is looked up just above.
    updateSaleTag();
  }

  public void updateSaleTag() {
    // The sale tag shows only when the store has products on sale, no tutorial is running, and the
    // player is on their own board.
    if (StoreManager.instance().hasProductsOnSale() && !TutorialParser.getInstance().isUserInTutorial() && !GameContext.instance().isCurrentBoardForeign) {
      favorSaleImageView.setVisibility(View.VISIBLE);
    } else {
      favorSaleImageView.setVisibility(View.INVISIBLE);
    }
  }

  public void goToFPStore() {
    // The favor store is reachable only at level 3 or above and outside the tutorial; otherwise
    // the tap is ignored.
    if(GameContext.instance().userInfo.getLevel() >=3 && !TutorialParser.getInstance().isUserInTutorial())
      MarketActivity.goToFPStore(null);
  }

  public boolean isInitialized() {
    return initialized;
  }
  
  /**
   * The steps must run in this order: hook, GL view, overlays, notices, header, mode, view
   * stacking, bonus, rendering, queued GL events, flag. refreshHeader and setMode need the content
   * view widgets, and hideTitleScreen needs every overlay to exist.
   */
  public void initialize() {
    if (!initialized) {
      setUpDelegate();
      startOpenGL();
      
      initializeDynamicInfoView();
      initializeContentView();
      
      // The game app overlay is built only when apps are available, so misaVikContentView and
      // misaVikView may stay null.
      if ((GameContext.instance().availableGameApps != null) && (GameContext.instance().availableGameApps.size() > 0))
        initializeMisavikView();
      
      // make sure there is always a gift notice in the queue
      ArrayList<OptionalNotice> queue = GameContext.instance().optionalNotices;
      {
        boolean foundGiftNotice = false;
        for (OptionalNotice notice : queue) {
          if ((notice.action != null) && notice.action.startsWith("receiveGift:")) {
            foundGiftNotice = true;
            break;
          }
        }
        if (!foundGiftNotice) {
          OptionalNotice giftNotice = new OptionalNotice();
          giftNotice.action = "receiveGift:";
          queue.add(giftNotice);
        }
      }

      suggestFertilizeAll();
      
      refreshHeader();
      
      updateLevelBar(0.5f);
      
      // Reapplies the mode that restoreGameStates may have loaded, so its menus appear.
      setMode(mode);
      
      hideTitleScreen();
      
      LoginInfo loginInfo = GameContext.instance().loginInfo;
      // bonusCash is zeroed after the dialog opens so the shared login info cannot show the bonus
      // again.
      if (loginInfo.bonusCash > 0) {
        DailyBonusView dailyBonusView = new DailyBonusView(this, loginInfo.bonusCash, loginInfo.dailyBonusCount);
        dailyBonusView.show();
        loginInfo.bonusCash = 0;
      }
      
      // Rendering starts before the queued events are handed to the GL view. The list is then
      // cleared, and any later events go straight to glview through queueGLEvent.
      glview.startRendering();
      glview.requestRender();
      for (Runnable event: queuedGLEvents)
        glview.queueEvent(event);
      queuedGLEvents.clear();
      
      initialized = true;
    }
  }
  
  public void releaseOpenGLResource() {
    if (glview != null)
      glview.releaseResource();
  }
  
  public void refreshOpenGLResource() {
    if (glview != null)
      glview.refreshResource();
  }

  /**
   * Holds GL work requested before startOpenGL; initialize drains it.
   */
  private List<Runnable> queuedGLEvents = new ArrayList<Runnable>();
  public void queueGLEvent(Runnable event) {
    if (glview != null)
      glview.queueEvent(event);
    else
      queuedGLEvents.add(event);
  }
  
  public void renderGLFrame() {
    if (glview != null)
      glview.requestRender();
  }
  
  public boolean isActive() {
    return active;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Rendering stopped in onStop resumes here, and the game-app list is rebuilt from the current
    // app data.
    if (glview != null)
      glview.startRendering();
    
    if (misaVikView != null)
      misaVikView.setup(GameContext.instance().availableGameApps);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Before initialize the flag still changes, but the HUD and the update rate are left alone.
    active = true;
    if (initialized) {
      if (contentView != null)
        contentView.setEnabled(true);
      if (dynamicInfoView != null)
        dynamicInfoView.setEnabled(true);
      // The game loop runs at 30.0f while the screen is active and drops to 6.0f in onPause.
      GameController.instance().setUpdateRate(30.0f);
      showHUD();
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    active = false;
    if (initialized) {
      if (contentView != null)
        contentView.setEnabled(false);
      if (dynamicInfoView != null)
        dynamicInfoView.setEnabled(false);
      GameController.instance().setUpdateRate(6.0f);
      hideHUD();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // GameController is told the game stopped only after loading has completed.
    if (AppBase.hasLoaded) {
      GameController.instance().gameStopped();
    }

    if (glview != null)
      glview.stopRendering();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // the menu key opens the main menu, unless offline or in tutorial
    
    if(AppBase.isNetworkAlive && isInitialized() && !TutorialParser.getInstance().isUserInTutorial()) {
      exitEditMode(null);
      showMainMenu(null);
    }
    
    return false;
  }

  @Override
  public void onBackPressed() {
    // ViewUtil gets the first chance to consume back, for example to close an overlay. The checks
    // below then unwind one layer per press: market tab mode, active mode, game-app list, foreign
    // board, and finally the exit prompt.
    if (!ViewUtil.handleBackPressed()) {
      if (initialized) {
        if (isMarketTabMode()) {
          hideMarketTabMode();
          return;
        } else if (mode != GameMode.GameModeNone) {
          setMode(GameMode.GameModeNone);
          return;
        } else if ((misaVikView != null) && (misaVikView.getVisibility() == View.VISIBLE)) {
          misaVikView.setVisibility(View.GONE);
          return;
        } else if (GameContext.instance().isCurrentBoardForeign) {
          gotoMyFarm(null);
          return;
        }
      }
      exit();
    }
  }
  
  public void exit() {
    // The dialog is built on AppBase's current activity rather than on this one.
    AlertDialog.Builder builder = new AlertDialog.Builder( AppBase.instance().currentActivity());
    builder.setMessage("Are you sure you want to exit?")
    .setCancelable(false)
    .setPositiveButton("Yes",new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int id) {
        if(AppBase.hasLoaded) {
          // Pending changes are flushed first. If change events remain, the process exits only
          // after applyChanges answers; otherwise it exits at once.
          GameController.instance().flushPendingStateChanges();
          
          // send pending changes to the server before quitting
          if (GameContext.instance().hasChangeEvents()) { 
            StormApi.instance().applyChanges( new StormApiRequestDelegate() {
              public void apiCalledWithResult(StormHashMap parameters) {
                ViewUtil.setProcessing(false);
                System.exit(0);
              }
            });
            ViewUtil.setProcessing(true);
          } else {
            System.exit(0);
          }
        } else {
          System.exit(0);
        }
      }
    })
    .setNegativeButton("No",new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  public void refreshHeader() {
    // Level-up checks run first so the level shown and the level bar use the updated level.
    GameController.instance().checkIfUserLeveledUp();
    
    UserInfo userInfo = GameContext.instance().userInfo;

    if (userInfo != null) {    
      infoLabel.setVisibility(View.INVISIBLE);
      
      cashButton.setText(StringUtil.stringWithAmount(userInfo.cash));
      favorButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
      experienceButton.setText(StringUtil.stringWithAmount(userInfo.experience));

      levelLabel.setText(String.format("%d", userInfo.getLevel()));
      
      if ((populationButton != null) && (happinessImageView != null)) {
        // Population and happiness are redrawn only when one of them changes. The icon comes from
        // happiness divided by population, or the neutral constant when population is 0. Example:
        // 30 / 40 gives a ratio of 0.75.
        if ((userInfo.population != oldPopulationValue) ||
            (userInfo.happiness != oldHappinessValue)) {
          oldPopulationValue = userInfo.population;
          populationButton.setText(StringUtil.stringWithAmount(oldPopulationValue));
          
          oldHappinessValue = userInfo.happiness;
          float ratio = (oldPopulationValue > 0) ? ((float)oldHappinessValue / (float)oldPopulationValue) : GameContext.instance().appConstants.happinessNeutral;
          String icon = UserInfo.happinessIconForRatio(ratio);
          happinessImageView.setBackgroundResource(ImageUtil.getResourceIdByName(icon));
        }
      }
      
      if (userInfo.getLevel() >= 2) {
        // Progress is measured between the last two schedule entries. Example: level 3 with
        // schedule [10, 30, 60] uses 30 and 60, so 45 experience gives (45 - 30) / (60 - 30) =
        // 0.5. At level 1 the bar is experience / schedule[0].
        int levelAmount0 = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 2);
        int levelAmount1 = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);
        updateLevelBar((float)(userInfo.experience - levelAmount0) / (float)(levelAmount1 - levelAmount0));
      } else {
        int levelAmount = (Integer)GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);
        updateLevelBar((float)userInfo.experience / (float)levelAmount);
      }
    }
    
    updateNoticeButton();
    updateNeighborGiftingButton();
  }

  public void setEditMode(View view) {
    hideToolMenu();
  }
  
  public void updateLevelBar(float percentage) {
    // Only values above 1 are clamped. The bar width is the background width times the fraction,
    // so a 200 px background at 0.5 gives 100 px, placed at the background's x and y.
    percentage = (percentage > 1.0f) ? 1.0f : percentage;
    
    AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)experienceBarBackgr.getLayoutParams();
    experienceBarView.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(params.width * percentage), params.height, params.x, params.y));
  }
  
  public void showHUD() {
    // content_view is looked up through the activity's whole view tree, not through contentView.
    findViewById (R.id.content_view).setVisibility (View.VISIBLE);
    
    showMisaVikButton();
  }
  
  public void hideHUD() {
    findViewById (R.id.content_view).setVisibility (View.INVISIBLE);
    
    hideMisaVikButton();
  }
  
  public Queue<AnimatedLabelView> getAnimatedLabelLoop() {
    // The pool's four labels are added to dynamicInfoView once, when first requested, so
    // dynamicInfoView must already exist.
    if(animatedLabelLoop == null) {
      animatedLabelLoop = new LinkedList<AnimatedLabelView>();

      animatedLabelLoop.add( new AnimatedLabelView(this) );
      animatedLabelLoop.add( new AnimatedLabelView(this) );
      animatedLabelLoop.add( new AnimatedLabelView(this) );
      animatedLabelLoop.add( new AnimatedLabelView(this) );
  
      for(AnimatedLabelView label : animatedLabelLoop)
        dynamicInfoView.addView(label);
    }
    
    return animatedLabelLoop;
  }
  
  public void addNewAnimatedLabel(List<Long> rewards, Vertex worldPoint){
    // A new label is created and attached on each call but not animated; it plays only when
    // showDynamicAnimatedLabels runs.
    AnimatedLabelView animationLabel = new AnimatedLabelView(this);
    
    animationLabel.setupAnimatedLabel(rewards, worldPoint);
    dynamicInfoView.addView(animationLabel);
    
    if(dynamicLabelLoop ==null) 
      dynamicLabelLoop = new LinkedList<AnimatedLabelView>();
    
    dynamicLabelLoop.add(animationLabel);
  }
  
  /**
   * Shows the labels added since the last call, if any. Clearing the list makes the next batch
   * start empty.
   */
  public void showDynamicAnimatedLabels(){
    if(dynamicLabelLoop == null)
      return;

    // Iterate the list to show all the items
    for(AnimatedLabelView view : dynamicLabelLoop)
      view.playAnimation();
    
    // Setting the list to null rather than clearing it lets the next addNewAnimatedLabel call
    // start a new list. The views already played stay attached to dynamicInfoView.
    dynamicLabelLoop = null;
  }
  
  public void showAnimatedLabel(List<Long> rewards, Vertex worldPoint) {
    // Takes the head of the pool and puts it back at the tail, so calls cycle through the four
    // labels; the fifth call reuses the first label.
    AnimatedLabelView label = getAnimatedLabelLoop().poll();
    getAnimatedLabelLoop().offer(label);
    label.setupAnimatedLabel(rewards, worldPoint);
    label.playAnimation();
  }
  
  public void showAnimatedLabel(long cashValue, long gemsValue, long experienceValue, long karmaValue, Vertex worldPoint) {
    showAnimatedLabel(cashValue, gemsValue, experienceValue, karmaValue, 0L, worldPoint);    
  }
  
  public void showAnimatedLabel(long cashValue, long gemsValue, long experienceValue, long karmaValue, long waterValue, Vertex worldPoint) {
    AnimatedLabelView label = getAnimatedLabelLoop().poll();
    getAnimatedLabelLoop().offer(label);
    label.initialize();
    
    if (cashValue != 0) {
      // The format "%+,d" always shows a sign and grouping, so 1500 becomes "+1,500" and -20
      // becomes "-20". Zero values are left blank.
      label.setCoins(String.format("%+,d", cashValue));
      // start the animation of adding cash to cash button
      timeForCashAnimation = HUD_ANIMATION_LENGTH;
    }
    
    if (gemsValue != 0)
      label.setGems(String.format("%+,d", gemsValue));
    
    if (experienceValue != 0) {
      label.setExperience(String.format("%+,d", experienceValue));
      // start the animation of adding exp to exp button
      timeForExpAnimation = HUD_ANIMATION_LENGTH;
    }
    
    if (karmaValue != 0)
     label.setKarma(String.format("%+,d", karmaValue));
    
    if (waterValue != 0)
      label.setWater(String.format("%+,d", waterValue));

    // The caller's vertex is changed in place: it is snapped to the grid, then shifted by -0.25 on
    // x and z, before being converted to screen coordinates.
    worldPoint.snapToGrid();
    worldPoint.x -= 0.25f;
    worldPoint.z -= 0.25f;
    CGPoint location = DriveEngine.currentScene.screenCoordinatesForVertex(worldPoint);
    label.setCenter((int)(location.x), (int)(location.y));
    
    label.playAnimation();
  }
  
  public void setCurrentItemId(int itemId) {
    currentItemId = itemId;
  }
  
  // In plow mode (current or suggested), or when nothing is selected, item 2 is used;
  // otherwise the currently selected item.
  public int getCurrentItemId() {
    return ((currentItemId != 0) && (ConfirmModel.instance().getSuggestedMode() != GameMode.GameModeClear) &&
            (mode != GameMode.GameModeClear)) ? currentItemId : Item.ITEM_ID_CLEARED;
  }
  
  //==========================================================================
  // GameActivity Methods

  
  public void setPlantMode() {
  
  }
  
  /**
   * The tutorial may forbid leaving edit mode. Otherwise it is told the market mode ended, the
   * mode returns to None, and the tool menu closes.
   */
  public void exitEditMode(View view) {
    
    if (!TutorialParser.getInstance().canExitEditMode()) {
      showInfoMessage("You can't do that yet.", 1, 2);
      return;
    }
    
    TutorialParser.getInstance().marketModeExited();
    setMode(GameMode.GameModeNone);
    hideToolMenu();
  }
  
  public void showAllMarketTabs( ){
  
  }

  public void updateDetailsView() {
    // A visible details view is refreshed at most once per unit of timeSinceLastUpdate, here 1,
    // rather than on every call.
    if (ItemDetailsView.instance().getVisibility() == View.VISIBLE && ItemDetailsView.instance().timeSinceLastUpdate() >= 1) {
      ItemDetailsView.instance().refresh();
    }
  }
  
  public void sellCell(Cell cell) {
    Item itemHelper = Item.loadById(cell.itemId);
    
    // Only items with no favor cost and a cash cost below the configured threshold sell without a
    // prompt. With a threshold of 1000, an item costing 500 sells at once; any favor cost opens
    // the confirmation dialog.
    if(itemHelper.favorCost <=0 &&  itemHelper.cost < GameContext.instance().appConstants.sellItemCostConfirmThreshold) {
      
      confirmedSellCell(cell);
      
    } else {
      ConfirmSellDialogView confirmDialogView = new ConfirmSellDialogView(this,cell);
      ViewUtil.showOverlay( confirmDialogView);
    }
  }
  
  /**
   * Sells the cell once confirmed, or directly when no confirmation is needed.
   * @param cell
   */
  public void confirmedSellCell(Cell cell) {
    // The reward shown is the change in cash across sellCell, taken from snapshots before and
    // after the sale.
    long oldCash = GameContext.instance().userInfo.cash;
    //Receive changes
    BoardManager.instance().sellCell(cell);
    //Animation
    Vertex worldPoint = cell.getPoint();
    
    showAnimatedLabel((GameContext.instance().userInfo.cash - oldCash), 0, 0 , 0 , worldPoint);
    ConfirmModel.instance().removeSuggestion();
    GameController.instance().setSelectedCell(null);
    ItemDetailsView.instance().update(null);
  }
  
  public void rotateCell(Cell cell) {
    Item item = cell.getItem();
    // The rotated variant is tested at the same point. If it fits, the cell is moved in place
    // under the rotated id and stays attached to the cursor.
    if (!BoardManager.instance().canMoveCell(cell, cell.getPoint(), item.getRotatedItem().id)) {
      showInfoMessage("This item can't be rotated here.  Try moving it first.", 1, 2);
    } else {
      BoardManager.instance().moveCell(cell, cell.getPoint(), item.getRotatedItem().id);
      Cursor.instance().setAttachedCell(cell);
      ItemModifyView.instance().update(cell);
    }
  }
  
  public void storeCell(Cell cell) {
    // The cursor and modify view are cleared only when BoardManager reports that the cell was
    // stored.
    if (BoardManager.instance().storeCell(cell)) {
      Cursor.instance().setAttachedCell(null);
      ItemModifyView.instance().hide();
    }
  }
  
  protected void updateMyGiftsButton() {
    if (myGiftsLabel == null) return;
    
    boolean becomeInvisible = true;
    if (!GameContext.instance().isCurrentBoardForeign && !isMarketTabMode()) {
      // Gifts are recounted only when the news map object changes. Resetting
      // oldUnprocessedGiftCount forces the label to be rewritten, and each entry in
      // "receivedGifts" must be a ReceivedGiftItem.
      if (cachedNews != GameContext.instance().news) {
        cachedNews = GameContext.instance().news;
        unprocessedGiftCount = 0;
        oldUnprocessedGiftCount = 0;
        List<?> receivedGifts = (cachedNews == null) ? null : cachedNews.getArray("receivedGifts");
        if (receivedGifts != null) {
          for (Object o : receivedGifts) {
            ReceivedGiftItem gift = (ReceivedGiftItem)o;
            if (!gift.hasAcceptedGift) {
              unprocessedGiftCount++;
            }
          }
        }
      }

      if (unprocessedGiftCount > 0) {
        if (oldUnprocessedGiftCount != unprocessedGiftCount) {
          myGiftsLabel.setText(String.format("%d", unprocessedGiftCount));
          oldUnprocessedGiftCount = unprocessedGiftCount;
        }
        becomeInvisible = false;
      }
    }
    
    // The gifts view is hidden on foreign boards, in market tab mode, or when there are no
    // unaccepted gifts.
    myGiftsView.setVisibility(becomeInvisible ? View.INVISIBLE : View.VISIBLE);
  }
  
  protected void updateNoticeButton() {
    // Both widgets start hidden, and the scan below shows at most one of them.
    noticeButton.setVisibility(View.INVISIBLE);
    myGiftsView.setVisibility(View.INVISIBLE);
    
    // No notices for tutorial or foreign players
    if (GameContext.instance().isCurrentBoardForeign || TutorialParser.getInstance().isUserInTutorial())
      return;
    
    currentOptionalNoticeIndex = -1;
    ArrayList<OptionalNotice> queue = GameContext.instance().optionalNotices;
    for (int index = 0; (queue != null) && (index < queue.size()); ++index) {
      OptionalNotice notice = queue.get(index);
      
      // A gift entry either wins, when the gifts view turns visible, or is skipped so a later
      // notice can show. Example: with queue [receiveGift:, news] and no gifts, the notice button
      // shows and the index becomes 1.
      if ((notice.action != null) && notice.action.startsWith("receiveGift:")) {
        updateMyGiftsButton();
        if (myGiftsView.getVisibility() != View.VISIBLE)
          continue;
        else
          break;
      }
      
      // An empty or missing icon falls back to the built-in news button image.
      if ((notice.icon == null) || (notice.icon.length() == 0))
        noticeButton.setImageResource(R.drawable.notice_news_button);
      else
        noticeButton.setImageUrl(notice.icon);
      noticeButton.setVisibility(View.VISIBLE);
      
      currentOptionalNoticeIndex = index;
      break;
    }
  }
  
  protected void showNoticeDialog() {
    if (!AppBase.hasLoaded || (currentOptionalNoticeIndex < 0))
      return;
    
    ArrayList<OptionalNotice> queue = GameContext.instance().optionalNotices;
    OptionalNotice notice = queue.get(currentOptionalNoticeIndex);
    // Missing header, button or action values fall back to defaults before the dialog is built.
    String headerImage = ((notice.headerImage != null) && (notice.headerImage.length() > 0)) ? notice.headerImage : "header_success.png";
    String buttonImage = ((notice.buttonImage != null) && (notice.buttonImage.length() > 0)) ? notice.buttonImage : "";
    String action = ((notice.action != null) && (notice.action.length() > 0)) ? notice.action : "";
    
    MessageDialogView dialog = MessageDialogView.getView(this, headerImage, notice.text, null, buttonImage, action);
    dialog.show();

    // The shown notice is removed from the shared queue, and the button is then recomputed for the
    // next one.
    queue.remove(currentOptionalNoticeIndex);
    
    updateNoticeButton();
  }

  public void showSocialButton() {
    socialButton.setVisibility(TutorialParser.getInstance().isUserInTutorial() ? View.INVISIBLE :  View.VISIBLE);
  }
  
  public void hideSocialButton() {
    socialButton.setVisibility(View.INVISIBLE);
  }
  
  protected void myGiftsButtonPressed() {
    if (AppBase.hasLoaded) {
      // The profile screen opens on its news feed section, where received gifts are listed.
      CallCenter.set("ProfileActivity", "currentSection", "newsfeed");
      Intent intent = CallCenter.getActivityIntent(this,"ProfileActivity" );
      this.startActivity(intent, R.anim.slide_right,AppBase.menuSlideOutSound);
    }    
  }
  
  protected void updateNeighborGiftingButton() {
    boolean becomeInvisible = true;
    if (GameContext.instance().isCurrentBoardForeign) {
      int backgroundImage = R.drawable.gifting_send_gift_button;
      
      // The neighbor list is rescanned only when the visited profile or the group member list
      // object changes. A match on accountId marks the player as a neighbor and reads
      // "canSendGift".
      if ((cachedForeignProfileInfo != GameContext.instance().foreignProfileInfo) ||
          (cachedGroupMembers != GameContext.instance().groupMembers)) {
        cachedCanGiftNeighbor = false;
        cachedIsForeignPlayerANeighbor = false;
        cachedForeignProfileInfo = GameContext.instance().foreignProfileInfo;
        cachedGroupMembers = GameContext.instance().groupMembers;
        
        if ((cachedForeignProfileInfo != null) && (cachedGroupMembers != null)) {
          for (Object item : cachedGroupMembers) {
            StormHashMap neighbor = (StormHashMap)item;
            
            if (cachedForeignProfileInfo.accountId == neighbor.getInt("accountId")) {
              cachedIsForeignPlayerANeighbor = true;
              
              cachedCanGiftNeighbor = neighbor.getBoolean("canSendGift");
              
              if (cachedCanGiftNeighbor)
                backgroundImage = R.drawable.gifting_send_gift_button;
              else            
                backgroundImage = R.drawable.gifting_send_gift_button_disabled;
              neighborGiftingButton.setVisibility(View.VISIBLE);
              neighborGiftingButton.setImageResource(backgroundImage);
              break;
            }
          }
        }
      }
      
      if (cachedIsForeignPlayerANeighbor) {
        // The button image is swapped only when the can-gift state differs from
        // oldCachedCanGiftNeighbor.
        if (cachedCanGiftNeighbor != oldCachedCanGiftNeighbor) {
          if (cachedCanGiftNeighbor)
            backgroundImage = R.drawable.gifting_send_gift_button;
          else            
            backgroundImage = R.drawable.gifting_send_gift_button_disabled;
          neighborGiftingButton.setImageResource(backgroundImage);
        }
        
        becomeInvisible = false;
      }
    }
    
    // The button is shown only on a foreign board whose owner is a neighbor.
    neighborGiftingButton.setVisibility(becomeInvisible ? View.INVISIBLE : View.VISIBLE);
  }
  
  protected void giftingButtonTapped() {
    if (AppBase.hasLoaded) {
      if (cachedIsForeignPlayerANeighbor) {
        if (cachedCanGiftNeighbor) {
          // GiftActivity reads the recipient and close behavior from CallCenter, so these must be
          // set before the intent is built.
          CallCenter.set("GiftActivity", "recipientAccountId", cachedForeignProfileInfo.accountId);
          CallCenter.set("GiftActivity", "onClosePageName", "");
          CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
          
          Intent intent = CallCenter.getActivityIntent(this,"GiftActivity" );
          this.startActivity(intent, R.anim.slide_out_from_right,AppBase.menuSlideInSound);
        } else {
          MessageDialogView dialog = MessageDialogView.getView(this, "header_failure.png", String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", cachedForeignProfileInfo.name), "", "", "");
          dialog.show();
        }
      } else
        Log.e("Storm8", "How can this be triggered for non-neighbor??");
    }
  }
  
  public ViewGroup getContentView() {
    return contentView;
  }
  
  public ViewGroup getDynamicInfoView() {
    return dynamicInfoView;
  }
  
  public void showTutorial() {
    // Outside the tutorial the panel is always hidden; inside it, the panel is only shown, never
    // hidden, here.
    if (!TutorialParser.getInstance().isUserInTutorial()) {
      hideTutorial();
    } else if (tutorialView.getVisibility() == View.INVISIBLE) {
      tutorialView.setVisibility(View.VISIBLE);
    }
  }
  
  public void hideTutorial() {
    tutorialView.setVisibility(View.INVISIBLE);
  }

  public void setArrowHidden(boolean bHidden) {
    int vis = bHidden ? View.INVISIBLE : View.VISIBLE;
    // Visibility is set only when it would change.
    if (visitorHomeArrowView.getVisibility() != vis)
      visitorHomeArrowView.setVisibility(vis);
  }
  
  public ItemDetailsView getItemDetailsView() {
    return itemDetailsView;
  }
  
  public ItemModifyView getItemModifyView() {
    return itemModifyView;
  }
  
  public void coinsAnimation() {
    UserInfo userInfo = GameContext.instance().userInfo;
    
    // If there are no more animation to show, stop the game loop selector
    if (userInfo.cash == oldCashValue) {
      // remove game loop for the animation
      timeForCashAnimation = 0;
      GameController.instance().removeGameLoopTimerSelector("coinsAnimation");
    } else {
      long cashStep = 0;
      if (timeForCashAnimation <= 0) {
        timeForCashAnimation = HUD_ANIMATION_LENGTH;
      }
      // Example: a gap of 700 with a fresh budget of 1500 gives 7 intervals and a step of 100, and
      // the budget becomes 1250. The steps go 100, 100, 100, 100, 100, and then the sixth call,
      // which brings the budget to 0, jumps the remaining 200.
      long num_intervals = ((long)Math.floor(timeForCashAnimation / HUD_ANIMATION_INTERVAL)) + 1;
      timeForCashAnimation = Math.max(0, (timeForCashAnimation - HUD_ANIMATION_INTERVAL));
      
      // Gaps smaller than the interval count move by 1 per call, so small changes still animate.
      if (Math.abs(userInfo.cash - oldCashValue) < num_intervals) {
        cashStep = (userInfo.cash > oldCashValue) ? 1L : (-1L);
      } else {
        cashStep = (long)Math.floor((userInfo.cash - oldCashValue)/num_intervals);
      }
      
      if (timeForCashAnimation == 0) {
        cashStep = (userInfo.cash - oldCashValue);
      }
      
      oldCashValue += cashStep;
      // Overshoot is clamped so the shown value never passes the real cash in the step's
      // direction.
      if ((((cashStep > 0) && (oldCashValue > userInfo.cash)) || ((cashStep < 0) && (oldCashValue < userInfo.cash)))) {
        oldCashValue = userInfo.cash;
      }
      // update the value
      cashButton.setText(StringUtil.stringWithAmount(oldCashValue));
    }
  }
  
  /*
   * Getter and Setter of mode
   */
  public boolean getMarketTabMode() {
    return marketTabMode;
  }
  
  public void setMarketTabMode() {
    // The flag is set before setMode(Move), so setMode skips showEditMode and the edit UI stays
    // hidden for market tabs.
    marketTabMode = true;
    setMode(GameMode.GameModeMove);
    
    topHeaderView.setVisibility(View.INVISIBLE);
    socialButton.setVisibility(View.INVISIBLE);
    mainMenuButton.setVisibility(View.INVISIBLE);
    marketButton.setVisibility(View.INVISIBLE);
    
    if (misaVikContentView != null) misaVikContentView.setVisibility(View.INVISIBLE);
    updateMyGiftsButton();

    if (cameraButton != null) cameraButton.setVisibility(View.INVISIBLE);
    if (navigationView != null) navigationView.setVisibility(View.INVISIBLE);
    
    // All cells are refreshed on entering and leaving this mode, since cell display can depend on
    // it.
    BoardManager.instance().refreshAllCells();
    updateSaleTag();
  }
  
  public void refreshMarketTabMode(){
    topHeaderView.setVisibility(View.INVISIBLE);
    socialButton.setVisibility(View.INVISIBLE);
    
    updateMyGiftsButton();

    if(cameraButton != null) cameraButton.setVisibility(View.INVISIBLE);
    if(navigationView != null) navigationView.setVisibility(View.INVISIBLE);
    // Sets the flag after hiding widgets, without changing mode or refreshing cells as
    // setMarketTabMode does.
    marketTabMode = true;
    
    updateSaleTag();
  }
  
  public boolean isMarketTabMode() {
    return marketTabMode;
  }
  
  public void hideMarketTabMode() {
    // Ends any active mode before the hidden HUD widgets are restored.
    setNoneMode();

    topHeaderView.setVisibility(View.VISIBLE);
    socialButton.setVisibility(View.VISIBLE);
    mainMenuButton.setVisibility(View.VISIBLE);
    marketButton.setVisibility(View.VISIBLE);
    
    if (misaVikContentView != null) misaVikContentView.setVisibility(View.VISIBLE);
    updateMyGiftsButton();

    if (cameraButton != null) cameraButton.setVisibility(View.VISIBLE);
    if (navigationView != null) navigationView.setVisibility(View.VISIBLE);
    marketTabMode = false;

    BoardManager.instance().refreshAllCells();
    // The tutorial is told the market closed without a selection.
    TutorialParser.getInstance().marketClosedNoSelection();
    
    updateSaleTag();
  }
  
  public void minimizeMarketTabs() {  }
  
  public boolean marketTabVisible() {
    return false;
  }
  
  public void setPlacingGroundTile(boolean value) {
    // The scene is marked dirty only when the value actually changes.
    if (placingGroundTile != value) {
      placingGroundTile = value;
      DriveEngine.currentScene.dirtyScene();
    }
  }
  
  public boolean isPlacingGroundTile() {
    return placingGroundTile;
  }

  public void setPlacingWallItems(boolean value) {
    if (placingWallItems != value) {
      placingWallItems = value;
      DriveEngine.currentScene.dirtyScene();
    }
  }
  
  public boolean isPlacingWallItems() {
    return placingWallItems;
  }
  
  public void misaVikButtonTapped(View view) {
    misaVikView.setVisibility(View.VISIBLE);
  }
  
  public void refreshQuestButton() {
    
  }
  
  public void startGameApp(String appId) {
    // If no activity handles the game app intent, the error is ignored; the app list overlay is
    // closed either way.
    try {
      Intent intent = CallCenter.getGameAppIntent(this, appId);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }
    
    if (misaVikView != null) misaVikView.setVisibility(View.GONE);
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // After initialize, keys that GameInputHandler accepts are queued for the game loop and
    // reported as handled; all others go to the default dispatch.
    if (initialized && GameInputHandler.instance().canConsume(event)) {
      GameInputHandler.instance().enqueueInput(event);
      return true;
    } 
    
    return super.dispatchKeyEvent( event);
  }
  
  public void setDisplayState(GameDisplayState state) {
    displayState = state;
    // A foreign board closes the tool and edit menus, and home rechecks notices. Other states only
    // record the value.
    switch (displayState) {
    case GameDisplayStateForeign:
      hideToolMenu();
      hideEditMenu();
      break;
    case GameDisplayStateHome:
      updateNoticeButton();
      break;
    default:
      break;
    }
  }

  public void refreshMisaVikButton() {
    // The app list is rebuilt only while both the list and its container are visible.
    if ((misaVikView != null) && (misaVikContentView != null) && (misaVikView.getVisibility() == View.VISIBLE) && (misaVikContentView.getVisibility() == View.VISIBLE))
      misaVikView.setup(GameContext.instance().availableGameApps);    
  }
}
