package com.belratix.dolphin.drive;

import android.opengl.GLU;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * The scene: a ground grid of gridWidth x gridHeight tiles (world x and z, y up), the camera that
 * looks at it, and everything drawn on it (ground marks, model batches per texture, billboards).
 *
 * The camera looks down at CAMERA_PITCH degrees from the +x/+z corner, so board x runs to the
 * lower right of the screen and z to the lower left. It aims at the focus point on the ground from
 * zoom tiles away with a vertical field of view of fovD degrees. Its state is set from the UI
 * thread and read by the GL thread, so it is guarded by this object.
 */
public class DriveEngine {
	public static DriveEngine currentScene = new DriveEngine();

	public static final float CAMERA_PITCH = 30.0f;
	public static final float CAMERA_YAW = 45.0f;
	private static final double P = Math.toRadians(CAMERA_PITCH), Y = Math.toRadians(CAMERA_YAW);
	private static final double[] BACK = { Math.cos(P) * Math.sin(Y), Math.sin(P), Math.cos(P) * Math.cos(Y) };
	private static final double[] RIGHT = { Math.cos(Y), 0, -Math.sin(Y) };
	private static final double[] UP = { -Math.sin(P) * Math.sin(Y), Math.cos(P), -Math.sin(P) * Math.cos(Y) };
	/** From the focus towards the eye, and the screen's right and up in the world; unit vectors. */
	public static final Vertex CAMERA_BACK = Vertex.make((float)BACK[0], (float)BACK[1], (float)BACK[2]);
	public static final Vertex CAMERA_RIGHT = Vertex.make((float)RIGHT[0], (float)RIGHT[1], (float)RIGHT[2]);
	public static final Vertex CAMERA_UP = Vertex.make((float)UP[0], (float)UP[1], (float)UP[2]);
	private static final float EXTERIOR_SIZE = 200.0f;	// tiles the exterior background reaches from the focus
	private static final float EXTERIOR_TILE = 4.0f;	// tiles one copy of its texture covers
	private static final float ANIMATION_SPEED = 8.0f;	// share of the remaining zoom per second

	/** The GL context while the renderer has one; null otherwise (never set here under tests). */
	public GL10 gl;
	public boolean drawBorder;

	private int gridWidth, gridHeight;
	private int viewWidth, viewHeight;
	private float fovD = 45.0f;
	private float zoom = 20.0f;
	private float animateToZoom = 20.0f;
	private float zoomMinRatio;
	private float minBoundsModifier;
	private final Vertex focus = Vertex.make();
	private int exteriorTexKey;

	private volatile boolean sceneDirty;
	private volatile boolean billboardSortDirty = true;
	private GLView renderView;
	private long lastFrameTime;

	private final ArrayList<BillboardPrimitive> billboards = new ArrayList<BillboardPrimitive>();
	private ArrayList<BillboardPrimitive> sortedBillboards = new ArrayList<BillboardPrimitive>();
	private final HashMap<Integer, TextureModelGroup> modelGroups = new HashMap<Integer, TextureModelGroup>();
	private final LinkedHashMap<Object, GroundMark> groundMarks = new LinkedHashMap<Object, GroundMark>();
	private FloatBuffer scratch;
	private FloatBuffer scratchUV;

	/**
	 * A flat rectangle on the ground (x, z, width, height in tiles): a ground tile when it has a
	 * texture, a tinted footprint otherwise.
	 */
	public static class GroundMark {
		public float x, z, width, height;
		public int texKey;
		public Color color;

		public GroundMark(float x, float z, float width, float height, int texKey, Color color) {
			this.x = x;
			this.z = z;
			this.width = width;
			this.height = height;
			this.texKey = texKey;
			this.color = color;
		}
	}

	//
	// Grid and view
	//

