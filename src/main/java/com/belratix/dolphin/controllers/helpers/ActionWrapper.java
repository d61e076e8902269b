package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * ActionWrappers are used for storing enqueued actions.
 */
public class ActionWrapper {
	/**
	 * Action to be performed at the next iteration. The action is an enum numeric constant that is found inside the GameAction defines.
	 */
	public int action = GameMode.GameActionNone;
				
	/**
	 * Point location being targetted for action
	 */
	protected Vertex targetPoint = null;
	
	/**
	 * The Cell (if any) at the targetPoint.  This may be a "phantom cell"
	 * based on potentially what would be at the targetPoint if the ActionWrapper
	 * performs its action on the targetPoint.
	 */
	public Cell cell = null;

	/**
	 * The itemId associated with this target point
	 * (the itemId selected at the time this action was created)
	 */
	public int itemId;

	/**
	 * Stores time this action started, in milliseconds.
	 */
	public long startTime;
	
	/**
	 * Maintain knowledge of where an item is rotated to.
	 */
	public int itemRotation;

	/**
	 * startTime stays 0 until setQueued stamps it at enqueue; itemRotation keeps its default 0.
	 */
	public ActionWrapper(int action, Vertex targetPoint, int itemId) {
		this.action = action;
		
		this.targetPoint = Vertex.make(targetPoint);
		
		this.itemId = itemId;
		
		startTime = 0;
	}

	public static ActionWrapper wrapperWithAction(int action, Vertex targetPoint, int itemId) {
		return new ActionWrapper(action,targetPoint, itemId);
	}
	
	@Override
	public String toString() {
		// Used in logs; the action is shown by its constant name.
		return "[action="+GameMode.actionToString(action)+",targetPoint=" + targetPoint +",itemId=" + itemId + ",cell=" + cell +",itemRotation=" + itemRotation +"]";
	}
	
	public Vertex getTargetPoint() {
		return Vertex.make(targetPoint);
	}
}
