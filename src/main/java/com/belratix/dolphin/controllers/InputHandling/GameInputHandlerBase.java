package com.belratix.dolphin.controllers.InputHandling;

import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;

/**
 * Queues the touches from RawInputHandler and the keys from the activity, and handles them on the
 * game loop (processInputQueue). Touch types: 0 down, 1 tap, 3 drag from p1 to p2, 4 drag end at
 * p1, 5 pinch about p1 by scale (sqrt(last distance / current distance)). A tap selects the cell
 * drawn under it (or clears the selection on bare ground) and hands it on; a drag that starts on
 * the cursor's cell, or on a cell in move mode, moves it through the Cursor; other drags pan; a
 * pinch zooms. The D-pad steps a focus point over the board and the centre key taps there.
 */
public class GameInputHandlerBase {
	public static final int InputTouchDown = 0;
	public static final int InputTap = 1;
	public static final int InputDrag = 3;
	public static final int InputDragEnd = 4;
	public static final int InputPinch = 5;

	protected static class Input {
		int type;
		CGPoint p1;
		CGPoint p2;
		float scale;
		KeyEvent keyEvent;
	}

	private final ArrayList<Input> inputQueue = new ArrayList<Input>();

	protected CGPoint touchDownPoint;	// where the current touch started
	protected boolean dragStarted;		// the current touch has moved
	protected Cell draggedCell;			// the cell the current drag moves, or null when it pans
	protected Vertex dragOffset;		// cell point minus the world point under the finger
	protected int dragSuggestedMode;	// the suggestion on a dragged phantom cell when the drag began
	protected Vertex dpadPoint;			// the D-pad focus point, null until a D-pad key is used

	protected GameInputHandlerBase() {
	}

	protected float getDPadStep() {
		return 1.0f;
	}

	public void enqueueInput(int type, CGPoint p1, CGPoint p2, float scale) {
		Input input = new Input();
		input.type = type;
		input.p1 = p1;
		input.p2 = p2;
		input.scale = scale;
		synchronized (inputQueue) {
			inputQueue.add(input);
		}
	}

	public void enqueueInput(KeyEvent event) {
		Input input = new Input();
		input.type = -1;
		input.keyEvent = event;
		synchronized (inputQueue) {
			inputQueue.add(input);
		}
	}

	/**
	 * Handles every queued input in order. Input that arrives before a board is shown is dropped.
	 */
	public void processInputQueue() {
		ArrayList<Input> inputs;
		synchronized (inputQueue) {
			if (inputQueue.isEmpty()) return;
			inputs = new ArrayList<Input>(inputQueue);
			inputQueue.clear();
		}
		if (DriveEngine.currentScene == null || Board.currentBoard() == null || CallCenter.getGameActivity() == null) {
			return;
		}
		for (Input input : inputs) {
			if (AppConfig.INPUT_LOGGING) Log.d(AppConfig.LOG_TAG, "input " + input.type);
			switch (input.type) {
				case -1:
					handleKeyEvent(input.keyEvent);
					break;
				case InputTouchDown:
					touchDown(input.p1);
					break;
				case InputTap:
					tap(input.p1);
					break;
				case InputDrag:
					drag(input.p1, input.p2);
					break;
				case InputDragEnd:
					dragEnded(input.p1);
					break;
				case InputPinch:
					pinch(input.p1, input.scale);
					break;
			}
		}
	}

	protected void touchDown(CGPoint point) {
		touchDownPoint = point;
		dragStarted = false;
		draggedCell = null;
	}

	protected void tap(CGPoint point) {
		dragStarted = false;
		draggedCell = null;
		// Timed tutorial steps only show; they take no tap.
		if (TutorialParser.getInstance().isWatchOnlyStep()) {
			return;
		}
		// A real cell is selected (its details show) before the selection handler and the tutorial
		// hear of the tap; bare ground clears the selection.
		Cell cell = cellAtScreenPoint(point);
		if (cell == null || !cell.phantom) {
			GameController.instance().setSelectedCell(cell);
		}
		SelectionHelper.instance().tappedCell(cell, point);
	}

