/*
 * Social screen with three tabs (karma board, neighbors, invite friends) that swap a freshly built
 * view into one container and refresh it. Invites and invite acceptances are stored as pending
 * until the user has both an account name and a user name; missing names open the matching dialog
 * first. Server replies are shown through DialogManager and then refresh the tab currently loaded.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.view.ChangeAccountNameDialogView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ChangeUserNameDialogView;
import com.belratix.dolphin.view.FriendListView;
import com.belratix.dolphin.view.KarmaBoardView;
import com.belratix.dolphin.view.NeighborListView;

import java.util.ArrayList;

public class SocialActivity extends S8Activity {
  protected ViewGroup xibContainer;
  /**
   * Set by each tab loader. refresh and both response handlers call it.
   */
  protected Refreshable currentView; // Currently loaded NIB view    
  protected Button karmaBoardButton;
  protected Button myNeighborsButton;
  protected Button inviteFriendsButton;
  /**
   * The pending profile id and account name hold a request while a name dialog is open.
   * checkAllNames sends at most one of them and then clears both.
   */
  protected String pendingProfileId;
  protected String pendingAccountName;
  /**
   * Both flags are set when the matching dialog opens and cleared each time checkAllNames starts.
   */
  protected boolean isChangingAccountName;
  protected boolean isChangingUserName;
  protected ArrayList<Object> socialList;
  /**
   * As a public field it falls under the reflective save and restore in S8Activity, which runs
   * before onCreate reads it.
   */
  public String currentSection;
  public static final String KARMABOARD = "karmaBoard";
  public static final String NEIGHBORLIST = "neighborList";  
  public static final String INVITEFRIEND = "inviteFriend";  
 
	protected void onCreate() {
		super.onCreate();
		// The layout has to be set before the container and buttons are looked up, and
		// jumpToSection needs all of them.
		setContentView(R.layout.social_activity);
		xibContainer = (ViewGroup) findViewById(R.id.xib_container);
		
		karmaBoardButton = (Button)findViewById(R.id.karma_board_button);
		myNeighborsButton = (Button)findViewById(R.id.my_neighbors_button);
		inviteFriendsButton = (Button)findViewById(R.id.invite_friends_button);
		
		// A null or unrecognized section, as on first launch, opens the karma board.
		jumpToSection(currentSection);
	}
	
	public void refresh() {
		// Does nothing until a tab has been loaded.
		if (currentView != null) {
			currentView.refresh();
		} 
	}
	
	public void loadUserNameView() {
		  isChangingUserName = true;
		  ChangeUserNameDialogView theDialog = new ChangeUserNameDialogView(this);
		  ViewUtil.showOverlay(theDialog);		  
	}
	
	public void loadAccountNameView() {
		  isChangingAccountName = true;
		  (new ChangeAccountNameDialogView(this)).setAccountName();
	}
	
	// Asks for account name or user name if missing, otherwise sends the pending invite request.

	void checkAllNames() {
		// Clearing the flags up front means only the dialog opened during this call, if any, stays
		// marked.
		isChangingUserName = false;
		isChangingAccountName = false;
	    UserInfo userInfo = GameContext.instance().userInfo;		
	    // The account name is checked before the user name. A request goes to the server only when
	    // both are non-empty.
	    if (userInfo.accountName == null || userInfo.accountName.length() == 0) {
	      loadAccountNameView();
	    }
	    else if (userInfo.name == null || userInfo.name.length() == 0) {
	      loadUserNameView();
	    }
	    else {
	  		// A pending acceptance takes precedence over a pending account invite; only one
	  		// request is sent per call.
	  		if (pendingProfileId != null && pendingProfileId.length() > 0) {
	  			ViewUtil.setProcessing(true);
	  			StormApi.instance().acceptGroupInvite(pendingProfileId, new StormApiRequestDelegate() {
	  				 public void apiCalledWithResult(StormHashMap callResult) {
	  					ViewUtil.setProcessing(false);
	  					receiveProcessInviteResponse(callResult);
	  				 }					 
	  			});
	  			
	  		}
	  		else if (pendingAccountName != null && pendingAccountName.length() > 0) {
	  			ViewUtil.setProcessing(true);
	  			StormApi.instance().inviteWithAccountName(pendingAccountName, new StormApiRequestDelegate() {
	  				 public void apiCalledWithResult(StormHashMap callResult) {
	  					ViewUtil.setProcessing(false);
	  					receiveSendAccountInviteResponse(callResult);
	  				 }					 
	  			});
	  		}
	  		// Both pending values are cleared after dispatch, so an account invite pending
	  		// alongside a profile id is dropped.
	  		pendingProfileId = null;
	  		pendingAccountName = null;
	    }
	}

	public void loadInviteFriendView(View v) {
	    FriendListView friendListView = new FriendListView(this);

	    // Each tab switch builds a new view instance and replaces whatever the container held.
	    xibContainer.removeAllViews();
	    xibContainer.addView(friendListView);

	    // Exactly one button gets its selected drawable and the other two get their plain ones;
	    // the three tab loaders differ only in this choice and in the view class.
	    karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
	    myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
	    inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends_selected);
	    currentView = friendListView;
	    currentView.refresh();
		
	}
	
	public void loadNeighborListView(View v) {
	    NeighborListView neighborListView = new NeighborListView(this);
	    
	    xibContainer.removeAllViews();
	    xibContainer.addView(neighborListView);

	    karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
	    myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors_selected);
	    inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
	    currentView = neighborListView;
	    currentView.refresh();
		
	}
	
	public void loadKarmaBoardView(View v) {
	    KarmaBoardView karmaBoardView = new KarmaBoardView(this);

	    xibContainer.removeAllViews();
	    xibContainer.addView(karmaBoardView);
	    
	    karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board_selected);
	    myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
	    inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
	    currentView = karmaBoardView;
	    currentView.refresh();	
	}
	
	public void onBackPressed() {
		// The main menu opens only when ViewUtil has not consumed the back press, for example to
		// close an overlay.
		if (ViewUtil.handleBackPressed() == false) {
			goBack(null);
		}
	}
	
	public void goBack(View v){
		  Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		  // transitToActivity also finishes this activity, so back does not return here.
		  transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	protected void receiveSendAccountInviteResponse(StormHashMap callResult) {
		// DialogManager shows the server result before the current tab reloads.
		DialogManager.instance().showDialog(this, callResult);

	    currentView.refresh();		
	}
	
	protected void receiveProcessInviteResponse(StormHashMap callResult) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, callResult);
	    currentView.refresh();		
	}
	
	public void invite(String accountName) {
	  pendingAccountName = accountName;
	  checkAllNames();		
	}
	
	public void acceptInvite(String profileId) {
	  pendingProfileId = profileId;
	  checkAllNames();
	}
	
	public void rejectInvite(String profileId) {
		// A rejection goes straight to the server with no name check. The processing indicator is
		// turned on after the call is issued and turned off by the response handler.
		StormApi.instance().rejectGroupInvite(profileId, new StormApiRequestDelegate() {
			 public void apiCalledWithResult(StormHashMap callResult) {
				 receiveProcessInviteResponse(callResult); 
			 }
		});
		ViewUtil.setProcessing(true);
		  
	}
	
	public void visit(String profileId) {
		// This screen closes before the game activity switches to the friend's board.
		dismissed(null);
		CallCenter.getGameActivity().gotoFriendsBoard(profileId);
	}
	
	public void removeGroupMember(String profileId) {
		// Shares the invite response handler, so the result dialog and tab refresh are the same as
		// for invites.
		StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate() {
			 public void apiCalledWithResult(StormHashMap callResult) {
				 receiveProcessInviteResponse(callResult); 
			 }
		});
		ViewUtil.setProcessing(true);		
	}

	public void dismissed(View view) {
	    finish(R.anim.slide_left, AppBase.menuSlideInSound); 
	}
	
	public void jumpToSection(String section) {      
		if (NEIGHBORLIST.equals(section)) {
			loadNeighborListView(null);
		} else if (INVITEFRIEND.equals(section)) {
			loadInviteFriendView(null);
		} else {
			loadKarmaBoardView(null);
		}
    }

}
