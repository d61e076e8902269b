package com.belratix.dolphin.drive.images;

import android.util.Log;

import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads .s8i textures: 16-bit pixels ready for GL. The file is big-endian:
 * the magic "S8I1", int width, int height, int format (FORMAT_*), then width * height pixels as
 * unsigned shorts, row by row from the top.
 */
public class PixelBuffer {
	public static final int MAGIC = 0x53384931; // "S8I1"
	public static final int FORMAT_RGBA4444 = 0;
	public static final int FORMAT_RGB565 = 1;
	public static final int FORMAT_RGBA5551 = 2;
	private static final int MAX_SIZE = 2048;

	public static class Header {
		public int width;
		public int height;
		public int format;

		public Header() {
		}
	}

	/**
	 * The copy bundled as a raw resource, looked up by name without extension ("grassloop.s8i" is
	 * R.raw.grassloop). Null when there is none or it can't be read.
	 */
	public static short[] readS8i16FromResource(String fileName, PixelBufferBitMask outMask, Header outHeader) {
		int id = ImageUtil.getResourceIdByName(fileName);
		if (id <= 0) {
			return null;
		}
		try (InputStream is = AppBase.instance().getResources().openRawResource(id)) {
			return readS8i16(is, outMask, outHeader);
		} catch (Exception e) {
			Log.d("Storm8", "Can't read texture resource " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * fileName is a path, or the bare texture name, which is read from the download cache of its
	 * item image url. Null when the file is missing or not an .s8i.
	 */
	public static short[] readS8i16FromFile(String fileName, PixelBufferBitMask outMask, Header outHeader) {
		File f = new File(fileName);
		if (!f.isFile()) {
			f = ImageUtil.getFileForFullUrl(ImageUtilExtensions.itemImageUrlWithFileName(fileName));
		}
		if (f == null || !f.isFile()) {
			return null;
		}
		try (InputStream is = new FileInputStream(f)) {
			return readS8i16(is, outMask, outHeader);
		} catch (Exception e) {
			Log.d("Storm8", "Can't read texture file " + f + ": " + e);
			return null;
		}
	}

	/**
	 * Fills outHeader and outMask (either may be null) and returns the pixels.
	 */
	public static short[] readS8i16(InputStream in, PixelBufferBitMask outMask, Header outHeader) throws IOException {
		DataInputStream is = new DataInputStream(new BufferedInputStream(in));
		if (is.readInt() != MAGIC) {
			throw new IOException("not an s8i file");
		}
		Header header = (outHeader != null) ? outHeader : new Header();
		header.width = is.readInt();
		header.height = is.readInt();
		header.format = is.readInt();
		if (header.width <= 0 || header.height <= 0 || header.width > MAX_SIZE || header.height > MAX_SIZE
				|| header.format < FORMAT_RGBA4444 || header.format > FORMAT_RGBA5551) {
			throw new IOException("bad s8i header " + header.width + "x" + header.height + " format " + header.format);
		}
		short[] pixels = new short[header.width * header.height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = is.readShort();
		}
		if (outMask != null) {
			outMask.setSize(header.width, header.height);
			for (int i = 0; i < pixels.length; i++) {
				if (isOpaque(pixels[i], header.format)) {
					outMask.set(i % header.width, i / header.width);
				}
			}
		}
		return pixels;
	}

	private static boolean isOpaque(short pixel, int format) {
		switch (format) {
			case FORMAT_RGBA4444:
				return (pixel & 0xf) != 0;
			case FORMAT_RGBA5551:
				return (pixel & 0x1) != 0;
			default:
				return true;
		}
	}
}