	/**
	 * The first move of a touch decides what the drag does: a touch on the cursor's cell drags
	 * it, and so does one on a cell of the home board in move mode; any other drag pans.
	 */
	protected void drag(CGPoint from, CGPoint to) {
		if (!dragStarted) {
			dragStarted = true;
			draggedCell = null;
			Cell cell = cellAtScreenPoint(touchDownPoint != null ? touchDownPoint : from);
			Cursor cursor = Cursor.instance();
			if (cell != null && cell == cursor.getAttachedCell()) {
				draggedCell = cell;
			} else if (cell != null && !cell.phantom && !GameContext.instance().isCurrentBoardForeign
					&& CallCenter.getGameActivity().mode == GameMode.GameModeMove) {
				cursor.setAllowedOutside(false);
				cursor.setAttachedCell(cell);
				if (cursor.getAttachedCell() == cell) {
					draggedCell = cell;
				}
			}
			if (draggedCell != null) {
				Vertex start = DriveEngine.currentScene.worldPointFromScreenPoint(touchDownPoint != null ? touchDownPoint : from);
				dragOffset = draggedCell.getPoint().subtract(start);
				ConfirmModel confirm = ConfirmModel.instance();
				dragSuggestedMode = (confirm.getAttachedCell() == draggedCell) ? confirm.getSuggestedMode() : GameMode.GameModeNone;
			}
		}
		if (draggedCell != null) {
			if (draggedCell != Cursor.instance().getAttachedCell()) {
				draggedCell = null;
				return;
			}
			Vertex target = DriveEngine.currentScene.worldPointFromScreenPoint(to).add(dragOffset);
			target.y = 0;
			Cursor.instance().moveCursorTo(target);
			if (ConfirmModel.instance().getAttachedCell() == draggedCell) {
				ConfirmModel.instance().associatedView().refresh();
			}
		} else if (TutorialParser.getInstance().navigationAllowed()) {
			// The world point under the finger stays under it.
			Vertex a = DriveEngine.currentScene.worldPointFromScreenPoint(from);
			Vertex b = DriveEngine.currentScene.worldPointFromScreenPoint(to);
			moveCameraBy(a.subtract(b));
		}
	}

	/**
	 * A real cell is dropped through the board (an invalid drop puts it back). A phantom cell
	 * stays where it is dropped and keeps its suggestion only where it fits.
	 */
	protected void dragEnded(CGPoint point) {
		Cell cell = draggedCell;
		draggedCell = null;
		dragStarted = false;
		Cursor cursor = Cursor.instance();
		if (cell == null || cell != cursor.getAttachedCell()) {
			return;
		}
		if (!cell.phantom) {
			cursor.doneMovingCell();
		} else {
			cursor.currentlyMoving = false;
			ConfirmModel confirm = ConfirmModel.instance();
			if (dragSuggestedMode != GameMode.GameModeNone && cursor.cursorValidAtCurrentPoint()) {
				confirm.setAttachedCell(cell);
				confirm.setSuggestedMode(dragSuggestedMode);
				confirm.associatedView().refresh();
			} else if (confirm.getAttachedCell() == cell) {
				confirm.removeSuggestion();
			}
		}
	}

	/**
	 * Zooms by scale, keeping the world point under the centre of the pinch in its place.
	 */
	protected void pinch(CGPoint center, float scale) {
		if (scale <= 0 || !TutorialParser.getInstance().navigationAllowed()) {
			return;
		}
		Vertex before = DriveEngine.currentScene.worldPointFromScreenPoint(center);
		DriveEngine.currentScene.setZoom(DriveEngine.currentScene.getZoom() * scale);
		DriveEngine.currentScene.setAnimateToZoom(DriveEngine.currentScene.getZoom());
		Vertex after = DriveEngine.currentScene.worldPointFromScreenPoint(center);
		moveCameraBy(before.subtract(after));
	}

	// Moves the camera focus by delta.
	protected void moveCameraBy(Vertex delta) {
		DriveEngine.currentScene.focusCameraOnPoint(DriveEngine.currentScene.getFocusPoint().add(delta));
	}

