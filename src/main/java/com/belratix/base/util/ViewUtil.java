package com.belratix.base.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.ConnectionErrorDialogView;

import java.util.ArrayList;

/**
 * Full-screen overlays stacked on the current activity, and the processing indicator. Overlays
 * go on the window's decor view, so they stay above the content when an activity replaces it.
 */
public class ViewUtil {
	private static final ArrayList<View> overlays = new ArrayList<View>();
	private static final ArrayList<Activity> overlayActivities = new ArrayList<Activity>();

	private static View processingView = null;

	public static void showOverlay(View v) {
		Activity activity = AppBase.instance().currentActivity();
		if (v == null || activity == null || overlays.contains(v))
			return;
		if (v.getParent() != null)
			((ViewGroup)v.getParent()).removeView(v);
		((ViewGroup)activity.getWindow().getDecorView()).addView(v,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlays.add(v);
		overlayActivities.add(activity);
		if (processingView != null)
			processingView.bringToFront();
	}

	public static void hideOverlay(View v) {
		int index = overlays.indexOf(v);
		if (index >= 0) {
			overlays.remove(index);
			overlayActivities.remove(index);
		}
		if (v != null && v.getParent() != null)
			((ViewGroup)v.getParent()).removeView(v);
	}

	public static void popAllOverlays() {
		while (!overlays.isEmpty())
			hideOverlay(overlays.get(overlays.size() - 1));
	}

	// The top overlay on the current activity, or null. Overlays of destroyed activities are dropped.
	private static View topOverlay() {
		Activity activity = AppBase.instance().currentActivity();
		for (int i = overlays.size() - 1; i >= 0; --i) {
			if (overlayActivities.get(i).isDestroyed()) {
				overlays.remove(i);
				overlayActivities.remove(i);
			} else if (overlayActivities.get(i) == activity) {
				return overlays.get(i);
			}
		}
		return null;
	}

	/**
	 * Back closes the top overlay of the current activity. False when there is none.
	 */
	public static boolean handleBackPressed() {
		View v = topOverlay();
		if (v == null)
			return false;
		if (v instanceof DialogView)
			((DialogView)v).dismiss();
		else
			hideOverlay(v);
		return true;
	}

	/**
	 * The confirm key clicks the focused view of the top overlay, else of the activity.
	 */
	public static boolean handleConfirmPressed() {
		View root = topOverlay();
		if (root == null) {
			Activity activity = AppBase.instance().currentActivity();
			if (activity != null)
				root = activity.getWindow().getDecorView();
		}
		View focused = (root != null) ? root.findFocus() : null;
		return focused != null && focused.performClick();
	}

	/**
	 * Shows or hides the processing indicator on the current activity. Touches pass through it.
	 */
	public static void setProcessing(boolean value) {
		if (processingView != null && processingView.getParent() != null)
			((ViewGroup)processingView.getParent()).removeView(processingView);
		processingView = null;

		Activity activity = AppBase.instance().currentActivity();
		if (value && activity != null) {
			processingView = LayoutInflater.from(activity).inflate(R.layout.processing_view, null);
			((ViewGroup)activity.getWindow().getDecorView()).addView(processingView,
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public static boolean isConnectionErrorShowing() {
		for (View v : overlays) {
			if (v instanceof ConnectionErrorDialogView && v.getParent() != null)
				return true;
		}
		return false;
	}
}
