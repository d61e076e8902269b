/*
 * Shows a list of game apps as an overlay with a close button. setup hands the list to an adapter,
 * and the adapter fills each row with the app's name, icon and a Play or Download button. Both
 * buttons pass the app's appleId to the game activity's startGameApp; only the label and
 * background follow the installed flag. The overlay consumes touches that reach it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GameAppDescription;

import java.util.ArrayList;

/**
 * Overlay list of the other games (GameContext.availableGameApps): play an installed one, or open
 * its store page. Placed in game_activity_misavik and opened by its button.
 */
public class GameAppListView extends FrameLayout {
	protected ListView listView;

	public GameAppListView(Context context) {
		super(context);
		init();
	}

	public GameAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this frame makes the list and close button children, so
		// the findViewById calls below can find them. This must run before them.
		inflater.inflate(R.layout.game_app_list_view, this, true);

		listView = (ListView)findViewById(R.id.game_app_list_view);
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close only hides the overlay, so a later setup call can refill the same view.
				setVisibility(View.GONE);
			}
		});
	}

	public void setup(ArrayList<GameAppDescription> gameApps) {
		// A null list becomes an empty one, so the adapter shows no rows.
		listView.setAdapter(new GameAppListAdapter(getContext(), (gameApps != null) ? gameApps : new ArrayList<GameAppDescription>()));
	}

	/**
	 * Every touch stays in the list while it is shown.
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// Returning true keeps touches that no child handles from reaching the views under the
		// overlay.
		return true;
	}

	static class GameAppListAdapter extends ArrayAdapter<GameAppDescription> {
		GameAppListAdapter(Context context, ArrayList<GameAppDescription> gameApps) {
			// The resource is 0 because getView below inflates its own row layout.
			super(context, 0, gameApps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row keeps its old content until every field below is set again for the
			// current app.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.game_app_row_view, parent, false);
			}
			final GameAppDescription app = getItem(position);
			((TextView)row.findViewById(R.id.game_app_name_label)).setText(app.name);
			((S8ImageView)row.findViewById(R.id.game_app_image_view)).setImageUrl(app.iconImagePath);
			Button button = (Button)row.findViewById(R.id.action_button);
			button.setText(app.installed ? "Play" : "Download");
			button.setBackgroundResource(app.installed ? R.drawable.dialog_button_play : R.drawable.dialog_button_download);
			// A new listener is set on every bind, so a recycled row's button acts on the current
			// app rather than the one it showed before.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallCenter.getGameActivity().startGameApp(app.appleId);
				}
			});
			return row;
		}
	}
}
