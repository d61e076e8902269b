/*
 * Shows a floating bubble for one cell. update stores the cell and mode, then refresh fills the
 * labels, growth text and screen position, or hides the bubble when the cell is missing, a phantom
 * or has no item. show and hide change visibility only through canSeeMe, and hide also forgets the
 * cell, so show after hide does nothing until update supplies a new cell. lastUpdated records the
 * last refresh that drew the bubble, in whole seconds, for timeSinceLastUpdate.
 */
package com.belratix.app.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * Floating bubble over the selected cell with the item's name and growth. On a foreign board
 * (onlyDetails) just the item's name shows. Placed like ItemModifyViewBase, refreshed each second
 * by GameActivityBase.updateDetailsView.
 */
public class ItemDetailsView extends FrameLayout {
	/**
	 * Bubble size in density-independent units, scaled by display density when centring.
	 */
	protected static final int WIDTH = 160;
	protected static final int HEIGHT = 50;

	/**
	 * Whether the bubble is visible, so show and hide only act on a real change.
	 */
	protected boolean canSeeMe;
	protected TextView visitorNameLabel;
	protected TextView nameLabel;
	protected TextView percentLabel;
	protected Cell cell;
	/**
	 * Epoch seconds of the last refresh that drew the bubble.
	 */
	protected int lastUpdated;
	protected boolean onlyDetails;

	public ItemDetailsView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_details_view, this, true);
		visitorNameLabel = (TextView)findViewById(R.id.visitor_name_label);
		nameLabel = (TextView)findViewById(R.id.name_label);
		percentLabel = (TextView)findViewById(R.id.percentage_label);
	}

	/**
	 * The game activity's bubble.
	 */
	public static ItemDetailsView instance() {
		return CallCenter.getGameActivity().getItemDetailsView();
	}

	public void update(Cell cell) {
		update(cell, false);
	}

	public void update(Cell cell, boolean onlyDetails) {
		this.cell = cell;
		this.onlyDetails = onlyDetails;
		refresh();
	}

	protected boolean detailsShouldShow() {
		return cell != null && !cell.phantom && cell.getItem() != null;
	}

	public void refresh() {
		// hide also clears cell, so later refreshes keep hiding until update is called again.
		if (!detailsShouldShow()) {
			hide();
			return;
		}
		Item item = cell.getItem();
		if (onlyDetails) {
			visitorNameLabel.setText(item.name);
			visitorNameLabel.setVisibility(View.VISIBLE);
			nameLabel.setVisibility(View.INVISIBLE);
			percentLabel.setVisibility(View.INVISIBLE);
		} else {
			nameLabel.setText(item.name);
			percentLabel.setText(growthText());
			visitorNameLabel.setVisibility(View.INVISIBLE);
			nameLabel.setVisibility(View.VISIBLE);
			percentLabel.setVisibility(View.VISIBLE);
		}
		lastUpdated = (int)(System.currentTimeMillis() / 1000L);
		updatePosition();
	}

	/**
	 * "Withered", "Ready!", or the percent grown with the time left ("40% - 1h 5m left"). Items
	 * that don't grow show nothing.
	 */
	protected String growthText() {
		if (cell.isDead())
			return "Withered";
		// The checks run in order, so a dead item reads "Withered" even when fully grown; the cast
		// below truncates, so 0.999 shows 99%.
		float percent = cell.percentCompleted();
		if (percent >= 1.0f)
			return "Ready!";
		int seconds = cell.secondsToMaturity();
		// Nothing left and nothing grown means the item has no growth to show.
		if (seconds <= 0 && percent <= 0)
			return "";
		return String.format("%d%% - %s left", (int)(percent * 100), timeText(seconds));
	}

	protected static String timeText(int seconds) {
		// Only the two largest units show: 90061 seconds gives 1 day and 1 hour, "1d 1h"; 125
		// gives "2m 5s".
		int days = seconds / 86400, hours = (seconds / 3600) % 24, minutes = (seconds / 60) % 60;
		if (days > 0)
			return String.format("%dd %dh", days, hours);
		if (hours > 0)
			return String.format("%dh %dm", hours, minutes);
		if (minutes > 0)
			return String.format("%dm %ds", minutes, seconds % 60);
		return String.format("%ds", seconds);
	}

	/**
	 * Centres the bubble on the item's detail point (see ItemModifyViewBase.updatePosition).
	 */
	protected void updatePosition() {
		Vertex offsetDetail = Vertex.make(0.0f, cell.getItem().getOffsetDetail(), 0.0f);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Projects the cell point plus item offset and detail height to screen pixels, then shifts
		// by half the bubble; at density 2 that moves it 160 left and 50 up.
		CGPoint cellCenter = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offsetDetail).add(cell.getItem().getOffset()));
		cellCenter.x -= (metrics.density * WIDTH) / 2;
		cellCenter.y -= (metrics.density * HEIGHT) / 2;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The top-left margins place the bubble within its RelativeLayout parent.
		params.setMargins((int)cellCenter.x, (int)cellCenter.y, 0, 0);
		setLayoutParams(params);
	}

	public int timeSinceLastUpdate() {
		return (int)((System.currentTimeMillis() / 1000L) - lastUpdated);
	}

	public void show() {
		// Shows only when a cell with an item is set; repeated calls do nothing.
		if (!canSeeMe && detailsShouldShow()) {
			setVisibility(View.VISIBLE);
			canSeeMe = true;
		}
	}

	public void hide() {
		cell = null;
		if (canSeeMe) {
			setVisibility(View.GONE);
			canSeeMe = false;
		}
	}
}
