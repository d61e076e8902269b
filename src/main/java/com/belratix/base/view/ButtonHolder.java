package com.belratix.base.view;

import android.widget.ImageButton;

/**
 * Holds the image of an image button while it loads.
 */
public class ButtonHolder extends ViewHolder {

	public ButtonHolder(ImageButton button) {
		super(button);
	}
}
