/*
 * Market-screen subclass that lists the user's stored items instead of shop stock, sorted by
 * storage time, with its own layout and grid metrics. Choosing an item puts the game activity into
 * storage mode and closes this screen. refresh refetches the stored-item list from the server when
 * its cached timestamp has expired.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.StorageItemView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class StorageActivityBase extends MarketActivity {

  public float getItemWidth() {
    return 140.0f;
  }
  
  public float getItemHeight() {
    return 120.0f;
  }  

  /**
   * Every entry uses the same view class; subclasses can change it by overriding
   * getDefaultItemViewClass.
   */
  public Class<? extends View> getItemViewClass(Object entry){
    return getDefaultItemViewClass();
  }
  
  protected Class<? extends View> getDefaultItemViewClass() {
    return StorageItemView.class;
  }
  
  public int getLayout() {
      return R.layout.storage_activity;  
  }
  
  public void dismissed(View v) {
	finish(R.anim.slide_in_to_right, AppBase.menuSlideInSound);
  }

  public void setTitleImage(S8ImageView titleImageView, CategorySlot slot) {
    // no op
  }
   
  /**
   * Category and subcategory are ignored; every stored item is appended.
   */
  public void populateCurrentItemList(int category, int subcategory) {
	  // Populate storage items and sort them in the order of storage time.
	  Collection<UserItem> items = GameContext.instance().storedItems().values();
	  for (UserItem userItem : items){
		currentItemList.add(userItem);
	  }
	  // Sorts in ascending lastStoredTime order. Example: times 100 and 250 compare as -150, so
	  // the item stored earlier comes first. Pairs that are not both UserItem compare as equal.
	  Collections.sort(currentItemList, new Comparator<Object>() {
		  public int compare(Object item1, Object item2) {
			  int ret = 0;
			  
			  if(item1 instanceof UserItem && item2 instanceof UserItem) {
				  UserItem userItem1 = (UserItem)item1;
				  UserItem userItem2 = (UserItem)item2;

				  ret = userItem1.lastStoredTime - userItem2.lastStoredTime;
			  }
			  
			  return ret;
		  }
	  });
  }
  
  public void refreshForCategory(int categoryId, int subcategoryId){
      refreshForCategoryHelper(categoryId, subcategoryId);
  }

  public int rowsPerPage() {
    return 2;
  }
  
  public int spacePerIndex() {
    return 0;
  }
  
  public int leftMargin() {
    return 9;
  }

  public void itemSelected(int itemId, boolean fromCustomizeDialog){
    GameActivity activity = CallCenter.getGameActivity();
    // When a foreign board is showing, the game returns to the user's own farm first, so storage
    // mode applies to the user's own board.
    if (GameContext.instance().isCurrentBoardForeign) {
      activity.gotoMyFarm(null);
    }
    activity.setCurrentItemId(itemId);
    activity.setMode(GameMode.GameModeStorage);
    activity.showStorageMode();
    // The item and mode are set before the screen slides away.
    finish(R.anim.slide_down, AppBase.menuSlideInSound);
    
    
  }
  
  void hardRefresh() {
    // The cached map is cleared before the request, so nothing stale is shown while the fetch
    // runs.
    GameContext.instance().setStoredItems(null);
    ViewUtil.setProcessing(true);
    StormApi.instance().storedItems(new StormApiRequestDelegate() {
      public void apiCalledWithResult(StormHashMap callResult) {
        refreshFromServerCallResult(callResult);
      }
    });    
  }
  
  public void refresh() {
    // When the cache has expired, a fetch is started, but super.refresh still runs at once with
    // the cleared data. The server callback then refreshes a second time.
    if (GameContext.instance().isKeyValid("storedItems", GameContext.instance().appConstants.storedItemTimeout) == false) {
      hardRefresh();
    }
    super.refresh();
  }
    
  void refreshFromServerCallResult(StormHashMap callResult) {
    // The list is redrawn from the updated data before the processing indicator is hidden.
    super.refresh();
    ViewUtil.setProcessing(false);
  }
  
  void dirtyStorage() {
    // Drops the timestamp that refresh checks through isKeyValid for the "storedItems" key.
    GameContext.instance().removeTimestampForKey("storedItems");
  }  
  
}
