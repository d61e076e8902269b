/*
 * Holds four int channels. The constructor goes through set(), so both paths store the same way.
 */
package com.belratix.dolphin.drive.images;

/**
 * An RGBA tint, each component 0..255.
 */
public class Color {
	public int r;
	public int g;
	public int b;
	public int a;

	public Color(int r, int g, int b, int a) {
		set(r, g, b, a);
	}

	public void set(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
