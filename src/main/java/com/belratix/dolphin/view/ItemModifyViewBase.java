/*
 * Shows a floating panel over one cell of the drive scene, with rotate and store buttons for the
 * cell's item and either name and percent labels or a visitor name label. Callers bind a cell
 * through update, which records the cell and mode and then calls refresh. refresh sets the button
 * states, picks which labels show, stamps the time and places the panel, or hides it when there is
 * no cell or the cell is a phantom. The canSeeMe flag lets show and hide change visibility only on
 * a real transition.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemModifyViewBase extends FrameLayout {
	protected boolean canSeeMe;
	protected ImageView rotateButton;
	protected ImageView storeButton;
	protected TextView visitorNameLabel;
	protected TextView nameLabel;
	protected TextView percentLabel;
	protected Cell cell;
	/**
	 * Seconds since the epoch, truncated to int, of the last refresh that showed details; read by
	 * timeSinceLastUpdate.
	 */
	protected int lastUpdated;
	protected boolean onlyDetails;
	
	/**
	 * Panel size in density-independent units; updatePosition multiplies these by the screen
	 * density to centre the panel on its point.
	 */
	protected static int WIDTH = 146;
	protected static int HEIGHT = 45;
			
	public ItemModifyViewBase(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_modify_view, this, true);
		rotateButton = (ImageView)findViewById(R.id.rotate_button);
		rotateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				rotateCell();				
			}
		});
		
		storeButton = (ImageView)findViewById(R.id.storage_button);
		storeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				storeCell();				
			}
		});
	}
	
	public boolean canRotateCell() {
		Item item = cell.getItem();
		return item != null && item.isRotatable();
	}
	
	public void rotateCell() {
		if (cell == null) return;
		CallCenter.getGameActivity().rotateCell(cell);
	}
	
	public boolean canStoreCell() {
		Item item = cell.getItem();
		return item != null && item.isStorable();
	}
	
	public void storeCell() {
		if (cell == null || !cell.getItem().isStorable()) return;		
		CallCenter.getGameActivity().storeCell(cell);
	}
	
	protected int getLayoutWidth() {
		return WIDTH;
	}
	
	protected int getLayoutHeight() {
		return HEIGHT;
	}
	
	protected void updatePosition() {
		// center the view on the item's detail point
		Vertex offsetDetail;
		// Raises the target point on the second axis by the item's detail offset, so the panel
		// sits at the item's detail height rather than at the cell's base.
		offsetDetail = Vertex.make(0.0f, cell.getItem().getOffsetDetail(), 0.0f);
						
		Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float layoutDensity = metrics.density;
	    CGPoint cellCenter = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offsetDetail).add(cell.getItem().getOffset()));  
	    // Moves from the centre to the top-left corner: at density 2 with the 146 by 45 size, a
	    // projected point of (400, 300) becomes a margin of (254, 255).
	    cellCenter.x -= (layoutDensity * getLayoutWidth()) / 2;
		cellCenter.y -= (layoutDensity * getLayoutHeight()) / 2;		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
	    // Position is expressed only as left and top margins of RelativeLayout parameters with
	    // wrap-content size.
	    params.setMargins((int)cellCenter.x, (int)cellCenter.y, 0, 0);
	    setLayoutParams(params);										
	}
	
	public void update(Cell cell) {
		update(cell, false);
	}
	
	public void update(Cell cell, boolean onlyDetails) {
		this.cell = cell;
		this.onlyDetails = onlyDetails;
		this.refresh();
	}
	
	protected boolean detailsShouldShow() {
		return cell != null && !cell.phantom;
	}
	
	public void refresh() {				
		if (cell != null) {
			// Disabled buttons are drawn at alpha 127 of 255, about half opacity; enabled ones are
			// fully opaque.
			if (canRotateCell()) {
				rotateButton.setEnabled(true);
				rotateButton.setAlpha(255);
			} else {
				rotateButton.setEnabled(false);
				rotateButton.setAlpha(127);
			}
			if (canStoreCell()) {
				storeButton.setEnabled(true);
				storeButton.setAlpha(255);
			} else {
				storeButton.setEnabled(false);
				storeButton.setAlpha(127);
			} 
			if (detailsShouldShow()) {
				// Visitor mode shows only the visitor name, otherwise name and percent show; each
				// label is checked for null because nothing in this class assigns them.
				if (onlyDetails) {	
					if (visitorNameLabel != null) {
						visitorNameLabel.setVisibility(View.VISIBLE);
					}
					if (nameLabel != null) {
						nameLabel.setVisibility(View.INVISIBLE);
					}
					if (percentLabel != null) {
						percentLabel.setVisibility(View.INVISIBLE);
					}
				} else {
					if (visitorNameLabel != null) {
						visitorNameLabel.setVisibility(View.INVISIBLE);
					}
					if (nameLabel != null) {
						nameLabel.setVisibility(View.VISIBLE);
					}
					if (percentLabel != null) {
						percentLabel.setVisibility(View.VISIBLE);
					}
				}

				lastUpdated = (int)(System.currentTimeMillis() / 1000L);

				// Position is recomputed on every refresh, so calling refresh after the scene
				// moves keeps the panel over its cell.
				updatePosition();
			} else {
				hide();
			}
		} else {
			hide();
		}
	}
	
	/**
	 * Whole seconds since lastUpdated; before any refresh that showed details, lastUpdated is 0,
	 * so this returns seconds since the epoch.
	 */
	public int timeSinceLastUpdate() {
		return (int) ((System.currentTimeMillis() / 1000L) - lastUpdated);
	}	
	
	public void show() {
		// Needs a bound, non-phantom cell; after hide clears cell, show does nothing until update
		// binds a cell again.
		if (!canSeeMe && detailsShouldShow() && cell != null) {
			setVisibility(View.VISIBLE);
			canSeeMe = true;
		}								
	}

	public void hide() {				
		// Cell is cleared even when the panel is already hidden, so later show calls stay no-ops
		// until update.
		cell = null;
		if (canSeeMe) {
			setVisibility(View.GONE);
			canSeeMe = false;
		} 
	}
}
