package com.belratix.dolphin.drive.images;

/**
 * One bit per pixel of a texture: set where the pixel is not fully transparent. Used to hit test
 * billboards against what they actually show.
 */
public class PixelBufferBitMask {
	public int width;
	public int height;
	private int[] bits;

	public PixelBufferBitMask() {
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		bits = new int[(width * height + 31) / 32];
	}

	public void set(int x, int y) {
		int i = y * width + x;
		bits[i >> 5] |= 1 << (i & 31);
	}

	/**
	 * Points outside the image are not set. A mask with no size counts every point as set.
	 */
	public boolean isSet(int x, int y) {
		if (bits == null) {
			return true;
		}
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return false;
		}
		int i = y * width + x;
		return (bits[i >> 5] & (1 << (i & 31))) != 0;
	}
}
