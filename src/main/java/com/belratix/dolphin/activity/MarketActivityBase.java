/*
 * Shows a paged, horizontally scrolling market of items for one category and subcategory, and
 * handles buying, closing and navigation from it. onCreate binds the views and sets viewIsReady,
 * and each onResume calls refresh. refresh then rebuilds currentItemList through
 * refreshForCategoryHelper and populateCurrentItemList and hands this object to the scroll view as
 * its adapter. The scroll view calls back getNumberOfItems, getItemViewClass and setupView, and it
 * reports page changes to onCurrentPageChanged. Purchases go through the static buyItem and
 * buyCrate to StormApi, and receiveBuyItemResponse refreshes whichever market activity is current
 * when the reply arrives.
 */
package com.belratix.dolphin.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.CrateItemView;
import com.belratix.dolphin.view.ItemSelectedProtocol;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.view.MarketItemView;
import com.belratix.dolphin.view.MarketLockedItemView;
import com.belratix.dolphin.view.MarketMasteryItemView;
import com.belratix.dolphin.view.MarketOfferItemView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses adjust layout, grid shape and item view classes by overriding the small getters
 * below. currentItemList, currentCategory, currentSubcategory and currentPage are the state shared
 * by the refresh path and the adapter callbacks.
 */
public class MarketActivityBase extends S8Activity implements Refreshable, S8ScrollView.Adapter, S8ScrollView.PageChangeListener, ItemSelectedProtocol, ItemUnlockedProtocol {

	protected View tutorialTopLevelView;
	protected View tutorialOverlay;
	public ImageView tutorialArrow;
	protected TextView tutorialLabel;

	protected ImageView tutorialSlot1Unlocked;
	protected ImageView tutorialSlot3Unlocked;
	protected ImageView tutorialSlotContractUnlocked;
	
	// views
	protected S8ScrollView scrollView;
	protected TextView limitExceededLabel;
	protected View limitExceededOverlay;
	protected S8ImageView titleImageView;
	
	protected Button cashButton;
	protected Button favorCashLabel;
	
	protected S8ImageButton subcategoryAllButton;
	protected S8ImageButton subcategory1Button;
	protected S8ImageButton subcategory2Button;
	protected S8ImageButton subcategory3Button;
	protected S8ImageButton subcategory4Button;
	
	protected ImageView leftScrollArrow;
	protected ImageView rightScrollArrow;
	protected BuyGemsView buyGemsView;
	
	
	protected Button cashLabel;
	
	protected S8PageControl pageControl;
	protected View tutorialView;

	/**
	 * Set only at the end of onCreate; refresh does nothing until then, so a refresh before the
	 * views are bound is skipped.
	 */
	protected boolean viewIsReady;

	public String currentSection;
	/**
	 * currentSubcategory starts at -1 and refresh raises it to 0 before the first load, so the
	 * first load counts as a move to a higher subcategory.
	 */
	public int currentCategory = 0, currentSubcategory = -1, currentPage = 0;
	public boolean fromActionMenu = false;
	/**
	 * Holds Item objects; adapter positions index straight into this list, so it must not change
	 * between setAdapter and the item setup callbacks.
	 */
	protected List<Object> currentItemList = new ArrayList<Object>();
	/**
	 * Target page name and animations used by goBack; subclasses or callers may overwrite these
	 * before the user leaves.
	 */
	public String onBackPageName = "CategoryActivity";
	public int onBackEnterAnimation = R.anim.flip_show;
	public int onBackExitAnimation = R.anim.flip_hide;
	/**
	 * An empty or null name makes forceClose simply finish this activity instead of opening
	 * another page.
	 */
	public String onClosePageName = "";
	public int onCloseEnterAnimation = 0;
	public int onCloseExitAnimation = R.anim.slide_down;
	
	public float getItemWidth() {
		return 150;
	}
	public float getItemHeight() {
		return 170;
	}
	public float getHorizontalSpacing() {
		return 0;
	}
	public float getVerticalSpacing() {
		return 0;
	}
	public float getContentPaddingLeft() {
		return 0;
	}
	public float getContentPaddingRight() {
		return 20;
	}
	public float getContentPaddingTop() {
		return 0;
	}
	public float getContentPaddingBottom() {
		return 0;
	}

