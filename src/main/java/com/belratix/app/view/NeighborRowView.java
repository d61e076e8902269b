package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRowViewBase;

/**
 * Neighbor row of the social screen; all behaviour comes from NeighborRowViewBase.
 */
public class NeighborRowView extends NeighborRowViewBase {

	public NeighborRowView(Context context) {
		super(context);
	}
}