	/**
	 * The first grid brings the camera to its middle; later ones keep it where it is.
	 */
	public synchronized void resize(int gridWidth, int gridHeight) {
		if (this.gridWidth == 0 && this.gridHeight == 0) {
			focus.set(gridWidth / 2.0f, 0, gridHeight / 2.0f);
		}
		this.gridWidth = Math.max(0, gridWidth);
		this.gridHeight = Math.max(0, gridHeight);
		dirtyScene();
	}

	public synchronized int getGridWidth() {
		return gridWidth;
	}

	public synchronized int getGridHeight() {
		return gridHeight;
	}

	/**
	 * The size of the GL view in pixels. Until it is known the screen size is used.
	 */
	public synchronized void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		dirtyScene();
	}

	public synchronized int viewWidth() {
		return (viewWidth > 0) ? viewWidth : ScreenMetrics.largestDimension;
	}

	public synchronized int viewHeight() {
		return (viewHeight > 0) ? viewHeight : ScreenMetrics.smallestDimension;
	}

	public void setCustomExteriorBackground(String texFile) {
		exteriorTexKey = TextureManager.instance.texKeyForTexFile(texFile);
		dirtyScene();
	}

	void setRenderView(GLView view) {
		renderView = view;
	}

	//
	// Camera
	//

	public synchronized void setFovD(float fovD) {
		this.fovD = fovD;
		dirtyScene();
	}

	public synchronized float getFovD() {
		return fovD;
	}

	/**
	 * Camera distance from the focus, in tiles. Kept as asked and limited to the zoom range when
	 * read, so a later resize of the grid can widen the range again.
	 */
	public synchronized void setZoom(float zoom) {
		this.zoom = zoom;
		dirtyScene();
	}

	public synchronized float getZoom() {
		return clampZoom(zoom);
	}

	public synchronized void setAnimateToZoom(float zoom) {
		animateToZoom = zoom;
		dirtyScene();
	}

	/**
	 * The nearest zoom, as a share of the farthest (at which the whole grid fits the view).
	 */
	public synchronized void setZoomMinByRatio(float ratio) {
		zoomMinRatio = ratio;
	}

	/**
	 * The distance at which the grid, with the bounds margin round it, just fits the view.
	 */
	public synchronized float getZoomMax() {
		float m = minBoundsModifier;
		float[][] corners = { { -m, -m }, { gridWidth + m, -m }, { -m, gridHeight + m }, { gridWidth + m, gridHeight + m } };
		float minR = Float.MAX_VALUE, maxR = -Float.MAX_VALUE, minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE;
		for (float[] c : corners) {
			float r = c[0] * CAMERA_RIGHT.x + c[1] * CAMERA_RIGHT.z;
			float u = c[0] * CAMERA_UP.x + c[1] * CAMERA_UP.z;
			minR = Math.min(minR, r);
			maxR = Math.max(maxR, r);
			minU = Math.min(minU, u);
			maxU = Math.max(maxU, u);
		}
		float tan = (float)Math.tan(Math.toRadians(fovD) / 2);
		float aspect = (float)viewWidth() / viewHeight();
		float fit = Math.max((maxU - minU) / 2 / tan, (maxR - minR) / 2 / (tan * aspect));
		return Math.max(fit, 1.0f);
	}

	private float clampZoom(float z) {
		float max = getZoomMax();
		return Math.max(Math.min(z, max), Math.min(zoomMinRatio * max, max));
	}

	/**
	 * Keeps the focus on the grid, widened by the bounds modifier on every side.
	 */
	public synchronized void setMinBoundsModifier(float modifier) {
		minBoundsModifier = modifier;
		clampFocus();
	}

	/**
	 * Aims the camera at a ground point (x and z in tiles; y is ignored).
	 */
	public synchronized void focusCameraOnPoint(Vertex point) {
		focus.set(point.x, 0, point.z);
		clampFocus();
		dirtyScene();
	}

	public synchronized Vertex getFocusPoint() {
		return Vertex.make(focus);
	}

	private void clampFocus() {
		float m = minBoundsModifier;
		focus.x = Math.max(-m, Math.min(focus.x, gridWidth + m));
		focus.z = Math.max(-m, Math.min(focus.z, gridHeight + m));
	}

	// The projection is worked in doubles: the eye is hundreds of tiles away at a narrow angle.
	private double[] eye() {
		double z = getZoom();
		return new double[] { focus.x + BACK[0] * z, BACK[1] * z, focus.z + BACK[2] * z };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	// pixels from the centre of the view to its edge, over the tangent of the view angle
	private double focalLength() {
		return viewHeight() / 2.0 / Math.tan(Math.toRadians(fovD) / 2);
	}

	//
	// Projection
	//

	/**
	 * Where a world point shows in the view, in view pixels from its top left corner.
	 */
	public synchronized CGPoint screenCoordinatesForVertex(Vertex point) {
		double[] eye = eye();
		double[] v = { point.x - eye[0], point.y - eye[1], point.z - eye[2] };
		double depth = Math.max(-dot(v, BACK), 1e-3);
		double f = focalLength();
		return new CGPoint((float)(viewWidth() / 2.0 + f * dot(v, RIGHT) / depth),
				(float)(viewHeight() / 2.0 - f * dot(v, UP) / depth));
	}

	// unit direction of the camera's ray through a view point
	private double[] rayDirection(CGPoint point) {
		double f = focalLength();
		double dx = (point.x - viewWidth() / 2.0) / f, dy = -(point.y - viewHeight() / 2.0) / f;
		double[] dir = new double[3];
		for (int i = 0; i < 3; i++) {
			dir[i] = -BACK[i] + RIGHT[i] * dx + UP[i] * dy;
		}
		double length = Math.sqrt(dot(dir, dir));
		for (int i = 0; i < 3; i++) {
			dir[i] /= length;
		}
		return dir;
	}

	/**
	 * The camera's ray through a view point: from the eye, one unit along it to end.
	 */
	public synchronized Line cameraRayForScreenPoint(CGPoint point) {
		double[] eye = eye(), dir = rayDirection(point);
		return new Line(Vertex.make((float)eye[0], (float)eye[1], (float)eye[2]),
				Vertex.make((float)(eye[0] + dir[0]), (float)(eye[1] + dir[1]), (float)(eye[2] + dir[2])));
	}

	/**
	 * The ground point (y = 0) under a view point, in tiles. A new Vertex the caller may change.
	 */
	public synchronized Vertex worldPointFromScreenPoint(CGPoint point) {
		double[] eye = eye(), dir = rayDirection(point);
		if (dir[1] > -1e-9) {
			return getFocusPoint();
		}
		double t = -eye[1] / dir[1];
		return Vertex.make((float)(eye[0] + dir[0] * t), 0, (float)(eye[2] + dir[2] * t));
	}

	public static Vertex groundPointForRay(Line ray) {
		Vertex hit = ray.intersectPlane(Vertex.make(), Vertex.make(0, 1, 0));
		if (hit != null) {
			hit.y = 0;
		}
		return hit;
	}

	//
	// Scene contents
	//

	public synchronized TextureModelGroup modelGroupForTexKey(int texKey) {
		TextureModelGroup group = modelGroups.get(texKey);
		if (group == null) {
			group = new TextureModelGroup(texKey);
			modelGroups.put(texKey, group);
		}
		return group;
	}

	public synchronized void addBillboard(BillboardPrimitive billboard) {
		billboards.add(billboard);
		dirtyBillboardSort();
	}

	public synchronized void removeBillboard(BillboardPrimitive billboard) {
		if (billboards.remove(billboard)) {
			dirtyBillboardSort();
		}
	}

	public synchronized void setGroundMark(Object owner, GroundMark mark) {
		if (mark == null) {
			groundMarks.remove(owner);
		} else {
			groundMarks.put(owner, mark);
		}
		dirtyScene();
	}

	public synchronized void removeGroundMark(Object owner) {
		if (groundMarks.remove(owner) != null) {
			dirtyScene();
		}
	}

	/**
	 * Asks for a frame; requests made before that frame starts drawing count as one.
	 */
	public void dirtyScene() {
		GLView view = renderView;
		if (!sceneDirty && view != null) {
			sceneDirty = true;
			view.requestRender();
		}
	}

	public void dirtyBillboardSort() {
		billboardSortDirty = true;
		dirtyScene();
	}

	/**
	 * The visible billboards in drawing order: by layer, then far to near, then by priority.
	 */
	public synchronized ArrayList<BillboardPrimitive> sortedBillboards() {
		if (billboardSortDirty) {
			billboardSortDirty = false;
			ArrayList<BillboardPrimitive> list = new ArrayList<BillboardPrimitive>();
			final HashMap<BillboardPrimitive, Float> depth = new HashMap<BillboardPrimitive, Float>();
			for (BillboardPrimitive b : billboards) {
				if (b.isDrawn()) {
					list.add(b);
					depth.put(b, b.worldCenter().dotProduct(CAMERA_BACK));
				}
			}
			Collections.sort(list, new Comparator<BillboardPrimitive>() {
				public int compare(BillboardPrimitive a, BillboardPrimitive b) {
					if (a.sortLayer() != b.sortLayer()) {
						return a.sortLayer() < b.sortLayer() ? -1 : 1;
					}
					// Parts side by side (a bar and its fill) tie on depth, whatever the rounding.
					float d = depth.get(a) - depth.get(b);
					if (Math.abs(d) > 1e-4f) {
						return d < 0 ? -1 : 1;
					}
					return a.priority - b.priority;
				}
			});
			sortedBillboards = list;
		}
		return sortedBillboards;
	}

	//
	// Drawing (GL thread)
	//

	private synchronized void stepZoomAnimation() {
		long now = System.currentTimeMillis();
		float dt = (lastFrameTime == 0) ? 0 : Math.min((now - lastFrameTime) / 1000.0f, 0.1f);
		lastFrameTime = now;
		float target = clampZoom(animateToZoom), current = clampZoom(zoom);
		if (current != target) {
			zoom = (Math.abs(target - current) < 0.01f) ? target : current + (target - current) * Math.min(1, dt * ANIMATION_SPEED);
			dirtyScene();
		}
	}

	public void draw(GL10 gl) {
		this.gl = gl;
		sceneDirty = false;
		stepZoomAnimation();
		int w = viewWidth(), h = viewHeight();
		float zoomNow = getZoom();
		Vertex at = getFocusPoint(), eye = at.add(CAMERA_BACK.multiply(zoomNow));

		gl.glViewport(0, 0, w, h);
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, getFovD(), (float)w / h, Math.max(0.5f, zoomNow - EXTERIOR_SIZE), zoomNow + EXTERIOR_SIZE);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, eye.x, eye.y, eye.z, at.x, at.y, at.z, CAMERA_UP.x, CAMERA_UP.y, CAMERA_UP.z);

		// Everything is painted in order, back to front, so no depth test is used.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		if (exteriorTexKey != 0) {
			float x0 = at.x - EXTERIOR_SIZE, z0 = at.z - EXTERIOR_SIZE, x1 = at.x + EXTERIOR_SIZE, z1 = at.z + EXTERIOR_SIZE;
			drawGroundQuad(gl, x0, z0, x1, z1, -0.01f, x0 / EXTERIOR_TILE, z0 / EXTERIOR_TILE, x1 / EXTERIOR_TILE, z1 / EXTERIOR_TILE, exteriorTexKey, null);
		}
		ArrayList<GroundMark> marks;
		ArrayList<TextureModelGroup> groups;
		synchronized (this) {
			marks = new ArrayList<GroundMark>(groundMarks.values());
			groups = new ArrayList<TextureModelGroup>(modelGroups.values());
		}
		for (GroundMark m : marks) {
			if (m.texKey != 0) {
				drawGroundQuad(gl, m.x, m.z, m.x + m.width, m.z + m.height, 0, 0, 0, 1, 1, m.texKey, m.color);
			}
		}

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
		for (TextureModelGroup group : groups) {
			group.draw(gl);
		}
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		for (GroundMark m : marks) {
			if (m.texKey == 0) {
				drawGroundQuad(gl, m.x, m.z, m.x + m.width, m.z + m.height, 0.01f, 0, 0, 1, 1, 0, m.color);
			}
		}
		drawGridLines(gl);

		for (BillboardPrimitive b : sortedBillboards()) {
			drawBillboard(gl, b);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private void prepareScratch(int floats) {
		if (scratch == null || scratch.capacity() < floats) {
			scratch = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			scratchUV = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		scratch.clear();
		scratchUV.clear();
	}

	/**
	 * Binds a texture key for a quad; false when it has nothing to show yet. Key 0 draws the
	 * colour alone.
	 */
	private boolean bind(GL10 gl, int texKey) {
		if (texKey == 0) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			return true;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		return TextureManager.instance.textureForTexKey(texKey).use();
	}

	private void drawQuad(GL10 gl, int texKey, Color color) {
		scratch.position(0);
		scratchUV.position(0);
		if (bind(gl, texKey)) {
			if (color != null) {
				gl.glColor4f(color.r / 255f, color.g / 255f, color.b / 255f, color.a / 255f);
			} else {
				gl.glColor4f(1, 1, 1, 1);
			}
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, scratch);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, scratchUV);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	private void drawGroundQuad(GL10 gl, float x0, float z0, float x1, float z1, float y, float u0, float v0, float u1, float v1, int texKey, Color color) {
		prepareScratch(12);
		scratch.put(new float[] { x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1 });
		scratchUV.put(new float[] { u0, v0, u1, v0, u1, v1, u0, v1 });
		drawQuad(gl, texKey, color);
	}

	private void drawBillboard(GL10 gl, BillboardPrimitive b) {
		Vertex c = b.worldCenter();
		Vertex r = CAMERA_RIGHT.multiply(b.halfWidth()), u = CAMERA_UP.multiply(b.halfHeight());
		Vertex bl = c.subtract(r).subtract(u), br = c.add(r).subtract(u), tr = c.add(r).add(u), tl = c.subtract(r).add(u);
		float uL = b.horizontalFlip ? 1 : 0, uR = 1 - uL;
		prepareScratch(12);
		scratch.put(new float[] { bl.x, bl.y, bl.z, br.x, br.y, br.z, tr.x, tr.y, tr.z, tl.x, tl.y, tl.z });
		scratchUV.put(new float[] { uL, 1, uR, 1, uR, 0, uL, 0 });
		drawQuad(gl, b.solid ? 0 : b.getTexKey(), b.color);
	}

	/**
	 * The board's border, and the tile grid while a ground tile or wall item is being placed.
	 */
	private void drawGridLines(GL10 gl) {
		GameActivity activity = CallCenter.getGameActivity();
		boolean grid = activity != null && (activity.isPlacingGroundTile() || activity.isPlacingWallItems());
		int w, h;
		synchronized (this) {
			w = gridWidth;
			h = gridHeight;
		}
		if ((!drawBorder && !grid) || w == 0 || h == 0) {
			return;
		}
		prepareScratch((w + h + 2) * 6 + 24);
		float y = 0.02f;
		if (grid) {
			for (int x = 0; x <= w; x++) {
				scratch.put(new float[] { x, y, 0, x, y, h });
			}
			for (int z = 0; z <= h; z++) {
				scratch.put(new float[] { 0, y, z, w, y, z });
			}
		}
		if (drawBorder) {
			scratch.put(new float[] { 0, y, 0, w, y, 0, w, y, 0, w, y, h, w, y, h, 0, y, h, 0, y, h, 0, y, 0 });
		}
		int count = scratch.position() / 3;
		scratch.position(0);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 0.6f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, scratch);
		gl.glDrawArrays(GL10.GL_LINES, 0, count);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
}