	/**
	 * The adapter item count comes from the current filtered list, not from the whole item
	 * catalogue.
	 */
	public int getNumberOfItems(){
		return currentItemList.size();
	}
	
	public int getNumberOfPages(){
		return pageControl.getNumberOfPages();
	}
	
	public Class<? extends View> getItemViewClass(int position){
		return getItemViewClass(currentItemList.get(position));
	}
	
	/**
	 * The checks run in a fixed order and the first match wins: category 98, then the lock test,
	 * then crate, then mastery, then the default. For example, a crate item above the user's level
	 * that is not unlocked gets the locked view, not the crate view. The mastery view also needs
	 * the user's level to reach the configured minimum.
	 */
	public Class<? extends View> getItemViewClass(Object entry){
		Item item = (Item)entry;
		UserInfo userInfo = GameContext.instance().userInfo;
		
		return item.category == 98 ? MarketOfferItemView.class : 
			item.minLevel > userInfo.getLevel() && !item.isUnlocked() ? MarketLockedItemView.class : 
			item.rewardType == Item.ITEM_REWARD_TYPE_CRATE ? CrateItemView.class :
			userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery && item.hasItemMastery() ? MarketMasteryItemView.class : getDefaultItemViewClass();
	}
	
	/**
	 * Views that are not Setupable are left as the scroll view created them.
	 */
	public void setupView(int position, View view){
		if (view instanceof Setupable){
			((Setupable)view).setup(currentItemList.get(position));
		}
	}
	
	public void onNumberOfPageChanged(int newNumberOfPages){
		pageControl.setNumberOfPages(newNumberOfPages);
	}
	
	/**
	 * Set by changePage; nothing in this class reads it.
	 */
	boolean pageControlUsed;
	/**
	 * Keeps currentPage in step so a later refresh reopens on the same page. With 3 pages, page 0
	 * hides the left arrow and page 2 hides the right one; with a single page both arrows are
	 * hidden.
	 */
	public void onCurrentPageChanged(int newCurrentPage){
		currentPage = newCurrentPage;
		pageControl.setCurrentPage(newCurrentPage);
		if (leftScrollArrow != null) {
			if (pageControl.getCurrentPage() == 0) leftScrollArrow.setVisibility(View.INVISIBLE);
			else leftScrollArrow.setVisibility(View.VISIBLE);
		}
		if (rightScrollArrow != null) {
			if (pageControl.getCurrentPage() == pageControl.getNumberOfPages() - 1) rightScrollArrow.setVisibility(View.INVISIBLE);
			else rightScrollArrow.setVisibility(View.VISIBLE);
		}
	}
	
	public int getLayout(){
		return R.layout.market_activity;
	}
	
