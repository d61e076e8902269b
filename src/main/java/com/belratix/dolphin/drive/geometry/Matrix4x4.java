package com.belratix.dolphin.drive.geometry;

/**
 * A 4x4 matrix stored column-major, the layout GL uses: data[0..3] is the first column.
 */
public class Matrix4x4 {
	public float[] data = new float[16];

	public Matrix4x4() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			data[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}
}
