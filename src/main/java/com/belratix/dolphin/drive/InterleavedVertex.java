package com.belratix.dolphin.drive;

/**
 * One vertex as the model batches hold it: position, texture coordinates and an RGBA tint (0..255).
 */
public class InterleavedVertex {
	public float x, y, z;
	public float u, v;
	public int r, g, b, a;

	public InterleavedVertex() {
	}
}
