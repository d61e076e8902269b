package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * Generic message box: a header image, a message, and either an okay button or an action button
 * whose image and action (a DialogManager action such as "showOffers" or "goToUrl:...") come from
 * the caller or the server's dialog dictionary.
 */
public class MessageDialogView extends DialogView {
	protected S8ImageView headerImage;
	protected TextView messageLabel;
	protected Button okayButton;
	protected Button actionButton;
	protected String action;

	public MessageDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.message_dialog_view, this, true);

		headerImage = (S8ImageView)findViewById(R.id.header_image);
		messageLabel = (TextView)findViewById(R.id.message_label);
		okayButton = (Button)findViewById(R.id.okay_button);
		actionButton = (Button)findViewById(R.id.action_button);

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		okayButton.setOnClickListener(closeListener);
		findViewById(R.id.close_button).setOnClickListener(closeListener);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performAction();
			}
		});
	}

	public static MessageDialogView getView(Context context, String headerImage, String message, String subMessage, String buttonImage, String action) {
		MessageDialogView view = new MessageDialogView(context);
		placeImage(view.headerImage, headerImage);
		view.setMessage(message, subMessage);
		view.setButton(ImageUtil.getResourceIdByName(buttonImage), action);
		return view;
	}

	public static MessageDialogView getView(Context context, int headerResId, String message, String subMessage, int buttonResId, String action) {
		MessageDialogView view = new MessageDialogView(context);
		view.headerImage.setImageResource(headerResId);
		view.setMessage(message, subMessage);
		view.setButton(buttonResId, action);
		return view;
	}

	public static MessageDialogView getView(Context context, StormHashMap dialogMessageDictionary) {
		MessageDialogView view = new MessageDialogView(context);
		view.init(dialogMessageDictionary);
		return view;
	}

	/**
	 * Keys of the server's dialogMessageDictionary: headerImage, message, buttonImage, action.
	 */
	@Override
	public void init(StormHashMap dict) {
		placeImage(headerImage, dict.getString("headerImage"));
		setMessage(dict.getString("message"), null);
		setButton(ImageUtil.getResourceIdByName(dict.getString("buttonImage")), dict.getString("action"));
	}

	protected void setMessage(String message, String subMessage) {
		String text = (message != null) ? message : "";
		// A second text, when given, goes on its own paragraph under the message.
		if (subMessage != null && subMessage.length() > 0)
			text = text + "\n\n" + subMessage;
		messageLabel.setText(text);
	}

	/**
	 * Without a button image the dialog only has its okay button. With one, the action button
	 * shows that image, worded after the image's name ("dialog_button_buy_gems" reads "Buy Gems").
	 */
	protected void setButton(int buttonResId, String action) {
		this.action = action;
		if (buttonResId == 0) {
			actionButton.setVisibility(View.GONE);
			okayButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setBackgroundResource(buttonResId);
			actionButton.setText(buttonWord(getResources().getResourceEntryName(buttonResId)));
			actionButton.setVisibility(View.VISIBLE);
			okayButton.setVisibility(View.GONE);
		}
	}

	protected void performAction() {
		dismiss();
		if (action != null && action.length() > 0)
			DialogManager.instance().handleAction(getContext(), action);
	}

	static String buttonWord(String imageName) {
		String name = imageName.replaceFirst("^dialog_button_", "");
		StringBuilder word = new StringBuilder();
		for (String part : name.split("_")) {
			if (part.length() == 0) continue;
			if (word.length() > 0) word.append(' ');
			word.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return word.toString();
	}

	/**
	 * A name such as "header_failure.png" shows the bundled drawable; any other non-empty name is
	 * loaded as an image URL.
	 */
	static void placeImage(S8ImageView view, String name) {
		int resId = ImageUtil.getResourceIdByName(name);
		if (resId != 0)
			view.setImageResource(resId);
		else if (name != null && name.length() > 0)
			view.setImageUrl(name);
	}
}
