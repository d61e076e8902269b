package com.belratix.dolphin.drive.geometry;

/**
 * A ray from start through end. The camera's ray for a screen point starts at the eye.
 */
public class Line {
	public Vertex start;
	public Vertex end;

	public Line(Vertex start, Vertex end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Unit vector from start towards end.
	 */
	public Vertex direction() {
		Vertex d = end.subtract(start);
		d.normalize();
		return d;
	}

	/**
	 * Where the ray meets the plane through point with the given normal, or null when it runs
	 * parallel to the plane or the plane lies behind the start.
	 */
	public Vertex intersectPlane(Vertex point, Vertex normal) {
		Vertex d = direction();
		float denom = d.dotProduct(normal);
		if (Math.abs(denom) < 1e-6f) {
			return null;
		}
		float t = point.subtract(start).dotProduct(normal) / denom;
		if (t < 0) {
			return null;
		}
		return start.add(d.multiply(t));
	}
}
