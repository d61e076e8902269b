package com.belratix.dolphin.drive.geometry;

/**
 * A point on the screen, in view pixels.
 */
public class CGPoint {
	public float x;
	public float y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CGPoint(CGPoint point) {
		this(point.x, point.y);
	}
}
