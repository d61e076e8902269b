/*
 * Feeds a two-section list: section 0 holds received gifts and section 1 the news feed. Both lists
 * come from the shared news map in GameContext. refresh reuses that map when GameContext reports
 * the "news" key valid. Otherwise hardRefresh clears the lists and asks StormApi for the feed, and
 * its callback copies the map into the lists. The loaded flag tells a pending fetch apart from a
 * loaded but empty feed, and the news section always has at least one row.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.List;

class NewsFeedListViewAdapter extends TableViewAdapter {
  private Context context;
  private List<?> commentList = null;
  private List<?> receivedGifts = null;
  private String profileId;
  private boolean loaded;

  public NewsFeedListViewAdapter(Context context, String profileId) {
    this.context = context;
    this.profileId = profileId;
  }
  
  protected void refreshFromServerCallResult(StormHashMap callResult) {
    // The callResult argument is not read; both lists are taken from GameContext, which is why
    // refresh can pass null.
    loaded = true;
    StormHashMap news = GameContext.instance().news;
    if (news == null) {
      commentList = null;
      receivedGifts = null;   
    } else {    
      commentList = news.getArray("content");
      receivedGifts = news.getArray("receivedGifts");
    }
    notifyDataSetChanged();
  }
  
  public void hardRefresh() {
    // Clearing and notifying before the response arrives makes the list show a "Loading" row at
    // once; loaded turns true only in the callback.
    loaded = false;
    commentList = null;
    receivedGifts = null;
    StormApi.instance().getNewsFeed(new StormApiRequestDelegate() {
      public void apiCalledWithResult(StormHashMap callResult) {
        refreshFromServerCallResult(callResult);
      }
    });
    notifyDataSetChanged();
  }
  
  public void refresh() {
    // A false result from isKeyValid with 30 forces a network fetch; a true result rebuilds the
    // lists from the cached map without any call.
    if (!GameContext.instance().isKeyValid("news", 30)) {
      hardRefresh();
    } else {
      refreshFromServerCallResult(null);
    }   
  }

  @Override
  protected View getHeader(int section, View convertView, ViewGroup parent) {
    View header;
    if (section == 0) {
      // Pending-gifts header only when there are gifts
      if (receivedGifts == null || receivedGifts.size() == 0) {
        // An empty View keeps section 0 in place but without a visible header when no gifts are
        // pending.
        header = new View(context);
      } else {
        ImageView imgView = new ImageView(context);
        imgView.setImageResource(R.drawable.section_header_pending_gifts);
        header = imgView;
      }
    } else {
      ImageView imgView = new ImageView(context);
      imgView.setImageResource(R.drawable.section_header_news_feed);
      header = imgView;     
    }
    return header;
  }

  @Override
  protected int getRows(int section) {
    int count;
    if (section == 0) {
      count = receivedGifts == null ? 0 : receivedGifts.size();
    } else {
      // Never zero: a missing or empty list still gets one placeholder row, so 0 comments give 1
      // row and 5 comments give 5.
      count = (commentList == null || (commentList.size() == 0)) ? 1 : commentList.size();
    }
    return count;
  }

  @Override
  protected int getSections() {
    return 2;
  }

  @Override
  protected View getView(int section, int row, View convertView, ViewGroup parent) {
    if (section == 0) {
      ReceivedGiftRowView giftRowView;
      if (convertView == null) {
        giftRowView = new ReceivedGiftRowView(context);
      } else {
        giftRowView = (ReceivedGiftRowView) convertView;      
      }
      giftRowView.setUp((ReceivedGiftItem)receivedGifts.get(row));
      return giftRowView;
    } else {
      NewsFeedRowView commentView;
  
      if (convertView == null) {
        commentView = new NewsFeedRowView(context);
      } else {
        commentView = (NewsFeedRowView)convertView;
      }
  
      StormHashMap item;
  
      if (!loaded) {
        // Placeholder rows pass an empty profileId, so NewsFeedRowView hides the name and arrow; a
        // createdTime of 0 leaves the date blank.
        commentView.setUp("", "", "", "Loading", "", 0);  
      } else if (commentList == null || commentList.size() == 0) {
        commentView.setUp("", "", "", "No news yet", "", 0);  
      } else {
        item = (StormHashMap)(commentList.get(row));
        commentView.setUp(
            profileId,
            item.getName("fromName"), 
            item.getString("fromId"),
            item.getString("content"),
            item.getString("storyId"),
            item.getInt("createdTime"));
      }
  
      return commentView;     
    }

  }
}
