package com.belratix.dolphin.controllers.InputHandling;

import android.view.MotionEvent;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;

// Captures the raw touch events for the game's view and passes them on to the game input handler, which organizes and delegates them
public class RawInputHandler {
	/**
	 * Presses that drift no more than 15 view units are not moves. After the first move past this,
	 * every move is forwarded.
	 */
	private static final float MIN_MOVE_DISTANCE = 15.0f;
	
	private boolean touchDetected = false; // True if the user is pressing on the screen, or that they just had at one point
	private boolean hasInputMoved = false; // True if the user has moved their finger while pressing on the screen
	private CGPoint firstTouchInView; // The original point in view that the user finger starts pressing on the view
	private int mainPointerId = -1; // The current main finger id tracked
	private CGPoint previousTouch1; // The last touch position for the first finger used to determine the distance between touch1 and touch2
	private CGPoint previousTouch2; // The last touch position for the second finger, used to determine the distance between touch1 and touch2
	
	public int orientation; // The orientation of the view
	
	private static RawInputHandler instance = null;

	
	public static RawInputHandler instance() {
		if (instance == null) {
			instance = new RawInputHandler();
		}
		return instance;
	}
	
	public RawInputHandler(){
		super();
	}
	
	public boolean getTouchDetected() {
		return touchDetected;
	}

