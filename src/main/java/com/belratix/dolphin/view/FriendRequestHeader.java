/*
 * Header row for the friend list. It shows the user's account name, or a button to choose one, and
 * an invite field. Invites go out when the keyboard's Done action or the invite button is used.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.view.ChangeAccountNameDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

public class FriendRequestHeader extends RelativeLayout {
	protected EditText inviteField;
	protected Button chooseAccountNameButton;
	protected TextView accountNameLabel;
	protected TextView accountTextLabel;
	protected TextView chooseAccountNameLabel;
	
	public FriendRequestHeader(Context context) {
		super(context);
		init();
	}
	
	void init() {
	    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.friend_request_header, this,true);
	    inviteField			= (EditText)	this.findViewById(R.id.invite_field);
	    accountNameLabel = (TextView) 	this.findViewById(R.id.account_name_label);
	    chooseAccountNameButton 		= (Button)	this.findViewById(R.id.choose_account_name_button);
	    
	    inviteField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Only the Done action is consumed. Other actions return false and keep their
	        	// default handling.
	        	boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	sendAccountInvite();
	            	handled = true;
	            }
	            return handled;
	        }
	    });
    
	    chooseAccountNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       chooseAccountName();
			}
	    });
	    
	    this.findViewById(R.id.invite_friend_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       sendAccountInvite();
			}
	    });

	}
	
	/**
	 * A non-empty account name shows the name label and hides the choose button. A null or empty
	 * name does the reverse.
	 */
	void refresh() {
		UserInfo userInfo = GameContext.instance().userInfo;

		if(userInfo.accountName != null && userInfo.accountName.length() > 0) {
			accountNameLabel.setText(userInfo.accountName);
			accountNameLabel.setVisibility(View.VISIBLE);
			chooseAccountNameButton.setVisibility(View.INVISIBLE);
		}else {
			accountNameLabel.setVisibility(View.INVISIBLE);
			chooseAccountNameButton.setVisibility(View.VISIBLE);
		}
	}
	
	void chooseAccountName() {
		ChangeAccountNameDialogView dialog = new ChangeAccountNameDialogView(getContext());
		// The overlay is shown before refresh() fills the dialog.
		ViewUtil.showOverlay(dialog);
		dialog.refresh();
	}
	
	void sendAccountInvite() {
		// Invites are forwarded only inside a SocialActivity, but the field is cleared and
		// unfocused in every case.
		if( (getContext() instanceof SocialActivity ) ) {
			((SocialActivity)getContext()).invite(inviteField.getText().toString());
		}
		inviteField.clearFocus();
		inviteField.setText("");
	}

}
