package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the .obj models items name (itemView "groundModel"), bundled as raw resources, and keeps
 * each once. A model that can't be read is an empty one, so its primitive simply shows nothing.
 */
public class Model3DManager {
	private static Model3DManager instance;

	private HashMap<String, Model3D> models = new HashMap<String, Model3D>();

	public static synchronized Model3DManager instance() {
		if (instance == null) {
			instance = new Model3DManager();
		}
		return instance;
	}

	public synchronized Model3D loadWithFileName(String objFile) {
		Model3D model = models.get(objFile);
		if (model == null) {
			InterleavedVertex[] vertices = null;
			int id = ImageUtil.getResourceIdByName(objFile);
			try (InputStream is = (id > 0) ? AppBase.instance().getResources().openRawResource(id)
					: new File(objFile).isFile() ? new FileInputStream(objFile) : null) {
				if (is != null) {
					vertices = parseObj(new InputStreamReader(is, "UTF-8"));
				}
			} catch (Exception e) {
				Log.d("Storm8", "Can't read model " + objFile + ": " + e);
			}
			if (vertices == null) {
				Log.d("Storm8", "Model " + objFile + " not found");
				vertices = new InterleavedVertex[0];
			}
			model = new Model3D(vertices);
			models.put(objFile, model);
		}
		return model;
	}

	/**
	 * Reads the "v", "vt" and "f" lines of an .obj file. Faces with more than three corners are
	 * split into a fan of triangles; indices may be negative (counted from the end). Texture v is
	 * flipped, since .obj counts it from the bottom of the image and GL here from the top.
	 */
	public static InterleavedVertex[] parseObj(Reader reader) throws IOException {
		ArrayList<float[]> positions = new ArrayList<float[]>();
		ArrayList<float[]> uvs = new ArrayList<float[]>();
		ArrayList<InterleavedVertex> result = new ArrayList<InterleavedVertex>();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split("\\s+");
			if (parts[0].equals("v") && parts.length >= 4) {
				positions.add(new float[] { Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3]) });
			} else if (parts[0].equals("vt") && parts.length >= 3) {
				uvs.add(new float[] { Float.parseFloat(parts[1]), 1.0f - Float.parseFloat(parts[2]) });
			} else if (parts[0].equals("f") && parts.length >= 4) {
				InterleavedVertex[] corners = new InterleavedVertex[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					String[] idx = parts[i].split("/");
					InterleavedVertex v = new InterleavedVertex();
					float[] p = positions.get(index(idx[0], positions.size()));
					v.x = p[0];
					v.y = p[1];
					v.z = p[2];
					if (idx.length > 1 && idx[1].length() > 0) {
						float[] t = uvs.get(index(idx[1], uvs.size()));
						v.u = t[0];
						v.v = t[1];
					}
					v.r = v.g = v.b = v.a = 255;
					corners[i - 1] = v;
				}
				for (int i = 1; i + 1 < corners.length; i++) {
					result.add(corners[0]);
					result.add(corners[i]);
					result.add(corners[i + 1]);
				}
			}
		}
		return result.toArray(new InterleavedVertex[result.size()]);
	}

	private static int index(String s, int count) {
		int i = Integer.parseInt(s);
		return (i < 0) ? count + i : i - 1;
	}
}
