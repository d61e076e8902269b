/*
 * Checks the drive code on its own and on the loaded farm. The farm-level tests boot the app with
 * Host.start and use DriveEngine.currentScene to map between screen points, camera rays and world
 * points. The zoom and path tests build a DriveEngine and a PathFinder directly, without the app.
 * The last two tests cover reading the .s8i texture format and fetching an image after a failed
 * download.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.Host;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@Test
	public void screenPointsOfTheFarmPickTheirCells() throws Exception {
		Host.start();
		Board board = Board.currentBoard();
		DriveEngine scene = DriveEngine.currentScene;
		// The default data's board has 11 cells, and the loop checks each one.
		assertEquals(11, board.getCells().size());
		scene.setZoom(scene.getZoomMax());	// the whole farm in view
		for (Cell cell : board.getCells()) {
			CGPoint p = scene.screenCoordinatesForVertex(cell.getCenter());
			// Each cell's centre must project strictly inside the view.
			assertTrue(p.x > 0 && p.x < scene.viewWidth() && p.y > 0 && p.y < scene.viewHeight());
			// to the screen and back lands on the same cell
			assertSame(cell, board.getCell(scene.worldPointFromScreenPoint(p)));
			// the ray through the cell's point hits the cell drawn there (nothing stands before these)
			Cell hit = board.getBestCell(scene.cameraRayForScreenPoint(p)).first;
			if (cell.x == 720 || cell.itemId == 2 || cell.itemId == 3) {
				assertSame(cell, hit);
			}
		}
		// bare ground: no cell, and the ground point under the tap
		CGPoint p = scene.screenCoordinatesForVertex(Vertex.make(8.5f, 0, 8.5f));
		assertNull(board.getBestCell(scene.cameraRayForScreenPoint(p)).first);
		Vertex ground = scene.worldPointFromScreenPoint(p);
		assertEquals(8.5f, ground.x, 0.01f);
		assertEquals(8.5f, ground.z, 0.01f);
		// Both routes from the screen point to the ground agree to within 0.01.
		assertEquals(0, DriveEngine.groundPointForRay(scene.cameraRayForScreenPoint(p)).distance(ground), 0.01f);
	}

	@Test
	public void zoomStaysWithinItsBounds() {
		// Builds a scene without the app: an 800×480 view over a 10×10 grid.
		DriveEngine scene = new DriveEngine();
		scene.setViewSize(800, 480);
		scene.setFovD(1.0f);	// as the game sets it
		scene.resize(10, 10);
		// The minimum zoom is set as a fraction of the maximum, 0.25 × max.
		scene.setZoomMinByRatio(0.25f);
		float max = scene.getZoomMax();
		// Out-of-range requests are clamped to the nearest bound rather than refused.
		scene.setZoom(1000);
		assertEquals(max, scene.getZoom(), 1e-4f);
		scene.setZoom(0.01f);
		assertEquals(0.25f * max, scene.getZoom(), 1e-4f);
		// at the farthest zoom the whole grid is on screen
		scene.setZoom(max);
		for (Vertex corner : new Vertex[] { Vertex.make(0, 0, 0), Vertex.make(10, 0, 0), Vertex.make(0, 0, 10), Vertex.make(10, 0, 10) }) {
			CGPoint p = scene.screenCoordinatesForVertex(corner);
			// Allows half a pixel of slack at the view's edges of 0..800 by 0..480.
			assertTrue(p.x >= -0.5f && p.x <= 800.5f && p.y >= -0.5f && p.y <= 480.5f);
		}
		// a bigger grid widens the range; the focus stays on the grid
		scene.resize(20, 20);
		assertTrue(scene.getZoomMax() > max);
		// The focus is clamped into the 20×20 grid, so x −5 becomes 0 and z 30 becomes 20.
		scene.focusCameraOnPoint(Vertex.make(-5, 0, 30));
		assertEquals(0, scene.getFocusPoint().x, 0);
		assertEquals(20, scene.getFocusPoint().z, 0);
	}

	@Test
	public void pathGoesAroundBlockedTilesAndNotIntoAWalledTarget() {
		// A 5×5 tile map; setMap(x, z, true) blocks a tile.
		PathFinder finder = new PathFinder(5, 5);
		for (int z = 0; z < 4; z++) {
			finder.setMap(2, z, true);	// a wall at x 2, open at z 4
		}
		PathFinder.Path path = new PathFinder.Path();
		// From (0,0) to (4,0) the way round the wall runs down to z 4, across to x 4 and back up,
		// 4 + 4 + 4 = 12 steps, which is 13 points with the start.
		assertTrue(finder.findPath(0, 0, 4, 0, path));
		assertEquals(13, path.points.size());
		PathFinder.PathPoint last = path.get(0);
		for (int i = 1; i < path.points.size(); i++) {
			PathFinder.PathPoint pt = path.get(i);
			// Each point is an open tile one orthogonal step from the last; a PathPoint's y holds
			// the map's z.
			assertFalse(finder.getMap(pt.x, pt.y));
			assertEquals(1, Math.abs(pt.x - last.x) + Math.abs(pt.y - last.y));
			last = pt;
		}
		assertEquals(4, last.x);
		assertEquals(0, last.y);
		// Closing the gap at (2,4) walls the target off, so findPath fails and leaves the path
		// empty.
		finder.setMap(2, 4, true);
		assertFalse(finder.findPath(0, 0, 4, 0, path));
		assertTrue(path.points.isEmpty());
	}

	@Test
	public void s8iFileReadsBackToItsPixels() throws Exception {
		short[] pixels = { (short)0xF00F, 0x0F0F, 0x00F0, (short)0xFFFF, 0x1234, 0x0000 };
		File file = File.createTempFile("tex", ".s8i");
		file.deleteOnExit();
		// Writes a header of four big-endian ints (magic, width 3, height 2, format) and then the
		// 3 × 2 = 6 pixels as shorts.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(PixelBuffer.MAGIC);
		out.writeInt(3);
		out.writeInt(2);
		out.writeInt(PixelBuffer.FORMAT_RGBA4444);
		for (short s : pixels) {
			out.writeShort(s);
		}
		out.close();
		PixelBufferBitMask mask = new PixelBufferBitMask();
		PixelBuffer.Header header = new PixelBuffer.Header();
		// The pixels read back equal the ones written, and the header fields are filled in.
		assertArrayEquals(pixels, PixelBuffer.readS8i16FromFile(file.getPath(), mask, header));
		assertEquals(3, header.width);
		assertEquals(2, header.height);
		// opaque where the alpha nibble is not 0
		assertTrue(mask.isSet(0, 0) && mask.isSet(1, 0) && !mask.isSet(2, 0) && mask.isSet(0, 1) && !mask.isSet(2, 1));
		// the textures the stand-in's items name are bundled
		for (String name : new String[] { "item2.s8i", "item1001_3.s8i", "farm_2r1.s8i" }) {
			// Reads from the bundled resources without a mask, and each texture must be found.
			assertNotNull(name, PixelBuffer.readS8i16FromResource(name, null, new PixelBuffer.Header()));
		}
	}

	@Test
	public void anImageOnNeitherDiskNorBundleIsFetchedAfterAFailedOne() throws Exception {
		Host.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2×2 PNG is served for paths ending in /there.png, and every other path gets 404.
		android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith("/there.png");
			byte[] body = found ? png.toByteArray() : "not here".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/images/";
		try {
			// The first view asks for an image that the server refuses.
			new S8ImageView(Host.top()).setImageUrl(url + "gone.png");
			Host.settle(1000);
			// the refused answer has left the shared connection free for this one
			S8ImageView view = new S8ImageView(Host.top());
			view.setImageUrl(url + "there.png");
			// Polls up to 50 times at 100 ms, about 5 s in all, for the image to arrive.
			for (int i = 0; i < 50 && view.getDrawable() == null; i++) {
				Host.settle(100);
			}
			assertNotNull(view.getDrawable());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
