package com.belratix.dolphin.drive;

/**
 * A model as a flat list of triangles: every three vertices make one.
 */
public class Model3D {
	public int vertexCount;
	public InterleavedVertex[] vertices;

	public Model3D(InterleavedVertex[] vertices) {
		this.vertices = vertices;
		this.vertexCount = vertices.length;
	}
}
