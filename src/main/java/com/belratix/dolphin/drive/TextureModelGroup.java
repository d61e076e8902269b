package com.belratix.dolphin.drive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The vertices of every model that uses one texture, so they are drawn with one bind and one call.
 * Each model reserves a run of slots under a vertex key (keys start at 1; 0 means none). Used on
 * the GL thread.
 */
public class TextureModelGroup {
	private final int texKey;
	private final LinkedHashMap<Integer, List<InterleavedVertex>> vertexLists = new LinkedHashMap<Integer, List<InterleavedVertex>>();
	private int nextVertexKey = 1;

	private boolean dirty;
	private int vertexCount;
	private FloatBuffer positions;
	private FloatBuffer texCoords;
	private ByteBuffer colors;

	public TextureModelGroup(int texKey) {
		this.texKey = texKey;
	}

	public synchronized int requestVertexKeyWithNumberOfVertices(int n) {
		int key = nextVertexKey++;
		vertexLists.put(key, new ArrayList<InterleavedVertex>(Arrays.asList(new InterleavedVertex[n])));
		dirty = true;
		return key;
	}

	public synchronized void deleteVertexKey(int key) {
		if (vertexLists.remove(key) != null) {
			dirty = true;
		}
	}

	/**
	 * The live slots of a key (null for an unknown key). Unfilled slots are null.
	 */
	public synchronized List<InterleavedVertex> rawDataForVertexKey(int key) {
		return vertexLists.get(key);
	}

	public synchronized void setVertexArrayForKey(int key, List<InterleavedVertex> vertices) {
		if (vertexLists.containsKey(key)) {
			vertexLists.put(key, vertices);
			dirty = true;
		}
	}

	public synchronized int vertexCount() {
		int count = 0;
		for (List<InterleavedVertex> list : vertexLists.values()) {
			count += list.size();
		}
		return count;
	}

	/**
	 * Rebuilds the arrays after a change. Unfilled slots become invisible points at the origin.
	 */
	private void rebuild() {
		vertexCount = vertexCount();
		positions = ByteBuffer.allocateDirect(Math.max(1, vertexCount) * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoords = ByteBuffer.allocateDirect(Math.max(1, vertexCount) * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		colors = ByteBuffer.allocateDirect(Math.max(1, vertexCount) * 4).order(ByteOrder.nativeOrder());
		for (List<InterleavedVertex> list : vertexLists.values()) {
			for (InterleavedVertex v : list) {
				if (v == null) {
					positions.put(0).put(0).put(0);
					texCoords.put(0).put(0);
					colors.putInt(0);
				} else {
					positions.put(v.x).put(v.y).put(v.z);
					texCoords.put(v.u).put(v.v);
					colors.put((byte)v.r).put((byte)v.g).put((byte)v.b).put((byte)v.a);
				}
			}
		}
		positions.position(0);
		texCoords.position(0);
		colors.position(0);
		dirty = false;
	}

	public synchronized void draw(GL10 gl) {
		if (dirty) {
			rebuild();
		}
		if (vertexCount == 0 || !TextureManager.instance.textureForTexKey(texKey).use()) {
			return;
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colors);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
	}
}
