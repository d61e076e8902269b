package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.KarmaRowViewBase;

/**
 * Karma board row; all behaviour comes from KarmaRowViewBase.
 */
public class KarmaRowView extends KarmaRowViewBase {

	public KarmaRowView(Context context) {
		super(context);
	}
}
