/*
 * Holds screen size as static values: setNativeDimensions derives the larger side, the smaller
 * side and their ratio, so 800 by 480 gives 800, 480 and 0.6, and the oriented getters return the
 * native sizes unchanged.
 */
package com.belratix.dolphin.drive;

public class ScreenMetrics {
	public static final int scale = 1;

	public static int largestDimension = 480;
	public static int smallestDimension = 320;
	public static float landscapeAspect = 3.0f / 4.0f;
			 
	public static int nativeWidth = 0;
	public static int nativeHeight = 0;
	
	public static void setNativeDimensions(int w, int h) {
		nativeWidth = w;
		nativeHeight = h;
		
		largestDimension = Math.max(nativeWidth, nativeHeight);
		smallestDimension = Math.min(nativeWidth, nativeHeight);
		landscapeAspect = (float)Math.min(nativeWidth, nativeHeight) / largestDimension;
	}
	
	public static int orientedWidth() {
		return nativeWidth;
	}

	public static int orientedHeight() {
		return nativeHeight;
	}
}
