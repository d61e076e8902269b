/*
 * A simple row holding one text label, used in lists as a placeholder row such as the "Loading..."
 * row in FriendListViewAdapter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;

public class EmptyRowView extends RelativeLayout {
	TextView label;
	
	public EmptyRowView(Context context) {
		super(context);
		init();
	}

	void init() {
	    ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_row_view,this,true);
	    label = (TextView) this.findViewById(R.id.label);
	}
	
	public void setMessage(String message) {
		label.setText(message);
	}
	
	/**
	 * Takes a string resource id, while the overload above takes literal text.
	 */
	public void setMessage(int messageResId) {
		label.setText(messageResId);
	}	
}
