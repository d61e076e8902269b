/*
 * Lets the user pick which group members receive a gift of item itemId, and then sends it. reset
 * builds giftableNeighbors from GameContext's group members, with the member whose account matches
 * accountId placed first. GiftRecipientActivityAdapter draws that list and reads
 * allSelectedRecipientProfileIds to mark the chosen rows. selectRecipient and deselectRecipient
 * keep that map up to date and also brighten or dim the send button. sendButtonClicked posts the
 * chosen profile ids through StormApi. After the reply a dialog is shown, and closeView leaves
 * either for the page named in onClosePageName or by finishing.
 */
package com.belratix.dolphin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftRecipientActivity extends S8Activity implements DialogView.Delegate {

	protected GiftRecipientActivityAdapter tableViewAdapter;
	protected ListView tableView;
	protected ImageView sendButton;
	
	/**
	 * Item being gifted; it is shown in the list header and sent with the request.
	 */
	public int itemId;
	/**
	 * Chosen profile ids, used as a set: only the presence of a key matters, and the value stored
	 * is always "1".
	 */
	protected Map<String, Object> allSelectedRecipientProfileIds = new HashMap<String, Object>();
	protected List<Object> giftableNeighbors = new ArrayList<Object>();
	/**
	 * Account whose group member is listed first and may be preselected.
	 */
	public int accountId;
	
	/**
	 * Page to open on close; the empty string means this activity just finishes.
	 */
	public String onClosePageName = "";
	public int onCloseEnterAnimation = 0;
	public int onCloseExitAnimation = R.anim.slide_down;

	/**
	 * Rebuilds the list from scratch, so earlier selections are dropped and the button is dimmed
	 * before any preselect. Example: accountId 7 and members A(account 3), B(account 7), C(account
	 * 9, canSendGift false) give [B, A], with B selected when giftRecipientPreSelect is on.
	 */
	protected void reset() {
		allSelectedRecipientProfileIds.clear();
		giftableNeighbors.clear();
		sendButton.setAlpha(128);
		
		ArrayList<Object> neighbors = GameContext.instance().groupMembers;
		if (neighbors != null) {
			for (Object object : neighbors) {
				StormHashMap neighbor = (StormHashMap)object;
				if (neighbor.getBoolean("canSendGift") && neighbor.getInt("accountId") == this.accountId) {
					giftableNeighbors.add(neighbor);
					if (GameContext.instance().appConstants.giftRecipientPreSelect) {
						this.selectRecipient( neighbor.getString("profileId") );
					}
					// Stops at the first match, so the preferred member sits once at the top; the
					// second loop skips that account.
					break ;
				}
			}
			for (Object object : neighbors) {
				StormHashMap neighbor = (StormHashMap)object;
				if (neighbor.getBoolean("canSendGift") && neighbor.getInt("accountId") != this.accountId) {
					giftableNeighbors.add(neighbor);
				}
			}
		}
		
		tableViewAdapter.reloadData();
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.gift_recipient_activity);
		
		tableView = (ListView) findViewById(R.id.table_view); 
		tableViewAdapter = new GiftRecipientActivityAdapter(this);
		tableView.setAdapter(tableViewAdapter);
		
		sendButton = (ImageView)findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				sendButtonClicked();
			}
		} );
		// mutate gives this button its own drawable state, so the later setAlpha calls do not
		// change other views that use the same image.
		sendButton.getDrawable().mutate();
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GiftRecipientActivity.this.goBack();
			}
		} );
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GiftRecipientActivity.this.closeView();
			}
		} );
		
		reset();
	}
	
	protected void goBack() {
		Intent intent = CallCenter.getActivityIntent(this, "GiftActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	public void closeView(){
	// For these two pages, first records the section they should open on; ProfileActivity's
	// onCreate passes currentSection to jumpToSection.
	if(onClosePageName.equals("ProfileActivity")) {
		CallCenter.set("ProfileActivity", "currentSection", "newsfeed");
	} else if(onClosePageName.equals("SocialActivity")) {
		CallCenter.set("SocialActivity", "currentSection", "neighborList");
	}
		if( onClosePageName.length() == 0 ) { 
	 		finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
		} else {
			try {
				final Intent intent = CallCenter.getActivityIntent(this, onClosePageName);
				transitToActivity(intent, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
			} catch (ActivityNotFoundException e) {
				finish(onCloseExitAnimation, AppBase.menuSlideOutSound);
			}
		}
	}
	
	@Override
	public void dialogDidClose( View sender ) {
		this.closeView();
	}
	
	/**
	 * Hides the progress indicator and shows the server's dialog with this activity as its
	 * delegate, so closing the dialog runs dialogDidClose and then closeView. A reply without
	 * dialogMessageDictionary closes the page at once.
	 */
	void didReceiveSendGiftsResponse(StormHashMap callResult) {
		GameContext.instance().removeTimestampForKey("groupMarker");
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this, callResult, this);
		if(callResult == null || callResult.get("dialogMessageDictionary") == null)this.closeView();
	}
	
	void sendButtonClicked() {		
		// With nothing selected, no request is made and a message is shown instead. The early
		// return keeps that message from appearing after a send.
		if (allSelectedRecipientProfileIds.size() > 0) {
		StormApi.instance().sendGifts(itemId, allSelectedRecipientProfileIds.keySet(), 
			new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
					didReceiveSendGiftsResponse(callResult);
				}
			} );
			ViewUtil.setProcessing(true);
			return ;
		}
		
		MessageDialogView.getView(this, "header_failure.png", 
			"You must select a friend first.", "", "", "").show();
	}
	
	public void selectRecipient(String profileId) {
		// Selecting the same id twice just overwrites the entry; any selection makes the button
		// fully opaque.
		allSelectedRecipientProfileIds.put(profileId, "1");
		sendButton.setAlpha(255);
	}
	
	public void deselectRecipient(String profileId) {
		allSelectedRecipientProfileIds.remove(profileId);
		// The button dims back to half alpha only when the last selection is removed.
		if (allSelectedRecipientProfileIds.size() < 1)
			sendButton.setAlpha(128);
	}
}
