/*
 * Draws a confirmation marker on each refresh from the ConfirmModel's attached cell and suggested
 * mode. With both present, it sets a ground mark sized to the item and, when driveStarData holds a
 * confirm dictionary, shows a billboard icon. Otherwise it removes the mark and hides the icon.
 * The icon is built once and reused across refreshes, and dealloc releases it before the star
 * itself.
 */
package com.belratix.app.view;

import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

/**
 * Marks the cell a suggestion waits on: its footprint in gold, and the icon driveStarData "confirm"
 * names for the suggested mode (key GameMode.modeToString(mode), else "texture"), over it. Shows
 * nothing while no mode is suggested.
 */
public class ConfirmDriveStar extends DriveStar {
	/**
	 * Gold with alpha 90 of 255, a translucent fill.
	 */
	private static final Color MARK_COLOR = new Color(255, 215, 0, 90);

	/**
	 * Created on the first refresh that finds confirm data; null until then and again after
	 * dealloc.
	 */
	private BillboardPrimitive icon;

	public ConfirmDriveStar(ConfirmModel model) {
		super(model);
	}

	public void refresh() {
		ConfirmModel confirm = (ConfirmModel)getModel();
		Cell cell = confirm.getAttachedCell();
		int mode = confirm.getSuggestedMode();
		if (mode == GameMode.GameModeNone || cell == null) {
			DriveEngine.currentScene.removeGroundMark(this);
			if (icon != null) {
				icon.setHidden(true);
			}
		} else {
			// Footprint is the item's width and height divided by 120, e.g. 240 by 120 gives 2 by
			// 1; results of zero or below fall back to 1 so the mark never collapses.
			float w = cell.getItem().width / 120.0f, h = cell.getItem().height / 120.0f;
			w = (w > 0) ? w : 1;
			h = (h > 0) ? h : 1;
			setPosition(cell.getPoint());
			DriveEngine.currentScene.setGroundMark(this, new DriveEngine.GroundMark(position.x, position.z, w, h, 0, MARK_COLOR));
			// Without confirm data the ground mark still shows, but an existing icon keeps
			// whatever hidden state it had.
			StormHashMap data = (GameContext.instance().driveStarData != null) ? GameContext.instance().driveStarData.getDictionary("confirm") : null;
			if (data != null) {
				if (icon == null) {
					icon = new BillboardPrimitive(this);
					icon.setLayer(1001);
				}
				// Looks up the per-mode texture first, then the generic one, and uses "empty" when
				// neither exists.
				String texture = data.getString(GameMode.modeToString(mode));
				if (texture == null) {
					texture = data.getString("texture");
				}
				icon.width = data.getFloat("width");
				icon.height = data.getFloat("height");
				icon.setTextureFile(texture != null ? texture : "empty");
				// Centres the icon over the footprint, raised 1.2 units.
				icon.setOffset(Vertex.make(w / 2, 1.2f, h / 2));
				icon.setHidden(false);
			}
		}
		// The base refresh runs last, after the ground mark and icon are set.
		super.refresh();
	}

	public void dealloc() {
		// The field is set to null so that a later refresh would build a new icon rather than
		// touch the released one.
		if (icon != null) {
			icon.dealloc();
			icon = null;
		}
		super.dealloc();
	}
}
