/*
 * ImageView that stores a URL on a lazily created ViewHolder and lets ImageUtil fill it from cache
 * or after loading.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class S8ImageView extends ImageView {
	protected ViewHolder holder = null;

	public S8ImageView(Context context) {
		super(context);
	}
	
	public S8ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ViewHolder getHolder() {
		if (holder == null) {
			holder = new ViewHolder(this);
		}
		return holder;
	}
	
	public void setImageUrl(String url) {
		getHolder().setFullUrl(url);
		ImageUtil.placeImageInHolder(this.getHolder());
	}

}
