package com.belratix.dolphin.drive.geometry;

/**
 * Rotation quaternion (x, y, z, w). Angles are in degrees, like Vertex.rotateX/Y/Z.
 */
public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w = 1.0f;

	public Quaternion() {
	}

	/**
	 * values holds an axis and an angle: { axisX, axisY, axisZ, angle }.
	 */
	public Quaternion(float[] values) {
		create(values[0], values[1], values[2], values[3]);
	}

	/**
	 * Rotation by angle degrees about the axis (x, y, z), which is expected to be a unit vector.
	 * An angle of 0 gives the identity.
	 */
	public void create(float ax, float ay, float az, float angle) {
		double half = angle * Math.PI / 360.0;
		float s = (float)Math.sin(half);
		x = ax * s;
		y = ay * s;
		z = az * s;
		w = (float)Math.cos(half);
	}

	/**
	 * Sets this to a * b. Either argument may be this.
	 */
	public void multiply(Quaternion a, Quaternion b) {
		float nx = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
		float ny = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
		float nz = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
		float nw = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
		x = nx;
		y = ny;
		z = nz;
		w = nw;
	}

	public void normalize() {
		float length = (float)Math.sqrt(x * x + y * y + z * z + w * w);
		if (length != 0.0f) {
			x /= length;
			y /= length;
			z /= length;
			w /= length;
		}
	}

	/**
	 * The rotation as a matrix (column-major, no translation).
	 */
	public Matrix4x4 createMatrix() {
		Matrix4x4 m = new Matrix4x4();
		float[] d = m.data;
		d[0] = 1 - 2 * (y * y + z * z);
		d[1] = 2 * (x * y + z * w);
		d[2] = 2 * (x * z - y * w);
		d[4] = 2 * (x * y - z * w);
		d[5] = 1 - 2 * (x * x + z * z);
		d[6] = 2 * (y * z + x * w);
		d[8] = 2 * (x * z + y * w);
		d[9] = 2 * (y * z - x * w);
		d[10] = 1 - 2 * (x * x + y * y);
		return m;
	}
}