	/**
	 * Single touch touchesBegan method
	 */
	public void touchesBegan(float x, float y){
		touchDetected = true;
		
		// The user has pressed down, check to see what they have pressed and register that point in the view
		firstTouchInView = new CGPoint(x,y);
		
		hasInputMoved = false;
		GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputTouchDown,firstTouchInView,null,0);
	}
	
	/**
	 * Single touch touchesMoved method
	 */
	public void touchesMoved(float x, float y){
		touchDetected = true;
		
		// The user has moved their finger, compare it to the original press and see if they have moved enough
		CGPoint secondTouchInView = new CGPoint(x,y);
		
		// Once hasInputMoved is set, moves skip the distance check. firstTouchInView then follows
		// the last reported point, so each input carries one step.
		if (distanceBetweenPoints(firstTouchInView,secondTouchInView) > MIN_MOVE_DISTANCE || hasInputMoved == true) {
			// User has a touchesMove
			GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputDrag,firstTouchInView,secondTouchInView,0);
			hasInputMoved = true;
			firstTouchInView = secondTouchInView;
		}
		
	}
	
	/**
	 * Single touch touchesEnded method
	 */
	public void touchesEnded(float x, float y){
		touchDetected = false;

		CGPoint secondTouchInView = new CGPoint(x,y);
		// This single-touch version reports only the end of a drag. A press with no move sends
		// nothing.
		if (hasInputMoved) {
			// User has finished doing a touchesMoves
			GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputDragEnd,secondTouchInView,null,0);
		}
	}
	
	/**
	 * Multi touch touchesBegan method
	 */
	public void touchesBegan(MotionEvent touch){
		touchDetected = true;
		// The user has pressed down, check to see what they have pressed and register that point in the view
		firstTouchInView = new CGPoint(touch.getX(),touch.getY());
		// The main finger is tracked by pointer id, not index, because indices shift as other
		// fingers go down or up.
		mainPointerId = touch.getPointerId(0);
		hasInputMoved = false;
		GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputTouchDown,firstTouchInView,null,0);
	}
	
	/**
	 * Multi touch touchesBegan method
	 */
	public void multiTouchBegan(MotionEvent touches){
		// Start a main touch first if none was registered yet
		if(touchDetected == false || firstTouchInView == null) {
			if (touches.getPointerCount() > 1) {
				this.touchesBegan(touches);
			}
		}
		
		int mainPointerIdIndex = touches.findPointerIndex(mainPointerId);
		int secondPointerIdIndex = touches.getActionIndex();
		if (mainPointerIdIndex >= 0 && mainPointerIdIndex < touches.getPointerCount()
				&& secondPointerIdIndex >= 0 && secondPointerIdIndex < touches.getPointerCount()) {
			// The user has pressed down on another part of the view, register this as another point for the main touch
			CGPoint firstFingerPosition = new CGPoint(touches.getX(mainPointerIdIndex),touches.getY(mainPointerIdIndex));
			CGPoint secondFingerPosition = new CGPoint(touches.getX(secondPointerIdIndex),touches.getY(secondPointerIdIndex));	
			// Seeds the pinch baseline, so the first two-finger move compares against the
			// positions at the second press.
			previousTouch1 = firstFingerPosition;
			previousTouch2 = secondFingerPosition;
		}
	}
	
	/**
	 * Multi touch touchesMoved method
	 */
	public void touchesMoved(MotionEvent touches){
		touchDetected = true;
		// The user has moved their finger, compare it to the original press and see if they have moved enough
		int mainPointerIdIndex = touches.findPointerIndex(mainPointerId);
		if (mainPointerIdIndex >= 0 && mainPointerIdIndex < touches.getPointerCount()) {
			
			// If only 1 motionEvent, the user is just moving around one finger on the screen
			if (touches.getPointerCount() == 1) {
				
				CGPoint firstFingerPosition = new CGPoint(touches.getX(mainPointerIdIndex),touches.getY(mainPointerIdIndex));
				
				if (distanceBetweenPoints(firstTouchInView,firstFingerPosition) > MIN_MOVE_DISTANCE || hasInputMoved == true) {
					// User has a touchesMove
					GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputDrag,firstTouchInView,firstFingerPosition,0);
					hasInputMoved = true;
					firstTouchInView = firstFingerPosition;
				}
			}
			
			// If 2 motionEvents, the user is moving two fingers on the screen, determine if they are pinching in or out
			else if (touches.getPointerCount() == 2) {
				// With exactly two pointers, the other finger's index is 1 - main: 0 gives 1 and 1
				// gives 0.
				int secondPointerIdIndex = 1 - mainPointerIdIndex;
				if (secondPointerIdIndex >= 0 && secondPointerIdIndex < touches.getPointerCount()) {
					// The user has pressed down on another part of the view, continue checking for moves
					CGPoint firstFingerPosition = new CGPoint(touches.getX(mainPointerIdIndex),touches.getY(mainPointerIdIndex));
					CGPoint secondFingerPosition = new CGPoint(touches.getX(secondPointerIdIndex),touches.getY(secondPointerIdIndex));

					// Store the last known positions of the two fingers for comparing
					CGPoint LastKnownPosition1 = previousTouch1;
					CGPoint LastKnownPosition2 = previousTouch2;
					previousTouch1 = firstFingerPosition;
					previousTouch2 = secondFingerPosition;
					
					float currentDistance = distanceBetweenPoints(firstFingerPosition,secondFingerPosition);	
					float lastDistance = distanceBetweenPoints(LastKnownPosition1,LastKnownPosition2);
					
					// Require a scale factor of >1% before doing any scaling
					if ((currentDistance/lastDistance > 1.01f) || (currentDistance/lastDistance < 0.99f)) {
						// The scale centre is the midpoint of the two fingers, truncated to whole
						// view units.
						int pointx = (int) ((firstFingerPosition.x + secondFingerPosition.x)/2);
						int pointy = (int) ((firstFingerPosition.y + secondFingerPosition.y)/2);
						CGPoint ScalePoint = new CGPoint(pointx,pointy);
						GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputPinch,ScalePoint,null,(float) Math.sqrt(lastDistance / currentDistance));
					}
				}
			}
		}
		
	}
	
	/**
	 * Multi touch touchesEnded method
	 */
	public void touchesEnded(MotionEvent touches){
		// Cleared even when the main pointer is missing from the event, in which case no input is
		// sent.
		touchDetected = false;
		
		int mainPointerIdIndex = touches.findPointerIndex(mainPointerId);
		if (mainPointerIdIndex >= 0 && mainPointerIdIndex < touches.getPointerCount()){
			
			CGPoint firstFingerPosition = new CGPoint(touches.getX(mainPointerIdIndex),touches.getY(mainPointerIdIndex));
			if (hasInputMoved) {
				// User has finished doing a touchesMoves
				GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputDragEnd,firstFingerPosition,null,0);
			}
			// If the user never moved their finger then they tapped, so send the touchesTap instead of the touchesMoveEnded
			else {
				GameInputHandler.instance().enqueueInput(GameInputHandlerBase.InputTap,firstFingerPosition,null,0);
			}
		}
	}
		
	/**
	 * A cancel is handled exactly like a release, so it still sends a move-end or a tap.
	 */
	public void touchesCancelled(MotionEvent touches){
		touchesEnded(touches);
	}
	
	private float distanceBetweenPoints(CGPoint point1, CGPoint point2) {
		return (float) Math.sqrt( (point2.x - point1.x)*(point2.x- point1.x) + (point2.y - point1.y)*(point2.y - point1.y) );
	}
	
}
