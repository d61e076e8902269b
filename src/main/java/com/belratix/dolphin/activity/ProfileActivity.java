/*
 * Hosts the player's own profile screen, with three tabs (details, newsfeed and comments) swapped
 * into xibContainer. currentSection, read in onCreate, picks the starting tab through
 * jumpToSection. The tab now shown is kept in currentView, so refresh and the server reply
 * handlers can update it. Server actions such as gifts, comments, avatar changes and member
 * removal show a progress indicator, and each reply handler hides it, shows the server's dialog
 * and refreshes the tab. The gift-back, accept and use-gift paths set GiftActivity or
 * StorageActivity fields through CallCenter so that those pages return here with matching slide
 * animations.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.app.view.ProfileDetailsView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProfileCommentsView;
import com.belratix.dolphin.view.ProfileNewsFeedView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

import java.util.ArrayList;

public class ProfileActivity extends S8Activity implements DialogView.Delegate {
	
	public static final String PROFILE = "profile";
	public static final String NEWSFEED = "newsfeed";
	public static final String COMMENTS = "comments";

	/**
	 * Holds PROFILE, NEWSFEED or COMMENTS; any other value, including null, opens the comments
	 * tab.
	 */
	public String currentSection;
	
	/**
	 * Tab view now on screen; it is null until a tab has loaded.
	 */
	protected Refreshable currentView;
	
	protected ViewGroup xibContainer;
	
	Button commentsButton;
	Button newsfeedButton;
	Button profileButton;
	ArrayList<Object> socialList;
	
	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.profile_activity);
		
		xibContainer = (ViewGroup)findViewById(R.id.xib_container);
		
		commentsButton = (Button)findViewById(R.id.karma_board_button);
		newsfeedButton = (Button)findViewById(R.id.my_neighbors_button);
		profileButton = (Button)findViewById(R.id.invite_friends_button);
		
		String username = GameContext.instance().userInfo.name;
		if (username != null && username.length() > 0) {
			((TextView)findViewById(R.id.profile_title)).setText(username);
		}
		
		jumpToSection(currentSection);
	}
	
	@Override
	public void refresh() {
		String username = GameContext.instance().userInfo.name;
		if (username != null && username.length() > 0) {
			((TextView)findViewById(R.id.profile_title)).setText(username);
		}
		
		if (currentView != null) {
			currentView.refresh();
		}
	}
	
	/**
	 * Each load method sets currentSection, replaces the container's content with a new view, and
	 * switches the three tab images so that only its own tab looks selected. It then refreshes the
	 * new view. The View argument is not used, and jumpToSection passes null.
	 */
	public void loadProfileView(View view) {
		currentSection = PROFILE;
		final ProfileDetailsView v = new ProfileDetailsView(this, "me");
		
		xibContainer.removeAllViews();
		xibContainer.addView(v);
		
		commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
		newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
		profileButton.setBackgroundResource(R.drawable.dialog_tab_profile_selected);
		
		currentView = v;
		currentView.refresh();
	}
	
	public void loadNewsfeedView(View view) {
		currentSection = NEWSFEED;
		final ProfileNewsFeedView v = new ProfileNewsFeedView(this, "me");
		
		xibContainer.removeAllViews();
		xibContainer.addView(v);
		
		commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
		newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed_selected);
		profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
		
		currentView = v;
		currentView.refresh();
	}

	/**
	 * currentSection changes even when userInfo is null; then nothing loads and the previous view
	 * and tab images stay as they were.
	 */
	public void loadCommentsView(View view) {
		currentSection = COMMENTS;
		if (GameContext.instance().userInfo != null) {
			final ProfileCommentsView v = new ProfileCommentsView(this, "me");
			
			xibContainer.removeAllViews();
			xibContainer.addView(v);
			
			commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments_selected);
			newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
			profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
			
			currentView = v;
			currentView.refresh();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}
	public void goBack(View view) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	/**
	 * The reply goes to receiveProcessInviteResponse, which shows the dialog and refreshes the
	 * current tab.
	 */
	public void removeGroupMember( String profileId ) {
		StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				receiveProcessInviteResponse(callResult);
			}
		} );
		ViewUtil.setProcessing(true);
	}

	void receiveProcessInviteResponse(StormHashMap callResult) {
		ViewUtil.setProcessing(false);

		DialogManager.instance().showDialog(this, callResult);

		currentView.refresh();
	}
	
	public void dismissed(View view) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}

	@Override
	public void dialogDidClose(View sender) {
	}
	
	@Override
	public void jumpToSection(String section) {
		if (PROFILE.equals(section)) {
			loadProfileView(null);
		} else if (NEWSFEED.equals(section)) {
			loadNewsfeedView(null);
		} else {
			loadCommentsView(null);
		}
	}
	
	public void postComment(String commentText, String profileId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().postComment(commentText, profileId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				receivePostCommentResponse(callResult);
			}
		});
	}

	/**
	 * The comments tab reloads fully before the server's dialog is shown; other tabs are left
	 * alone.
	 */
	void receivePostCommentResponse(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		if (currentView instanceof ProfileCommentsView) {
			((ProfileCommentsView)currentView).hardRefresh();
		}
		DialogManager.instance().showDialog(this, callResult);
	}
	
	public void deleteComment(String commentId) {
		ViewUtil.setProcessing(true);
		StormApi.instance().deleteComment(commentId, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				receiveDeleteCommentResponse(callResult);
			}
		});
	}

	/**
	 * Reloads the comments or the newsfeed tab, whichever is shown, then shows the dialog.
	 */
	void receiveDeleteCommentResponse(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		if (currentView instanceof ProfileCommentsView) ((ProfileCommentsView)currentView).hardRefresh();
		else if (currentView instanceof ProfileNewsFeedView) ((ProfileNewsFeedView)currentView).hardRefresh();
		DialogManager.instance().showDialog(this, callResult);
	}

	/**
	 * Besides showing the dialog, this sets up GiftActivity to target the sender's account and to
	 * come back here when closed, then refreshes the tab.
	 */
	public void didReceiveAcceptGiftDelegate(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, callResult, this);
		
		CallCenter.set("GiftActivity", "recipientAccountId", callResult.getInt("senderAccountId"));
		CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
		CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
		CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);

		
		currentView.refresh();
	}
	
	public void didReceiveIgnoreGiftDelegate(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, callResult);
		// After an ignore, only the newsfeed tab is refreshed.
		if(currentView!=null&&currentView instanceof ProfileNewsFeedView)
		currentView.refresh();
	}
	
	public void acceptGift(String giftId) {
		StormApi.instance().acceptGift(giftId, 
				new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				didReceiveAcceptGiftDelegate(callResult);
			}
		} );
		ViewUtil.setProcessing(true);
	}
	
	public void ignoreGift(String giftId) {
		StormApi.instance().ignoreGift(giftId, 
				new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				didReceiveIgnoreGiftDelegate(callResult);
			}
		} );
		ViewUtil.setProcessing(true);
	}
	
	/**
	 * Here the progress indicator is shown before the request is sent. On failure the server's
	 * dialog appears; on success a toast is shown and the tab refreshes.
	 */
	public void setAvatar(String avatar) {
		ViewUtil.setProcessing(true);
		StormApi.instance().setAvatar(avatar,
			new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					ViewUtil.setProcessing(false);
					if( !callResult.getBoolean("success") ) {
						DialogManager.instance().showDialog(ProfileActivity.this, callResult);
					} else {
						Toast.makeText(ProfileActivity.this, "Your avatar was successfully changed!", Toast.LENGTH_SHORT).show();
						currentView.refresh();
					}
				}
		} );
	}
	
	/**
	 * The row's buttons are updated in both branches, before any server reply arrives.
	 */
	public void acceptGiftButtonPressed(ReceivedGiftRowView sender) {	
		if(sender.hasAcceptedGift) {
			MessageDialogView.getView(this, "header_failure.png", 
					"You have already accepted the gift." , "", "", "").show();
		} else {
			acceptGift(sender.giftId);
		}
		sender.updateButtonsState();
	}
	
	/**
	 * The row's canSendGift flag decides between opening GiftActivity aimed at the sender's
	 * account and a message that a gift was already sent today.
	 */
	public void giftBackButtonPressed(ReceivedGiftRowView sender) {
		if (sender.canSendGift) {	
			
			CallCenter.set("GiftActivity", "recipientAccountId", sender.senderAccountId);
			CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
			CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
			CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			
			Intent intent = CallCenter.getActivityIntent(this, "GiftActivity");
			transitToActivity(intent, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
		}
		else {
			MessageDialogView.getView(this, "header_failure.png", 
				String.format("You have already sent a gift to %s today. "
				+ "You can send them another gift tomorrow.", sender.senderName), "", "", "").show();
		}
	}
	
	public void ignoreGiftButtonPressed(ReceivedGiftRowView sender) {	
		if(sender.hasAcceptedGift) {
			MessageDialogView.getView(this, "header_failure.png", 
				"You have already accepted the gift." , "", "", "").show();
			return;
		}
		ignoreGift(sender.giftId);
	}

	/**
	 * Storage opens only when the stored count for the row's item is at least 1. Both back and
	 * close from storage return here with the same slide animations. Otherwise the item is loaded
	 * by id to name it in the message.
	 */
	public void useGiftButtonPressed(ReceivedGiftRowView sender) {
		
		UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(sender.itemId));
		
		if (userItem != null && userItem.count >= 1) {
			
			sender.updateButtonsState();
			
            CallCenter.set("StorageActivity", "onBackPageName", "ProfileActivity");
            CallCenter.set("StorageActivity", "onBackEnterAnimation", R.anim.slide_right);
            CallCenter.set("StorageActivity", "onBackExitAnimation", R.anim.slide_in_to_right);
            
			CallCenter.set("StorageActivity", "onClosePageName", "ProfileActivity");
			CallCenter.set("StorageActivity", "onCloseEnterAnimation", R.anim.slide_right);
			CallCenter.set("StorageActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			
			Intent intent = CallCenter.getActivityIntent(this, "StorageActivity");
			transitToActivity(intent, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
		}
		else {
			final Item item = Item.loadById(sender.itemId);
			MessageDialogView.getView(this, "header_failure.png", 
				String.format("You do not have any %s in the inventory.", item.name), "", "", "").show();
		}
	}

	/**
	 * Finishes this page first, then hands the profile id to the game activity to show that
	 * friend's board.
	 */
	public void gotoFriendsFarm(String profileId) {
		dismissed(null);
		CallCenter.getGameActivity().gotoFriendsBoard(profileId);
	}
}
