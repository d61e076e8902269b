package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A node of the scene: the view of one DriveModel, placed at position (in tiles). Its billboards
 * are drawn at this position plus their own offset.
 */
public class DriveStar {
	private static final BillboardPrimitive[] NO_BILLBOARDS = new BillboardPrimitive[0];

	protected DriveModel model;
	protected Vertex position;

	public DriveStar(DriveModel model) {
		this.model = model;
		this.position = Vertex.make();
	}

	public DriveModel getModel() {
		return model;
	}

	public Vertex getPosition() {
		return position;
	}

	public void setPosition(Vertex newPosition) {
		position = Vertex.make(newPosition);
		DriveEngine.currentScene.dirtyScene();
	}

	/**
	 * Subclasses bring their primitives up to date first, then call this.
	 */
	public void refresh() {
		DriveEngine.currentScene.dirtyScene();
	}

	public void clear() {
		DriveEngine.currentScene.dirtyScene();
	}

	/**
	 * Subclasses release their primitives first, then call this.
	 */
	public void dealloc() {
		DriveEngine.currentScene.removeGroundMark(this);
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	/**
	 * The billboards this star shows; never null, though entries may be.
	 */
	public BillboardPrimitive[] billboardList() {
		return NO_BILLBOARDS;
	}

	/**
	 * True when the ray hits one of the star's visible billboards; outHit is set to the hit
	 * nearest the ray's start.
	 */
	public boolean intersectsWithRay(Line ray, Vertex outHit) {
		boolean found = false;
		float best = 0;
		Vertex hit = Vertex.make();
		for (BillboardPrimitive b : billboardList()) {
			if (b != null && b.intersectsWithRay(ray, hit)) {
				float d = hit.distance(ray.start);
				if (!found || d < best) {
					found = true;
					best = d;
					outHit.set(hit);
				}
			}
		}
		return found;
	}
}
