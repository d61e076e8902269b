/*
 * Shows the help page at the user's helpUrl in a WebView with JavaScript enabled. Back goes to the
 * main menu unless ViewUtil handles it first, and dismissed closes the page with a slide.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

public class HelpActivity extends S8Activity {
	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.help_activity);
		WebView webView=(WebView)findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(GameContext.instance().userInfo.helpUrl);
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onBackPressed() {
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}
	
	public void goBack(View view) {
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	public void dismissed(View view) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
}
