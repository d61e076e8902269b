package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belratix.app.R;

/**
 * Splash shown as the activity's content while the first login runs; GameActivityBase replaces it
 * in hideTitleScreen.
 */
public class TitleScreenView extends FrameLayout {
	public TitleScreenView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_screen_view, this, true);
	}
}
