/*
 * Base view for dialogs that ViewUtil's overlay helper shows and hides. Closing is reported to an
 * optional Delegate. The init and refresh hooks do nothing here.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;

public class DialogView extends FrameLayout {
	public static interface Delegate {
		public void dialogDidClose(View dialogView);
	}
	protected Delegate delegate = null;

	public DialogView(Context context) {
		super(context);
	}
	
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	public void init(StormHashMap dict) {
	}
	public void show() {
		ViewUtil.showOverlay(this);	
	}
	
	public void show(Delegate delegate) {
		this.delegate = delegate;
		ViewUtil.showOverlay(this);	
	}
	
	public void refresh() {
	}
	
	/**
	 * The delegate is called only after hideOverlay returns. With no delegate set, dismissal is
	 * silent.
	 */
	public void dismiss() {
		ViewUtil.hideOverlay(this);
		if (delegate != null) {
			delegate.dialogDidClose(this);
		}
	}
	
	/**
	 * Returning true consumes every touch that reaches the dialog, so taps do not fall through to
	 * views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
