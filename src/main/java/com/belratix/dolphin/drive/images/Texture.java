package com.belratix.dolphin.drive.images;

import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One .s8i texture: its pixels (the local copy) and its GL name once sent to the card. It is
 * loaded on first use through TextureManager and can be unloaded and loaded again any time.
 */
public class Texture {
	private String filePath;
	private boolean smooth;
	public long lastUsedTime;

	private int textureId;
	private boolean loadRequested;
	private short[] pixels;
	private PixelBufferBitMask mask;
	private PixelBuffer.Header header;

	/**
	 * smooth picks linear filtering; otherwise the nearest texel is used.
	 */
	public Texture(String fileName, boolean smooth) {
		this.filePath = fileName;
		this.smooth = smooth;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The opaque-pixel mask, null until the pixels have arrived.
	 */
	public PixelBufferBitMask getMask() {
		return mask;
	}

	/**
	 * Binds the texture on the GL thread. A texture not loaded yet asks TextureManager for its
	 * pixels once and returns false, so the caller can draw something else meanwhile.
	 */
	public boolean use() {
		lastUsedTime = System.currentTimeMillis();
		GL10 gl = DriveEngine.currentScene.gl;
		if (textureId == 0 && pixels != null && gl != null) {
			sendToCard(gl);
		}
		if (textureId == 0) {
			if (!loadRequested) {
				loadRequested = true;
				TextureManager.instance.loadTexture(this);
			}
			return false;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		return true;
	}

	public void createAndSendS8i16Texture(short[] pixels, PixelBufferBitMask mask, PixelBuffer.Header header) {
		this.pixels = pixels;
		this.mask = mask;
		this.header = header;
		loadRequested = false;
		GL10 gl = DriveEngine.currentScene.gl;
		if (gl != null) {
			sendToCard(gl);
		}
	}

	private void sendToCard(GL10 gl) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		float filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		int format = GL10.GL_RGBA;
		int type = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
		if (header.format == PixelBuffer.FORMAT_RGB565) {
			format = GL10.GL_RGB;
			type = GL10.GL_UNSIGNED_SHORT_5_6_5;
		} else if (header.format == PixelBuffer.FORMAT_RGBA5551) {
			type = GL10.GL_UNSIGNED_SHORT_5_5_5_1;
		}
		ShortBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(pixels).position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, header.width, header.height, 0, format, type, buffer);
	}

	public void freeGraphicsCardImage() {
		GL10 gl = DriveEngine.currentScene.gl;
		if (textureId != 0 && gl != null) {
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
		}
		textureId = 0;
	}

	public void freeLocalCopy() {
		pixels = null;
		if (textureId == 0) {
			loadRequested = false;
		}
	}

	public void unload() {
		freeGraphicsCardImage();
		freeLocalCopy();
	}
}
