/*
 * ImageButton that shows a URL-addressed image through a lazily created ButtonHolder passed to
 * ImageUtil. Normal is 0, and Highlighted, Disabled and Selected are single bits that can be
 * combined. Application and Reserved are masks over the upper bits.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class S8ImageButton extends ImageButton {
	public static final int UIControlStateApplication = 0x00FF0000;
	public static final int UIControlStateReserved    = 0xFF000000;
	public static final int UIControlStateNormal      = 0x00000000;
	public static final int UIControlStateHighlighted = 0x00000001;
	public static final int UIControlStateDisabled    = 0x00000002;
	public static final int UIControlStateSelected    = 0x00000004;
	protected ButtonHolder holder = null;

	public S8ImageButton(Context context) {
		super(context);
	}
	
	public S8ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ButtonHolder getHolder() {
		if (holder == null) {
			holder = new ButtonHolder(this);
		}
		return holder;
	}
	
	/**
	 * Each call clears the current image before the new one is served from cache or loaded.
	 */
	public void setImageUrl(String url) {
		ButtonHolder h = getHolder();
		h.setFullUrl(url);
		ImageUtil.placeImageInHolder(h);
	}

}
