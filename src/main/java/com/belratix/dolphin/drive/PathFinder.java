package com.belratix.dolphin.drive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shortest paths over a grid of tiles, some of them solid, moving one tile at a time along x or z.
 */
public class PathFinder {
	public static class PathPoint {
		public int x;
		public int y;	// the tile's z

		public PathPoint(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	public static class Path {
		public List<PathPoint> points = new ArrayList<PathPoint>();

		public Path() {
		}

		public PathPoint get(int i) {
			return points.get(i);
		}
	}

	private static final int[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

	private final int width;
	private final int height;
	private final boolean[] solid;

	public PathFinder(int width, int height) {
		this.width = width;
		this.height = height;
		this.solid = new boolean[width * height];
	}

	/**
	 * Tiles off the grid count as solid.
	 */
	public boolean getMap(int x, int z) {
		return !inside(x, z) || solid[z * width + x];
	}

	public void setMap(int x, int z, boolean isSolid) {
		if (inside(x, z)) {
			solid[z * width + x] = isSolid;
		}
	}

	private boolean inside(int x, int z) {
		return x >= 0 && z >= 0 && x < width && z < height;
	}

	/**
	 * Fills out with a shortest path from (sx, sz) to (tx, tz), both ends included. False, with
	 * out emptied, when there is none.
	 */
	public boolean findPath(int sx, int sz, int tx, int tz, Path out) {
		out.points.clear();
		if (getMap(sx, sz) || getMap(tx, tz)) {
			return false;
		}
		int[] from = new int[width * height];
		java.util.Arrays.fill(from, -1);
		int start = sz * width + sx, target = tz * width + tx;
		from[start] = start;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(start);
		while (!queue.isEmpty() && from[target] < 0) {
			int tile = queue.poll();
			int x = tile % width, z = tile / width;
			for (int[] step : STEPS) {
				int nx = x + step[0], nz = z + step[1];
				if (!getMap(nx, nz) && from[nz * width + nx] < 0) {
					from[nz * width + nx] = tile;
					queue.add(nz * width + nx);
				}
			}
		}
		if (from[target] < 0) {
			return false;
		}
		for (int tile = target; ; tile = from[tile]) {
			out.points.add(new PathPoint(tile % width, tile / width));
			if (tile == start) {
				break;
			}
		}
		Collections.reverse(out.points);
		return true;
	}
}
