/*
 * Binds image views to images addressed by URL. A drawable is served from a soft-reference cache
 * when present. Otherwise the holder is recorded as pending and ImageLoader is asked once per URL,
 * and all pending holders are filled when the loader reports back. Also maps URLs to cache file
 * names, resolves bundled resource IDs and builds default image URLs.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.belratix.app.model.AppConstants;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GameContext;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ImageUtil implements ImageLoader.ImageDelegate {
	/**
	 * Soft references let the garbage collector reclaim cached drawables under memory pressure. A
	 * cleared entry is removed when savedImageAtUrl finds it.
	 */
	protected HashMap<String, SoftReference<Drawable>> savedImages;
	/**
	 * A key here means a load for that URL is in flight. Its list holds the holders waiting for
	 * that load.
	 */
	protected HashMap<String, List<ViewHolder>> pendingViewHolders;
	protected boolean loading;
	protected LinkedList<ViewHolder> viewHolderQueue;
	protected static String savedImagesFolder = null;
	/**
	 * "_" is escaped first, so distinct URLs give distinct names. "\\?" is escaped because
	 * replaceAll takes a regex. Example: "a_b/c?x=1" becomes "a_0b_1c_2x_31".
	 */
	protected static String[] fromStr = {"_",  "/",  "\\?", "=",  "&",  ":"};
	protected static String[] toStr =   {"_0", "_1", "_2",  "_3", "_4", "_5"};
	protected static ImageUtil instance = null;
	
	public static ImageUtil instance() {
		if (instance == null) {
			instance = new ImageUtil();
		}
		return instance;
	}
	
	protected ImageUtil() {
		savedImages = new HashMap<String, SoftReference<Drawable>>();
		pendingViewHolders = new HashMap<String, List<ViewHolder>>();
		
		ImageLoader.instance().setLoadImageDelegate(this);
	}
	
	/**
	 * Only holders whose current URL still matches receive the image, so a holder reused for
	 * another URL is skipped. A null image drops the waiting holders without caching anything.
	 */
	@Override
	public void imageLoaded(String url, Drawable image) {
		List<ViewHolder> viewHolders = pendingViewHolders.remove(url);
		if (viewHolders != null && image != null) {
			instance.savedImages.put(url, new SoftReference<Drawable>(image));

			Iterator<ViewHolder> it = viewHolders.iterator();
			while (it.hasNext()) {
				ViewHolder viewHolder = it.next();
				if (url.equals(viewHolder.getFullUrl())) {
					image.mutate(); // force creating separate state?
					viewHolder.setShowActivity(false);
					viewHolder.setImage(image);
				}
			}
		}
	}
	
	/**
	 * The first holder for a URL creates the list and issues the single addTask. Later holders
	 * only join the list.
	 */
	protected void addHolderToPending(ViewHolder viewHolder) {
		List<ViewHolder> viewHolders = pendingViewHolders.get(viewHolder.getFullUrl());
		boolean need = false;
		if (viewHolders == null) {
			viewHolders = new ArrayList<ViewHolder>();
			pendingViewHolders.put(viewHolder.getFullUrl(), viewHolders);
			need = true;
		}
		
		viewHolders.add(viewHolder);
		if (need) {
			ImageLoader.instance().addTask(viewHolder.getFullUrl(), viewHolder.getFileName(), ImageLoader.IMAGE);
		}
	}
	
	/**
	 * Pending holders are forgotten, so a load that finishes later finds no list and neither
	 * caches nor places its image.
	 */
	public void releaseImages() {
		savedImages.clear();
		pendingViewHolders.clear();
	}
	
	public static Drawable savedImageAtUrl(String fullUrl) {
		SoftReference<Drawable> d = instance().savedImages.get(fullUrl);
		Drawable im = (d == null) ? null : d.get();
		if (im == null) {
			instance().savedImages.remove(fullUrl);
			return null;
		}
		return im;
	}
	
	public static int getResourceIdByName(String name) {
		return getResourceIdByName(AppBase.instance(), name);
	}
	
	/**
	 * Example: "Icon-Big.png" becomes "icon_big" of type drawable, and "data.bin" becomes "data"
	 * of type raw. Returns 0 for a null or empty name or when no resource matches.
	 */
	public static int getResourceIdByName(Context ctx, String name) {
		int id = 0;
		if (name != null && name.length() != 0) {
			String n = name.toLowerCase().replaceAll("-", "_");
			String type = n.endsWith(".png") ? "drawable" : "raw";
			int index = n.indexOf('.');
			String shortName = (index >= 0) ? n.substring(0, index) : n;
			id = ctx.getResources().getIdentifier(shortName, type, ctx.getPackageName());
		}

		return id;
	}
	
	/**
	 * The holder is cleared first, so it never shows a previous image while loading. A null or
	 * empty URL leaves it cleared.
	 */
	public static void placeImageInHolder(ViewHolder viewHolder) {
		viewHolder.clearImageNow();

		if (viewHolder.getFullUrl() != null && viewHolder.getFullUrl().length() != 0) {
			Drawable im = savedImageAtUrl(viewHolder.getFullUrl());
			
			if (im != null) {
				viewHolder.setShowActivity(false);
				viewHolder.setImage(im);
			} 
			else {
				instance.addHolderToPending(viewHolder);
			}
		}
	}
	
	public static String defaultImageUrlWithFileName(String fileName) {
		AppConstants constants = GameContext.instance().appConstants;
		return constants.defaultImagePath + fileName + "?v=" + GameContext.instance().cdnVersion;
	}

	public static String defaultImageUrlWithFileNameNoVersion(String fileName) {
		AppConstants constants = GameContext.instance().appConstants;
		return constants.defaultImagePath + fileName;
	}
	
	public static void drainImageCache() {
		instance().savedImages.clear();
	}
	
	/**
	 * The result is computed once. If the directory cannot be created, the empty string is cached
	 * and later calls never retry, which makes getFileForFullUrl return null.
	 */
	public static String savedImageDirectory() {
		if (savedImagesFolder == null) {
			savedImagesFolder = "";
			File f = new File(AppBase.instance().getCacheDir(), "saved_images");
			try {
				if (f.exists() || f.mkdirs()) {
					savedImagesFolder = f.toString();
				}
			}
			catch (SecurityException e) {
				Log.d("Storm8", "can't create image cache dir - " + f.toString(), e);
			}
		}

		return savedImagesFolder;
	}
	
	public static File getFileForFullUrl(String url) {
		File f = null;

		String dir = savedImageDirectory();
		if (dir.length() != 0) {
			try {
				f = new File(dir, encodeStringForFileSystem(url));
			} catch (Exception e) {
				f = null;
			}
		}
		return f;
	}
	
	public static String getPathForFullUrl(String url) {
		File f = getFileForFullUrl(url);
		return f == null ? "" : f.toString();
	}
	
	public static String encodeStringForFileSystem(String str) {
		for (int i = 0; i < fromStr.length; ++i) {
			str = str.replaceAll(fromStr[i], toStr[i]);
		}

		return str;
	}

}
