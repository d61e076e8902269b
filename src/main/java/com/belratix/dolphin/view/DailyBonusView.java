/*
 * Inflates the bonus layout and colours four day boxes by their place relative to today. It also
 * prints the coins received and lets okay dismiss the dialog.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;

/**
 * Daily login bonus. Four day boxes show the streak: days already past, today (the
 * dailyBonusCount-th day, capped at the fourth) and the days still to come.
 */
public class DailyBonusView extends DialogView {
	public DailyBonusView(Context context, int bonusCash, int dailyBonusCount) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.daily_bonus_view, this, true);

		View[] dayViews = new View[4];
		dayViews[0] = findViewById(R.id.day_1_view);
		dayViews[1] = findViewById(R.id.day2_view);
		dayViews[2] = findViewById(R.id.day3_view);
		dayViews[3] = findViewById(R.id.day4_view);

		// Clamps the count to 1..4, so every box gets one of the three backgrounds. For example, 0
		// or less marks day 1 as today, and 7 marks day 4.
		int today = Math.min(Math.max(dailyBonusCount, 1), 4);
		for (int day = 1; day <= 4; day++) {
			int background;
			// For example, with today at 3, days 1 and 2 get the previous-day background, day 3
			// the current one, and day 4 the next-day one.
			if (day < today)
				background = R.drawable.bonus_prev_day_backgr;
			else if (day == today)
				background = R.drawable.bonus_curr_day_backgr;
			else
				background = R.drawable.bonus_next_day_backgr;
			// Uses index day - 1 because the boxes are stored from 0.
			dayViews[day - 1].setBackgroundResource(background);
		}

		((TextView)findViewById(R.id.bonus_label)).setText(String.format("You received %s coins!", StringUtil.stringWithAmount(bonusCash)));

		findViewById(R.id.okay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
