package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.ProfileDetailsViewBase;

/**
 * Profile tab of the profile screen; all behaviour comes from ProfileDetailsViewBase.
 */
public class ProfileDetailsView extends ProfileDetailsViewBase {

	public ProfileDetailsView(Context context, String pid) {
		super(context, pid);
	}
}