	/**
	 * The cell drawn nearest under a screen point: the board's cells and the cursor's own
	 * (possibly phantom) cell are hit by the camera ray. Failing that, the cell whose footprint
	 * holds the ground point there; null for bare ground.
	 */
	protected Cell cellAtScreenPoint(CGPoint point) {
		Board board = Board.currentBoard();
		Line ray = DriveEngine.currentScene.cameraRayForScreenPoint(point);
		Pair<Cell, Float> best = board.getBestCell(ray);
		Cell cell = best.first;
		float distance = best.second;
		Cell cursorCell = Cursor.instance().getAttachedCell();
		if (cursorCell != null && cursorCell.associatedView() != null) {
			Vertex hit = Vertex.make();
			if (cursorCell.associatedView().intersectsWithRay(ray, hit)
					&& (cell == null || hit.distance(ray.start) <= distance)) {
				cell = cursorCell;
			}
		}
		if (cell == null) {
			Vertex ground = DriveEngine.currentScene.worldPointFromScreenPoint(point);
			if (cursorCell != null && footprintHolds(cursorCell, ground)) {
				cell = cursorCell;
			} else {
				cell = board.getCell(ground);
			}
		}
		return cell;
	}

	// True when a ground point (in tiles) lies on the cell's footprint.
	private static boolean footprintHolds(Cell cell, Vertex point) {
		float x = point.x * Vertex.kServerPointToGamePointRatio;
		float z = point.z * Vertex.kServerPointToGamePointRatio;
		return x >= cell.x && x < cell.x + cell.getItem().width && z >= cell.z && z < cell.z + cell.getItem().height;
	}

	/**
	 * D-pad keys and the centre key are the handler's; it takes both their down and up events.
	 */
	public boolean canConsume(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return true;
		}
		return false;
	}

	/**
	 * An arrow key (on key down) steps the focus point by getDPadStep() in the board direction
	 * that looks most like the arrow on screen, carrying the cursor's cell and the camera with it.
	 * The centre key (on key up) taps at the focus point.
	 */
	protected void handleKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean center = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
		if (!center && (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_RIGHT)) {
			return;
		}
		if (dpadPoint == null) {
			dpadPoint = DriveEngine.currentScene.getFocusPoint();
			dpadPoint.snapToGrid();
		}
		if (center) {
			if (event.getAction() == KeyEvent.ACTION_UP && !TutorialParser.getInstance().isWatchOnlyStep()) {
				// The middle of the focused half tile, clear of its edges.
				Vertex spot = dpadPoint.add(Vertex.make(0.25f, 0, 0.25f));
				Cell cell = Cursor.instance().getAttachedCell();
				if (cell == null || !footprintHolds(cell, spot)) {
					cell = Board.currentBoard().getCell(spot);
				}
				SelectionHelper.instance().tappedCell(cell, DriveEngine.currentScene.screenCoordinatesForVertex(spot));
			}
			return;
		}
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		float dx = 0, dy = 0;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
			case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
			case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
			default: return;
		}
		float step = getDPadStep();
		Vertex[] steps = { Vertex.make(step, 0, 0), Vertex.make(-step, 0, 0), Vertex.make(0, 0, step), Vertex.make(0, 0, -step) };
		CGPoint from = DriveEngine.currentScene.screenCoordinatesForVertex(dpadPoint);
		Vertex bestStep = steps[0];
		float bestDot = -Float.MAX_VALUE;
		for (Vertex s : steps) {
			CGPoint to = DriveEngine.currentScene.screenCoordinatesForVertex(dpadPoint.add(s));
			float dot = (to.x - from.x) * dx + (to.y - from.y) * dy;
			if (dot > bestDot) {
				bestDot = dot;
				bestStep = s;
			}
		}
		dpadPoint = dpadPoint.add(bestStep);
		if (Cursor.instance().getAttachedCell() != null) {
			Cursor.instance().moveCursorTo(Vertex.make(dpadPoint));
		}
		if (TutorialParser.getInstance().navigationAllowed()) {
			DriveEngine.currentScene.focusCameraOnPoint(Vertex.make(dpadPoint));
		}
	}

	/**
	 * Forgets the D-pad focus point and any drag, as when another board is shown.
	 */
	public void resetStateForDPad() {
		dpadPoint = null;
		draggedCell = null;
		dragStarted = false;
		touchDownPoint = null;
	}

	/**
	 * This game has no walls, so a point is never moved onto the ground next to one.
	 */
	public static CGPoint pointForGroundNextToWallAt(CGPoint point) {
		return point;
	}
}
