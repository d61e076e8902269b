/*
 * Draws the moved cell's footprint as a ground mark in the current scene. refresh removes the mark
 * when the cursor holds no cell, otherwise it places one sized to the item and coloured by
 * validity. Then it runs the base refresh.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.controllers.InputHandling.CursorBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.images.Color;

/**
 * The footprint of the cell being moved, green where it may be put down and red where not.
 */
public class CursorDriveStar extends DriveStar {
	public static final Color VALID_COLOR = new Color(0, 255, 0, 110);
	public static final Color INVALID_COLOR = new Color(255, 0, 0, 110);

	public CursorDriveStar(CursorBase cursor) {
		super(cursor);
	}

	public CursorBase cursor() {
		return (CursorBase)getModel();
	}

	public void refresh() {
		Cell cell = cursor().getAttachedCell();
		if (cell == null) {
			DriveEngine.currentScene.removeGroundMark(this);
		} else {
			// Item sizes and cell positions are divided by 120 for the mark. For example, width
			// 240 gives 2, and a zero or negative size falls back to 1.
			float w = cell.getItem().width / 120.0f, h = cell.getItem().height / 120.0f;
			Color color = cursor().cursorValidAtCurrentPoint() ? VALID_COLOR : INVALID_COLOR;
			DriveEngine.currentScene.setGroundMark(this, new DriveEngine.GroundMark(cell.x / 120.0f, cell.z / 120.0f,
					(w > 0) ? w : 1, (h > 0) ? h : 1, 0, color));
		}
		super.refresh();
	}
}
