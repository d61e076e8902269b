package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.dolphin.model.GameContext;

/**
 * Count-down shown on sale offers. Six digit slots show the time left as hh mm ss; timer_text_1
 * is the last seconds digit and timer_text_6 the first hours digit. Hours above 99 show as 99.
 */
public class TimerView extends RelativeLayout {
	protected TextView[] timerTexts;
	protected int expiredTime;
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Runnable tick = new Runnable() {
		public void run() {
			updateTime();
		}
	};

	public TimerView(Context context) {
		super(context);
		init();
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timer_view, this, true);
		int ids[] = new int[] {R.id.timer_text_1, R.id.timer_text_2, R.id.timer_text_3, R.id.timer_text_4, R.id.timer_text_5, R.id.timer_text_6};
		timerTexts = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			timerTexts[i] = (TextView)findViewById(ids[i]);
		}
	}

	/**
	 * The time is in server seconds, as GameContext.now() counts them. The view then updates itself
	 * once a second until that time is reached or cleanup() is called.
	 */
	public void setExpiredTime(int expiredTime) {
		this.expiredTime = expiredTime;
		updateTime();
	}

	protected void updateTime() {
		handler.removeCallbacks(tick);
		int secondsLeft = Math.max(expiredTime - GameContext.instance().now(), 0);
		int hours = Math.min(secondsLeft / 3600, 99);
		int minutes = (secondsLeft / 60) % 60;
		int seconds = secondsLeft % 60;
		int digits[] = new int[] {seconds % 10, seconds / 10, minutes % 10, minutes / 10, hours % 10, hours / 10};
		for (int i = 0; i < digits.length; i++) {
			if (timerTexts[i] != null) timerTexts[i].setText(String.valueOf(digits[i]));
		}
		if (secondsLeft > 0) handler.postDelayed(tick, 1000);
	}

	/**
	 * Stops the updates. The host calls this when it is dismissed.
	 */
	public void cleanup() {
		handler.removeCallbacks(tick);
	}
}
