package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

/**
 * Shown when the game server can't be reached. Try again logs in anew; AppBase shows this dialog
 * again if that fails too.
 */
public class ConnectionErrorDialogView extends DialogView {
	protected TextView messageLabel;

	public ConnectionErrorDialogView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.connection_error_dialog_view, this, true);

		messageLabel = (TextView)findViewById(R.id.message_label);
		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				ViewUtil.setProcessing(true);
				AppBase.instance().login();
			}
		});
	}

	/**
	 * An empty message shows the default connection error text.
	 */
	public static ConnectionErrorDialogView getView(Context context, String message) {
		ConnectionErrorDialogView view = new ConnectionErrorDialogView(context);
		if (message == null || message.length() == 0)
			message = context.getString(R.string.connection_error);
		view.messageLabel.setText(message);
		return view;
	}
}
