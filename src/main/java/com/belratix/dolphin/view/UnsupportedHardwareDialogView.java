/*
 * Shows a message in a dialog whose okay button only dismisses it. Callers set the text through
 * getView.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

/**
 * Tells the player the device can't run the game. The caller's delegate acts on close.
 */
public class UnsupportedHardwareDialogView extends DialogView {
	protected TextView messageLabel;

	public UnsupportedHardwareDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.unsupported_hardware_dialog_view, this, true);

		messageLabel = (TextView)findViewById(R.id.message_label);
		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public static UnsupportedHardwareDialogView getView(Context context, String message) {
		UnsupportedHardwareDialogView view = new UnsupportedHardwareDialogView(context);
		// The text is set after construction, so a dialog built with the constructor alone shows
		// the layout's own text.
		view.messageLabel.setText(message);
		return view;
	}
}