	public void onCreate() {
		super.onCreate();

		// getLayout is overridable, so each view lookup below is null-checked or tolerated where a
		// subclass layout may lack it.
		setContentView(getLayout());
		
		titleImageView = (S8ImageView)findViewById(R.id.header_image);

		scrollView = (S8ScrollView)findViewById(R.id.items_scrollview);
		if (scrollView != null) {
			scrollView.setHorizontalScrollBarEnabled(false);
			scrollView.setPageChangeListener(this);
		}
		
		leftScrollArrow = (ImageView)findViewById(R.id.left_scroll_button);
		rightScrollArrow = (ImageView)findViewById(R.id.right_scroll_button);
		
		pageControl = (S8PageControl)findViewById(R.id.items_pagecontrol);
		
		cashLabel = (Button)findViewById(R.id.cash_button);
		favorCashLabel = (Button)findViewById(R.id.favor_cash_button);
		// The favor button opens the gem store through the same static entry point as other
		// callers, so its level and tutorial checks apply here too.
		if (favorCashLabel != null) {
			favorCashLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goToFPStore(v);
				}
			});
		}
		subcategoryAllButton = (S8ImageButton)findViewById(R.id.subcategory_all_button);
		subcategory1Button = (S8ImageButton)findViewById(R.id.subcategory_1_button);
		subcategory2Button = (S8ImageButton)findViewById(R.id.subcategory_2_button);
		subcategory3Button = (S8ImageButton)findViewById(R.id.subcategory_3_button);
		subcategory4Button = (S8ImageButton)findViewById(R.id.subcategory_4_button);
		
		viewIsReady = true;
	}

	protected void onResume() {
		super.onResume();
		
		refresh();
	}

	/**
	 * ViewUtil gets the first chance to handle back, and only if it declines does the activity
	 * navigate to onBackPageName.
	 */
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) goBack(null);
	}
	public void hideBackButton(){
		View backButton = findViewById(R.id.back_button);
		if (backButton != null) backButton.setVisibility(View.INVISIBLE);
	}
	public void showBackButton(){
		View backButton = findViewById(R.id.back_button);
		if (backButton != null) backButton.setVisibility(View.VISIBLE);
	}
	
	public void setToCropCategory(){
		currentCategory = Item.ITEM_CATEGORY_CROP;
		currentSubcategory = 0;
	}
	
	protected Class<? extends View> getDefaultItemViewClass(){
		return MarketItemView.class;
	}
	
	/**
	 * Runs on every resume and after purchases, so it also re-reads cash and favor from the user
	 * info.
	 */
	public void refresh() {
		if (viewIsReady) {
			refreshCashAndFpLabel(null);
			View tutorialOverlayView = findViewById(R.id.tutorial_overlay_view);
			// The tutorial block runs only in layouts that include the overlay view. Single-item
			// mode locks scrolling and shows the overlay, and the subcategory buttons and arrows
			// stay unclickable for the whole tutorial.
			if (tutorialOverlayView != null) {
				ImageView buttonsToEnable[] = new ImageView[] {subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button, leftScrollArrow, rightScrollArrow};
				
				if (TutorialParser.getInstance().isMarketInSingleItemMode()) {
					scrollView.setEnabled(false);
					tutorialOverlayView.setVisibility(View.VISIBLE);
				}
				else {
					scrollView.setEnabled(true);
					tutorialOverlayView.setVisibility(View.INVISIBLE);
				}
				for (ImageView button : buttonsToEnable) button.setClickable(!TutorialParser.getInstance().isUserInTutorial());
			}
			
			if (currentSubcategory < 0) currentSubcategory = 0;
			refreshForCategory(currentCategory, currentSubcategory);
		}
	}
	public void refreshCashAndFpLabel(View v) {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (cashLabel != null) cashLabel.setText(StringUtil.stringWithAmount(userInfo.cash));
		if (favorCashLabel != null) favorCashLabel.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
	}
	
	void fadeInArrow() {}
	void fadeOutArrow() {}
	void playTapSound() {}
	
	/**
	 * Board expansion items are shown only if they make the board larger. On a 10 by 10 board, a
	 * 12 by 8 expansion is shown, a 10 by 12 one is shown, and a 10 by 10 or 8 by 20 one is
	 * hidden. Spend-cash items need the user's level to reach minLevel. Any other item is shown
	 * when it has no group or is the group's lead item, where id equals group.
	 */
	public static boolean isItemVisible(Item item) {
		UserInfo userInfo = GameContext.instance().userInfo;
		if (item.rewardType == Item.ITEM_REWARD_TYPE_EXPAND_BOARD) {
			Board board = Board.currentBoard();
			return item.rewardValue > board.width || (item.rewardValue == board.width && item.rewardValue2 > board.height);
		}
		return (item.rewardType == Item.ITEM_REWARD_TYPE_SPEND_CASH) ? userInfo.getLevel() >= item.minLevel : item.group == 0 || item.id == item.group;
	}
	
	public void refreshForCategory(int category, int subcategory) {
		refreshForCategoryHelper(category, subcategory);	
	}
	
	/**
	 * Appends to currentItemList without clearing it, so the caller must clear first. Loot-flagged
	 * items never appear. In the featured category, the subcategory value is matched against the
	 * item's category instead of its subcategory. Subcategory 0 means all.
	 */
	public void populateCurrentItemList(int category, int subcategory){
		
		Collection<Item> allItems = GameContext.instance().items.values();
		for (Item item : allItems) {
			if ((item.flags & Item.ITEM_FLAG_LOOT)==0 && ((category == Item.ITEM_CATEGORY_FEATURED && item.featured && (item.category == subcategory || subcategory == 0)) ||
					(item.category == category && (item.subcategory == subcategory || subcategory == 0))) && isItemVisible(item)) {
				currentItemList.add(item);
			}
		}
		ItemBase.sortByDisplayOrder(currentItemList);
	}
	
	/**
	 * The slide animation is picked by comparing the new subcategory with the old one before the
	 * fields are overwritten. Moving from 1 to 3 slides up, from 3 to 1 slides down in, and the
	 * same subcategory gets no animation.
	 */
	public void refreshForCategoryHelper(int category, int subcategory) {
		
		int changeAnimation = 0;
		if (subcategory > currentSubcategory) changeAnimation = R.anim.slide_up;
		else if (subcategory < currentSubcategory) changeAnimation = R.anim.slide_down_in;
		
		currentCategory = category;
		currentSubcategory = subcategory;
				
		CategorySlot categorySlot = CategorySlot.loadById(category);
		
		setTitleImage(titleImageView, categorySlot);
		
		// get the items
		currentItemList.clear();
		populateCurrentItemList(category, subcategory);
		
		// A one-shot request set by goToCashStore opens on the page that holds the first
		// spend-cash item. With 3 items per row, index 7 gives page 7 / 3 = 2. The flag is cleared
		// so later refreshes keep the user's own page.
		if (requestScrollToCashItems) {
			currentPage = 0;
			for (int i = 0; i < currentItemList.size(); i++) {
				Item item = (Item)currentItemList.get(i);
				if (item.rewardType == Item.ITEM_REWARD_TYPE_SPEND_CASH) {
					currentPage = i / itemsPerRow();
					break;
				}
			}
			requestScrollToCashItems = false;
		}
		
		setupCategories(category);
		
		scrollView.setAdapter(this, currentPage, changeAnimation);
	}
	/**
	 * Looks up category slots under the keys "1" to "12", but only up to the map's size. Once the
	 * slot matching category is found, it fills the four subcategory buttons from its
	 * subcategories "1" to "4" and stops.
	 */
	public void setupCategories(int category) {
		HashMap<String, CategorySlot> categoriesDictionary = GameContext.instance().categorySlots;
		for (int i = 1; i < 13; i++) {
			if (i <= categoriesDictionary.size()) {
				CategorySlot categorySlot = categoriesDictionary.get(String.valueOf(i));
				if (categorySlot.id == category) {
					
					for (int j = 1; j <= 4; j++) {
						StormHashMap subcategory;
						subcategory = (StormHashMap)categorySlot.subcategories.get(String.valueOf(j));
						S8ImageButton button = null;
						if (j == 1) button = subcategory1Button;
						else if (j == 2) button = subcategory2Button;
						else if (j == 3) button = subcategory3Button;
						else if (j == 4) button = subcategory4Button;								
						
						Object subcategoryId = null;
						Object imagePath = null;
						
						if (subcategory!=null) {
							subcategoryId = subcategory.get("id");
							imagePath = subcategory.get("imagePath");
						}
						
						// Each button's tag becomes the subcategory id string, which
						// categoryButtonPressed and the shoulder-key handler later parse as an
						// int. Missing subcategories hide and disable their button.
						if (button != null) {
							if (subcategoryId != null) {
								button.setTag(String.valueOf(subcategoryId.toString()));
								button.setEnabled(true);
								button.setVisibility(View.VISIBLE);
								if (imagePath != null) button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath.toString()));
								
							}
							else {
								button.setEnabled(false);
								button.setVisibility(View.INVISIBLE);
							}
							
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * A loaded slot supplies its own header path. Without a slot, category 5 falls back to
	 * "header5.png", and category 0 passes a null file name.
	 */
	public void setTitleImage(S8ImageView titleImageView, CategorySlot category) {
		if (titleImageView != null) {
			String categoryImagePath = null;
			if (category != null) categoryImagePath = category.headerImagePath;
			else if (currentCategory != 0) categoryImagePath = "header" + currentCategory + ".png";
			
			titleImageView.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(categoryImagePath));
		}
	}
	
	public int rowsPerPage(){
		return 1;
	}
	
	/**
	 * Also used as the divisor that turns an item index into a page index when jumping to cash
	 * items.
	 */
	public int itemsPerRow(){
		return 3;
	}
	
	public int itemsPerPage(){
		return rowsPerPage() * itemsPerRow();
	}
	
	public void refreshItemView(View itemView) {
	}
	
	/**
	 * In single-item tutorial mode back does nothing, which keeps the user on the market.
	 */
	public void goBack(View button) {
		if (TutorialParser.getInstance().isMarketInSingleItemMode()) {}
		else {
			Intent intent = CallCenter.getActivityIntent(this, onBackPageName);
			transitToActivity(intent, onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
		}
	}
	
	/**
	 * The tutorial is told that the market closed without a selection before the screen changes.
	 * If the close target cannot be started, the activity just finishes with the same exit
	 * animation.
	 */
	public void forceClose() {
		if (TutorialParser.getInstance().isUserInTutorial()) TutorialParser.getInstance().marketClosedNoSelection();
		if(onClosePageName == null || onClosePageName.length() == 0) {
			finish(onCloseExitAnimation, AppBase.menuSlideInSound);
		} else {
			try {
				Intent intent = CallCenter.getActivityIntent(this, onClosePageName);
				transitToActivity(intent, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
			} catch (ActivityNotFoundException anf) {
				finish(onCloseExitAnimation, AppBase.menuSlideInSound);
			}
		}
		
	}
	public void dismissed(View button) {
		if (TutorialParser.getInstance().isMarketInSingleItemMode()) {
			return;
		} else {
			forceClose();
		}
	}
	
	/**
	 * Static because the reply may arrive after the user has left. The activity is looked up at
	 * reply time, the result dialog is always shown, and only a successful buy on a market screen
	 * resets it to page 0 and reloads its list.
	 */
	public static void receiveBuyItemResponse(StormHashMap dict) {
		ViewUtil.setProcessing(false);

		final Activity activity = AppBase.instance().currentActivity();
		
		DialogManager.instance().showDialog(activity ,dict);
		if(dict.getBoolean("success")){
			Activity current = AppBase.instance().currentActivity();
			if (current instanceof MarketActivityBase) {
				MarketActivityBase market = (MarketActivityBase)current;
				market.currentPage = 0;
				market.refresh();
			}
		}	
	}
	/**
	 * Turns the processing indicator on; receiveBuyItemResponse turns it off when the server
	 * replies.
	 */
	public static void buyItem(int itemId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().buyItem(itemId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap dict) {
				MarketActivityBase.receiveBuyItemResponse(dict);
			}
		});
	}
	public static void buyCrate(int itemId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().buyCrate(itemId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap dict) {
				MarketActivityBase.receiveBuyItemResponse(dict);
			}
		});
	}
	public void itemSelected(int id) {
		itemSelected(id, false);
	}
	public void updateViewsForSelectedItemId(int itemId) {
	}
	public void itemSelected(int id, boolean fromCustomizeDialog) {
	}
	/**
	 * Checks run in order and stop at the first failure, which is the only one that gets a dialog:
	 * group size, then cash, then favor. For example, 3 items costing 50 each with 120 cash fails
	 * on cash (150 > 120), even if favor is also short.
	 */
	public boolean checkIfUserCanBuyItem(Object itemDecorator, int quantity, boolean showDialogIfNeeded) {
		Item item = (Item)itemDecorator;
		UserInfo userInfo = GameContext.instance().userInfo;
		boolean canBuy = false;
		
		if (item.minGroupSize > userInfo.groupSize) {
			canBuy = false;
			if (showDialogIfNeeded) DialogManager.instance().showDialog(this,"dialogInsufficientNeighbors");
		} else if (quantity * item.cost > userInfo.cash) {
			canBuy = false;
			if (showDialogIfNeeded) DialogManager.instance().showInsufficientCashDialog(this, item.id);
		} else if (item.favorCost * quantity > userInfo.favorAmount){
			canBuy = false;
			if (showDialogIfNeeded) DialogManager.instance().showDialog(this,"dialogInsufficientFP");
		} else canBuy = true;
			
		return canBuy;
	}

	/**
	 * The tapped view's tag must be an Integer item id.
	 */
	public void itemSelected(View view) {
		Integer tagId = (Integer)view.getTag();
		itemSelected(tagId.intValue());
	}
	
	public static void fertilizerSelected() {
		Item fertilizer = Item.loadById(GameContext.instance().appConstants.fertilizerItemId);
		
		// The favor check comes first. With enough favor, Fertilize mode starts only if there is
		// something to fertilize, and an open market is closed.
		if (GameContext.instance().userInfo.favorAmount < fertilizer.favorCost) {
			DialogManager.instance().showDialog(AppBase.instance().currentActivity(),"dialogInsufficientFP");
			return;
		} else if (BoardManager.instance().existsSomethingToFertilize()) {
			
			CallCenter.getGameActivity().setMode(GameMode.GameModeFertilize);
			if (AppBase.instance().currentActivity() instanceof MarketActivityBase) ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);
			
		} else {
			
			CallCenter.getGameActivity().showInfoMessage("You do not have anything to fertilize.", 1, 3);
		}
	}
	
	/**
	 * The market is dismissed first, so the messages appear on the game screen. Result 1 shows the
	 * success text, 2 the insufficient-favor dialog and 3 the nothing-to-revitalize text; any
	 * other result shows nothing.
	 */
	public static void fertilizeAll() {
		
		int errorCode = BoardManager.instance().fertilizeAll();
		GameActivity gameActivity = CallCenter.getGameActivity();
		if (AppBase.instance().currentActivity() instanceof MarketActivityBase) ((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);
		
		if (errorCode == 1) gameActivity.showInfoMessage(gameActivity.getResources().getString(R.string.fertilize_all_message), 1, 3);
		else if (errorCode == 2) DialogManager.instance().showDialog(AppBase.instance().currentActivity(),"dialogInsufficientFP");
		else if (errorCode == 3) gameActivity.showInfoMessage(gameActivity.getResources().getString(R.string.fertilize_nothing_to_revitalize), 1, 3);
	}
	
	public void gatherAllAnimalsTrees() {
		timedGatherAllAnimalsTrees();
	}
	/**
	 * The market closes only when there is nothing to gather; on success or on a favor shortage it
	 * stays open.
	 */
	public void timedGatherAllAnimalsTrees() {
		int errorCode = BoardManager.instance().gatherAllAnimalsTrees();
		
		if (errorCode == 1) CallCenter.getGameActivity().showInfoMessage("All of your animals and trees have been gathered!", 1, 3);
		else if (errorCode == 2) DialogManager.instance().showDialog(this,"dialogInsufficientFP");
		else if (errorCode == 3) {
			dismissed(null);
			CallCenter.getGameActivity().showInfoMessage("You do not have any animals and trees to gather.", 1, 3);
		}
	}
	public void gatherAllWateredBuildings() {
	}
	public void timedGatherAllWateredBuildings() {
	}
	
	/**
	 * The button tag holds the subcategory id set by setupCategories. Tapping the current
	 * subcategory is ignored, and any other starts again at page 0.
	 */
	public void categoryButtonPressed(View button){
		int tag = Integer.parseInt(button.getTag().toString());
		if (tag == currentSubcategory) return;
		
		currentPage = 0;
		refreshForCategory(currentCategory, tag);
	}
	public void transitionToCategory(int category, int subcategory) {
		if (TutorialParser.getInstance().isMarketInSingleItemMode()) {}
	}
	
	public boolean requestScrollToCashItems;
	/**
	 * Does nothing below level 3, during the tutorial, or when no cash store category is
	 * configured. Otherwise it switches this market to that category, and the request flag makes
	 * the load open on the first spend-cash item.
	 */
	public void goToCashStore(View view) {
		GameContext gcontext = GameContext.instance();
		if (gcontext.userInfo.getLevel() < 3 || TutorialParser.getInstance().isUserInTutorial())  {
			return;
		}
		AppConstants appConstants = GameContext.instance().appConstants;
		if (appConstants.cashStoreCategory != 0) {
			requestScrollToCashItems = true;
			refreshForCategory(appConstants.cashStoreCategory, appConstants.cashStoreSubcategory);
		}
	}
	/**
	 * The gem store opens only at level 3 or above and outside the tutorial. Both purchase URLs
	 * must be non-empty, and there must be at least one point package or one market product info.
	 */
	public static void goToFPStore(View view) {
		GameContext gcontext = GameContext.instance();
		if (gcontext.userInfo.getLevel() < 3 || TutorialParser.getInstance().isUserInTutorial())  {
		} else if (gcontext.appConstants.buyUrl == null || gcontext.appConstants.buyUrl.length() == 0 || gcontext.appConstants.buySuccessUrl == null || gcontext.appConstants.buySuccessUrl.length() == 0 ||
				((gcontext.androidPointPackages == null || gcontext.androidPointPackages.isEmpty()) &&
						(gcontext.androidMarketProductInfos == null || gcontext.androidMarketProductInfos.isEmpty()))) {

		} else {
			BuyGemsView gemsStore = new BuyGemsView(AppBase.instance().currentActivity());
			gemsStore.show();
		}
	}
	
	/**
	 * An arrow tagged 1 scrolls back one page, any other tag scrolls forward; senders that are not
	 * image views or have no tag only set the flag.
	 */
	public void changePage(View sender) {

		if (sender instanceof ImageView) {
			Object tag = sender.getTag();
			if (tag != null) {
				int intTag = Integer.parseInt(tag.toString());
				if (intTag == 1) scrollView.scrollToPrevPage(true);
				else scrollView.scrollToNextPage(true);
			}
		}
		pageControlUsed = true;
	}
	
	/**
	 * The D-pad arrows reuse the on-screen arrow handlers, and the event is consumed only when a
	 * page change was sent.
	 */
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        if (action == KeyEvent.ACTION_UP) {
            int keyCode = keyEvent.getKeyCode();
            switch (keyCode) {
            // Only key releases are handled.
            case KeyEvent.KEYCODE_DPAD_LEFT:
    			if (scrollView != null && leftScrollArrow != null) { 
    				changePage(leftScrollArrow);
    				return true;
    			}
                // falls through

            case KeyEvent.KEYCODE_DPAD_RIGHT:
    			if (scrollView != null && rightScrollArrow != null) { 
    				changePage(rightScrollArrow);
    				return true;
    			}
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;

            default:
            	// shoulder buttons switch between subcategories; their key codes are looked up by reflection
            	try {
            		Field l1 = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
            		Field r1 = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
            		if (l1 != null && l1.getInt(null) == keyCode) {
    					// Finds the button whose tag equals the current subcategory, then selects
    					// the nearest non-null button before it. If no button matches, the loop
    					// ends at the array length and nothing happens.
    					S8ImageButton buttons[] = new S8ImageButton[] {subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button};
    					int i;
    					for (i = 0; i < buttons.length; i++) {
    						View button = buttons[i];
    						if (button != null && currentSubcategory == Integer.parseInt(button.getTag().toString())) {
    							break;
    						}
    					}
    					if (i < buttons.length) {	
    						for (i--; i >= 0; i--) {
    							View button = buttons[i];
    							if (button != null) {
    								categoryButtonPressed(button);
    								return true;
    							}
    						}
    					}
            		}
            		else if (r1 != null && r1.getInt(null) == keyCode) {
    					// Same search as for L1, but it moves to the nearest non-null button after
    					// the current one, so the last button has no next one.
    					S8ImageButton buttons[] = new S8ImageButton[] {subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button};
    					int i;
    					for (i = 0; i < buttons.length; i++) {
    						View button = buttons[i];
    						if (button != null && currentSubcategory == Integer.parseInt(button.getTag().toString())) {
    							break;
    						}
    					}
    					if (i < buttons.length) {	
    						for (i++; i < buttons.length; i++) {
    							View button = buttons[i];
    							if (button != null) {
    								categoryButtonPressed(button);
    								return true;
    							}
    						}
    					}
            		}
            	} catch (Exception e) {
            		// ignored, the key event is passed on
            	}
            	break;
               
            }
          
        }
        // Key presses, the center key and unhandled keys reach the default dispatch.
        return super.dispatchKeyEvent(keyEvent);
      }
	/**
	 * Reloads the current category so the newly unlocked item gets its unlocked view, and updates
	 * the favor label.
	 */
	public void itemWasUnlocked(Item item){
		refreshForCategory(currentCategory, currentSubcategory);
		favorCashLabel.setText(StringUtil.stringWithAmount(GameContext.instance().userInfo.favorAmount));
	}
	
}
