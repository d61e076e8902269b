package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.view.NeighborRequestRowViewBase;

/**
 * Pending neighbor request row; all behaviour comes from NeighborRequestRowViewBase.
 */
public class NeighborRequestRowView extends NeighborRequestRowViewBase {

	public NeighborRequestRowView(Context context) {
		super(context);
	}
}
