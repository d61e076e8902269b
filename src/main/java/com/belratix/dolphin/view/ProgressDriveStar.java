/*
 * Draws a progress bar as two billboards, a dark background and a green fill, above the tile that
 * the queue's current action targets. refresh reads the queue's current wrapper and progress, and
 * creates both billboards on the first active refresh. It moves the star to the target, sizes the
 * fill by progress, and hides both billboards when the queue is idle. dealloc releases both
 * billboards.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.controllers.helpers.ActionQueueBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

/**
 * A progress bar over the tile of the action the queue is animating, filled by its progress.
 * Hidden while no action runs.
 */
public class ProgressDriveStar extends DriveStar {
	private static final float BAR_WIDTH = 0.8f;
	private static final float BAR_HEIGHT = 0.12f;
	/**
	 * Applied relative to the star's position, which refresh sets to the target with y = 0.
	 */
	private static final Vertex BAR_OFFSET = Vertex.make(0.5f, 1.3f, 0.5f);

	private BillboardPrimitive background;
	private BillboardPrimitive bar;

	public ProgressDriveStar(ActionQueueBase queue) {
		super(queue);
	}

	private BillboardPrimitive makeBar(Color color, int priority) {
		BillboardPrimitive billboard = new BillboardPrimitive(this);
		billboard.setSolid(true);
		billboard.color = color;
		billboard.height = BAR_HEIGHT;
		billboard.setLayer(1000);
		// The caller passes 0 for the background and 1 for the fill; both use layer 1000.
		billboard.priority = priority;
		return billboard;
	}

	public void refresh() {
		ActionQueueBase queue = (ActionQueueBase)getModel();
		ActionWrapper wrapper = queue.getCurrentWrapper();
		float progress = queue.currentProgress();
		// A negative progress, a missing wrapper or a missing target point all count as idle.
		if (progress < 0 || wrapper == null || wrapper.getTargetPoint() == null) {
			// Refreshed on every game update: an idle queue asks for no redraw.
			if (background == null || background.isHidden()) {
				return;
			}
			background.setHidden(true);
			bar.setHidden(true);
		} else {
			// Both billboards are created together, so a null background also means a null bar.
			// dealloc depends on this.
			if (background == null) {
				background = makeBar(new Color(40, 40, 40, 200), 0);
				bar = makeBar(new Color(80, 220, 60, 255), 1);
			}
			Vertex target = wrapper.getTargetPoint();
			// The star moves only when the target's x or z changes.
			if (target.x != position.x || target.z != position.z) {
				setPosition(Vertex.make(target.x, 0, target.z));
			}
			background.width = BAR_WIDTH;
			background.setOffset(BAR_OFFSET);
			// The fill grows from the bar's left end.
			bar.width = BAR_WIDTH * progress;
			// The shift keeps the left ends aligned. For example, at progress 0.5 the fill is 0.4
			// wide and moves left by (0.8 - 0.4) / 2 = 0.2 along the camera's right axis, so both
			// ends start at -0.4.
			bar.setOffset(BAR_OFFSET.add(DriveEngine.CAMERA_RIGHT.multiply(-(BAR_WIDTH - bar.width) / 2)));
			background.setHidden(false);
			bar.setHidden(false);
		}
		super.refresh();
	}

	public void dealloc() {
		if (background != null) {
			background.dealloc();
			bar.dealloc();
			background = null;
			bar = null;
		}
		super.dealloc();
	}
}
