/*
 * A singleton that maps texture file names to integer keys and lazily builds a Texture for each
 * key. Keys come from a counter starting at 1, so 0 stays free to mean no texture. Downloads go
 * through ImageLoader: loadTexture parks the Texture under its image url, and textureLoaded,
 * called back because this object is the loader's texture delegate, takes it out, uploads the
 * pixels and dirties the scene. The key-to-texture map is guarded by locking on itself, and
 * garbageCollect unloads textures idle for longer than TIME_UNTIL_GARBAGE_COLLECT milliseconds.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class TextureManager implements ImageLoader.TextureDelegate {
	public static final String LOADING_FILE = "itemLoading.s8i";

	public static TextureManager instance = new TextureManager();

	private HashMap<String, Integer> texFileToTexKey;
	private HashMap<Integer, String> texKeyToTexFile;
	private HashMap<Integer, Texture> texKeyToTexture;

	private HashMap<String, Texture> pendingTextures;
	
	Texture loadingTexture;

	int nextTexKey = 1;

	public static final long GARBAGE_COLLECT_FREQUENCY = 5;
	public static final long TIME_UNTIL_GARBAGE_COLLECT = 30000;
	private double lastGarbageCollectTime;

	private TextureManager() {
		texFileToTexKey = new HashMap<String, Integer>();
		texKeyToTexFile = new HashMap<Integer, String>();
		texKeyToTexture = new HashMap<Integer, Texture>();
		pendingTextures = new HashMap<String, Texture>();
		loadingTexture = new Texture(LOADING_FILE, true);
		ImageLoader.instance().setLoadTextureDelegate(this);
	}

	/**
	 * Frees each texture's graphics card image and local copy but keeps the map entries, unlike
	 * releaseResource, which also clears the map.
	 */
	public void init() {
		synchronized (texKeyToTexture) {
			Iterator<Entry<Integer, Texture>> it = texKeyToTexture.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Texture> entry = it.next();
				Texture texture = entry.getValue();
				texture.freeGraphicsCardImage();
				texture.freeLocalCopy();
			}
		}
	}
	
	boolean shouldCacheTexture(String fileName) {
		if (fileName.startsWith("boy_") || fileName.startsWith("girl_")) {
			return false;
		}
		return true;		
	}

	public void textureLoaded(String url, short[] pixels, PixelBufferBitMask bitMask, PixelBuffer.Header textureHeader) {
		Texture texture = pendingTextures.remove(url);
		// An unknown url or missing pixels leaves everything as it is; otherwise the old card
		// image is freed before the new one is sent.
		if (texture != null && pixels != null) {
			texture.freeGraphicsCardImage();
			texture.createAndSendS8i16Texture(pixels, bitMask, textureHeader);
			DriveEngine.currentScene.dirtyScene();
		}
	}

	//
	// Operations
	//

	public void loadTexture(Texture texture) {
		String url = ImageUtilExtensions.itemImageUrlWithFileName(texture.getFilePath()); 
		// A second request for the same url replaces the earlier pending texture, so only the
		// latest one receives the pixels.
		pendingTextures.put(url, texture);
		ImageLoader.instance().addTask(url, texture.getFilePath(), ImageLoader.TEXTURE);
	}

	public String texFile(int texKey) {
		return texKeyToTexFile.get(texKey);
	}

	public void releaseResource() {
		// remove all texGL
		synchronized (texKeyToTexture) {
			Iterator<Entry<Integer, Texture>> it = texKeyToTexture.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Texture> entry = it.next();
				Texture texture = entry.getValue();
				texture.freeGraphicsCardImage();
				texture.freeLocalCopy();
			}
			texKeyToTexture.clear();
		}
	}

	private boolean isValidTextureFile(String textureFile) {
		return (textureFile != null && textureFile.length() > 0 && !textureFile
				.equals("empty"));
	}

	public int texKeyForTexFile(String texFile) {
		if (!isValidTextureFile(texFile)) {
			return 0;
		}
		Integer texKey = texFileToTexKey.get(texFile);
		if (texKey == null) {  
			// not found, add
			texKey = nextTexKey++;
			texFileToTexKey.put(texFile, texKey);
			texKeyToTexFile.put(texKey, texFile);
		}
		return texKey.intValue(); // returns unboxed value
	}

	public Texture textureForTexKey(int texKey) {
		Texture texture;
		synchronized (texKeyToTexture) {
			texture = texKeyToTexture.get(texKey);
			if (texture == null) {
				String texFile = texKeyToTexFile.get(texKey);
				// A key with no file, such as 0, gets the shared loading texture, which is not
				// stored in the map.
				if (texFile == null) {
					texture = loadingTexture;					
				}
				else {
					texture = new Texture(texFile, true);
					texKeyToTexture.put(texKey, texture); 
				}
			}
		}
		return texture;
	}

	public void use(int texKey) {
		Texture texture = textureForTexKey(texKey);
		if (texture == null) {
			texture = loadingTexture;
		}
		texture.use();
	}

	public void garbageCollect() {
		double time = System.currentTimeMillis();
		// lastGarbageCollectTime starts at 0, so the first call always scans.
		if (time - lastGarbageCollectTime < GARBAGE_COLLECT_FREQUENCY) {
			return;
		}

		synchronized (texKeyToTexture) {
			Iterator<Entry<Integer, Texture>> it = texKeyToTexture.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Texture> entry = it.next();
				Texture texture = entry.getValue();
				// Example: a texture last used 31000 ms ago is unloaded, but its entry stays in
				// the map.
				if (time - texture.lastUsedTime > TIME_UNTIL_GARBAGE_COLLECT) {
					texture.unload();
				}
			}
		}
		lastGarbageCollectTime = time;
	}
}
