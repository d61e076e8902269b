/*
 * Shows one received gift as a row with the sender name, item thumbnail, item name, time since it
 * arrived and a set of buttons that depends on whether the gift was accepted. init inflates the
 * layout and wires every button, and each click is forwarded, with this row, to the hosting
 * ProfileActivity; under any other context a click does nothing. setUp copies the gift's data into
 * the public fields, fills the labels and then calls updateButtonsState. refresh calls
 * updateButtonsState again so the buttons can be re-evaluated against the current GameContext
 * storage and group member data.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Iterator;

public class ReceivedGiftRowView extends FrameLayout  {
	protected ImageView acceptGiftButton;
	protected ImageView giftBackButton;
	protected ImageView ignoreGiftButton;
	protected ImageView useGiftButton;
	protected ImageView arrowImage;
	protected S8ImageView itemImageView;
	protected TextView messageLabel, dateLabel;
	protected TextView nameButton;
	/**
	 * These fields are public so that code handed this row, such as the ProfileActivity handlers,
	 * can read the gift's details.
	 */
	public String giftId;
	public String senderProfileId;
	public String senderName;
	public int senderAccountId;
	public int itemId;
	public boolean hasAcceptedGift;
	/**
	 * Recomputed by updateButtonsState only for an accepted gift; for an unaccepted gift it keeps
	 * whatever value it last had.
	 */
	public boolean canSendGift;
	/**
	 * In the same units as GameContext.now(), since setUp subtracts one from the other; 0 or less
	 * means the time is unknown.
	 */
	public int serverCreatedTime;
	
	public ReceivedGiftRowView(Context context) {
		super(context);
		init();
	}

	protected void init()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this FrameLayout puts the layout's views under this row, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.received_gift_row_view, this, true);
		
		acceptGiftButton = (ImageView)findViewById(R.id.accept_gift_button);
		Drawable drawable = acceptGiftButton.getDrawable();
		// mutate gives each button's drawable its own state, so the setAlpha dimming in
		// updateButtonsState affects only this row's button and not other views that share the
		// same drawable resource.
		drawable.mutate();
		giftBackButton = (ImageView)findViewById(R.id.gift_back_button);
		drawable = giftBackButton.getDrawable();
		drawable.mutate();
		ignoreGiftButton = (ImageView)findViewById(R.id.ignore_gift_button);
		drawable = ignoreGiftButton.getDrawable();
		drawable.mutate();
		useGiftButton = (ImageView)findViewById(R.id.use_gift_button);
		drawable = useGiftButton.getDrawable();
		drawable.mutate();
		
		itemImageView = (S8ImageView)findViewById(R.id.item_image);
		
		messageLabel = (TextView)findViewById(R.id.message_label); 
		dateLabel = (TextView)findViewById(R.id.date_label);
		
		nameButton = (TextView)findViewById(R.id.name_button);

		// The name and the arrow both open the sender's farm, reading senderProfileId at click
		// time, so they follow whatever setUp last stored.
		nameButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).gotoFriendsFarm(senderProfileId);
			}
		});

		arrowImage = (ImageView)findViewById(R.id.arrow_button);
		
		arrowImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).gotoFriendsFarm(senderProfileId);
			}
		});
		
		// The row itself is passed rather than the gift id, so the handler can read giftId,
		// itemId, senderAccountId and the other public fields.
		acceptGiftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).acceptGiftButtonPressed(ReceivedGiftRowView.this);
			}
		});
		
		giftBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).giftBackButtonPressed(ReceivedGiftRowView.this);
			}
		});
		
		ignoreGiftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).ignoreGiftButtonPressed(ReceivedGiftRowView.this);
			}
		});
		
		useGiftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if(getContext() instanceof ProfileActivity)
					((ProfileActivity)getContext()).useGiftButtonPressed(ReceivedGiftRowView.this);
			}
		});
	}
	
	/**
	 * Must run before any button is used, because the click handlers and updateButtonsState read
	 * the fields it fills; the message label shows the item name followed by "!".
	 */
	public void setUp(ReceivedGiftItem receivedGiftItem) {
		giftId = receivedGiftItem.giftId;
		hasAcceptedGift = receivedGiftItem.hasAcceptedGift;
		itemId = receivedGiftItem.itemId;
		senderName = receivedGiftItem.senderName;
		senderAccountId = receivedGiftItem.senderAccountId;
		senderProfileId = receivedGiftItem.senderProfileId;
		serverCreatedTime = receivedGiftItem.receivedTime;
		
		Item item = Item.loadById(itemId);
		String imagePath = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);
		itemImageView.setImageUrl(imagePath);
		
		int interval;
		// The label keeps "today" when the time is unset or not in the past. For example, a
		// receivedTime equal to now gives interval 0 and keeps "today", while a time 3600 before
		// now passes 3600 to friendlyStringForTimeInterval.
		String timeString = "today";
		if(serverCreatedTime > 0)
		{
			interval = GameContext.instance().now() - serverCreatedTime;
			if(interval > 0)
				timeString = StringUtil.friendlyStringForTimeInterval(interval);
		}
		
		nameButton.setText(senderName);
		messageLabel.setText(item.name + "!");
		dateLabel.setText(timeString);
		
		updateButtonsState();
	}
	
	public void refresh()
	{
		updateButtonsState();
	}
	
	/**
	 * An accepted gift shows gift-back and use and hides accept and ignore; otherwise the reverse.
	 * INVISIBLE keeps each button's layout space, so the row does not shift between states.
	 */
	public void updateButtonsState()
	{
		if(hasAcceptedGift)
		{
			acceptGiftButton.setVisibility(View.INVISIBLE);
			ignoreGiftButton.setVisibility(View.INVISIBLE);
			
			giftBackButton.setVisibility(View.VISIBLE);
			useGiftButton.setVisibility(View.VISIBLE);
			
			//Enable the use button only when the item is in storage
			useGiftButton.setAlpha(128);
			useGiftButton.setEnabled(false);
			// Storage is keyed by the item id as a string, so itemId 42 looks up "42". A count of
			// 1 or more restores alpha 255 and enables the button; otherwise it stays at 128 and
			// disabled.
			UserItem storedItem = GameContext.instance().storedItems().get(String.valueOf(itemId));
			
			if(storedItem != null && storedItem.count >= 1)
			{
				useGiftButton.setAlpha(255);
				useGiftButton.setEnabled(true);
			}
			
			//Adjust alpha to check if you can gift back or not
			giftBackButton.setAlpha(128);
			giftBackButton.setEnabled(false);
			// canSendGift starts false and ends true only if a group member whose accountId equals
			// senderAccountId has canSendGift set. With a null list or no match, gift-back stays
			// dimmed and disabled. The loop scans every member, and a later matching entry never
			// re-disables the button.
			canSendGift = false;
			ArrayList<Object> groupMembers = GameContext.instance().groupMembers;
			if(groupMembers != null)
			{
				Iterator<Object> iter = GameContext.instance().groupMembers.iterator();
				while(iter.hasNext())
				{
					// The list is typed as Object, so each entry is cast to StormHashMap to read
					// accountId and canSendGift.
					StormHashMap friendData = (StormHashMap)iter.next();
					
					if(senderAccountId == friendData.getInt("accountId"))
					{
						if(friendData.getBoolean("canSendGift"))
						{
							giftBackButton.setAlpha(255);
							giftBackButton.setEnabled(true);
							canSendGift = true;
						}
					}
				}
			}
		}
		else
		{
			// This branch only toggles visibility and leaves the alpha and enabled state of
			// gift-back and use as they were.
			acceptGiftButton.setVisibility(View.VISIBLE);
			ignoreGiftButton.setVisibility(View.VISIBLE);
			
			giftBackButton.setVisibility(View.INVISIBLE);
			useGiftButton.setVisibility(View.INVISIBLE);
		}
	}
}
