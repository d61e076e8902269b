package com.belratix.dolphin.controllers.helpers;

import android.util.Log;

import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GameContext;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ProgressDriveStar;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class manages the animation of actions in manager mode.
 * 
 * When enqueueWrapper is called, this class stores the
 * ActionWrapper for that point. When the time interval of
 * that action is over, the action is performed and the
 * next action is started.
 * 
 */
public class ActionQueueBase extends DriveModel {

	/**
	 * Holds ActionWrappers. enqueueWrapper enqueues, and handleFrame dequeues
	 * and performs each.
	 */
	private Queue<ActionWrapper> queue;

	/**
	 * The queue is created before any frame or enqueue call can reach it.
	 */
	public ActionQueueBase() {
		super();
		initialize();
	}

	/**
	 * Initialization routine. 
	 */
	private void initialize(){
		// A concurrent queue lets updateQueue remove entries through its iterator while other
		// wrappers stay queued.
		queue           = new ConcurrentLinkedQueue<ActionWrapper>();
	}
 
	/**
	 * Returns the itemId of the cell that will exist at point after
	 * the current wrappers in the queue are finished. This method
	 * will guess Market if it isn't known.
	 */
	public int getQueuedItemId(Vertex point){
		// An existing cleared cell yields the currently selected item. Any other cell yields the
		// cleared item if it can be updated to it, else its own item. An empty point yields the
		// selected item.
		int result;
		Cell cell = Board.currentBoard().getCell(point);
		if(cell != null){
			if(cell.itemId == Item.ITEM_ID_CLEARED){
				result = CallCenter.getGameActivity().getCurrentItemId();
			}else{
				if(BoardManager.instance().canUpdateCell(cell, Item.ITEM_ID_CLEARED)){
					result = Item.ITEM_ID_CLEARED;
				}else{
					result = cell.itemId;
				}

			}
		}else{
			result = CallCenter.getGameActivity().getCurrentItemId();
		}
		return result;
	}

	/**
	 * Returns -1 when the resulting item is unknown. Clearing an empty point gives 2; placing or
	 * unstoring gives the wrapper's own item.
	 */
	public int getPotentialItemId(ActionWrapper wrapper) {
		int result = -1;
		if (wrapper.action == GameMode.GameActionClear) {
			Cell target = Board.currentBoard().getCell(wrapper.targetPoint);
			if (target == null) {
				result = 2;
			}
		} else if (wrapper.action == GameMode.GameActionPutInWorld
				|| wrapper.action == GameMode.GameActionStorage) {
			result = wrapper.itemId;
		}

		return result;
	}


	/**
	 * Marking (queued true) reuses the board's target cell if there is one. Otherwise it builds a
	 * phantom cell from getPotentialItemId, with 2 as the fallback for -1. Unmarking keeps
	 * wrapper.cell only if it is still the board's target cell, and resets startTime to 0.
	 */
	protected void setQueued(boolean queued, ActionWrapper wrapper) {
		Cell target = Board.currentBoard().targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);
		if (queued) {
			if (target != null) {
				target.setQueued(true);
				wrapper.cell = target;
			} else {
				int itemId = getPotentialItemId(wrapper);
				if (itemId == Item.ITEM_ID_CLEARED) {
					wrapper.cell = new Cell(wrapper.targetPoint, Item.ITEM_ID_CLEARED);
				} else if (itemId != -1) {
					wrapper.cell = new Cell(wrapper.targetPoint, itemId);
				} else {
					wrapper.cell = new Cell(wrapper.targetPoint, 2);
				}
				wrapper.cell.phantom = true;
				wrapper.cell.setQueued(true);
			}
			// Stamped at enqueue time; handleFrame restamps it when the wrapper reaches the head.
			wrapper.startTime = System.currentTimeMillis();
		} else {
			wrapper.cell.setQueued(false);
			if (wrapper.cell != null && target != wrapper.cell) {
				wrapper.cell = null;
			}
			wrapper.startTime = 0;
		}
	}

	/**
	 * Adds wrapper to queue.
	 */
	public void enqueueWrapper(ActionWrapper wrapper){
		// Don't enqueue already queued wrappers
		if((!this.isQueued(wrapper.targetPoint))&&(wrapper.action != GameMode.GameActionNone)){
			// The tutorial is told before the wrapper joins the queue.
			if (TutorialParser.getInstance().isUserInTutorial()) {
				TutorialParser.getInstance().wrapperEnqueued(wrapper);
			}
			// At most one wrapper per point: isQueued above rejects a second one, as it does
			// GameActionNone.
			queue.add(wrapper);
			setQueued(true, wrapper);
		}
	}

	/**
	 * Returns amount of time to run the specified action, in seconds.
	 * This is an internal method. External callers should call timeForWrapper(wrapper)
	 *
	 * @param wrapper The target ActionWrapper for which you are trying to find the time interval
	 * @return The time interval, in seconds
	 */
	public float timeForWrapperCore(ActionWrapper wrapper){
		// Every action takes a fixed 0.8 seconds here.
		return 0.8f;
	}

	/**
	 * Returns amount of time to run the specified action, in seconds.
	 * Subclasses may override this to adjust the time.
	 *
	 * @param wrapper The target ActionWrapper for which you are trying to find the time interval
	 * @return The time interval, in seconds
	 */
	public float timeForWrapper(ActionWrapper wrapper){
		return timeForWrapperCore(wrapper);
	}

	/**
	 * This method is run every frame, pushing the animation for the current wrapper 
	 * forward.
	 */
	public void handleFrame(){
        try {
        	ActionWrapper wrapper = queue.peek();
        	if (wrapper != null) {
                // Elapsed seconds since the head's startTime; for example 400 ms elapsed against
                // 0.8 s has not yet finished.
                double time = (System.currentTimeMillis() - wrapper.startTime) / 1000.0;
        		if (time >= timeForWrapper(wrapper) ) {
        			// The action runs before unmarking, so setQueued sees the board as the action
        			// left it.
        			ActionTransitions.performAction(wrapper);
        			setQueued(false, wrapper);
        			queue.remove();
        			// Performing an action may spend cash, favor or water, so later wrappers are
        			// checked again against what remains.
        			updateQueue();
        			wrapper = queue.peek();
        			if (wrapper != null) {
        				// Without this restamp, a wrapper that waited longer than its interval
        				// would finish on the next frame with no animation.
        				wrapper.startTime = System.currentTimeMillis();
        			}
        		}
        	}
			// The view is refreshed every frame, even when the queue is empty.
			this.associatedView().refresh();
        } catch (Exception ex) { // log and keep going
            // Exceptions are logged so the frame loop continues. If performAction throws, the
            // wrapper stays at the head and is tried again next frame.
            Log.e("Storm8", "Got an exception in handleFrame: " + ex.toString(), ex);
        }	
	}
	
	/**
	 * This method removes all wrappers in the queue and performs them immediately (without animation).
	 */
	public void instantlyCompleteQueue(){
		while(!this.queue.isEmpty()){
			ActionWrapper wrapper = this.queue.poll();
			// Wrappers that are no longer valid are dropped without being performed.
			if(ActionTransitions.isValidAction(wrapper)){
				ActionTransitions.performAction(wrapper);
			}
			setQueued(false, wrapper);
		}
	}	

	/**
	 * Iterates through all wrappers in the queue and compares their destination 
	 * to the provided destination
	 *
	 * @param destination The destination to look for.
	 * @return true if a wrapper with this destination is found in the queue
	 */
	public boolean isQueued(Vertex destination){
		boolean result = false;
		// iterate through all actions in the queue and compare to the specified destination
		for(ActionWrapper wrapper : queue){
			Vertex point = wrapper.targetPoint;
			// This snaps the stored point in place. destination is compared as given, so callers
			// pass a grid-snapped point.
			point.snapToGrid();
			if(point.equals(destination)){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Removes queued wrappers that can no longer be afforded.
	 */
	protected void updateQueue() {		
		// Water actions depend on the foreign profile's water. Other actions are kept if their
		// item is in storage, or if cash and favor both cover its cost. Wrappers whose item id
		// loads nothing are kept.
		UserInfo user = GameContext.instance().userInfo;
		ProfileInfo profile = GameContext.instance().foreignProfileInfo;
		Iterator<ActionWrapper> iter = queue.iterator();
		while (iter.hasNext()) {
			ActionWrapper wrapper = iter.next();
			if (wrapper.action == GameMode.GameActionWater) {
				if (profile == null || profile.water <= 0) {
					iter.remove();
					setQueued(false, wrapper);
				}
			} else {	
				Item item = Item.loadById(wrapper.itemId);
				if (item != null) {
					int count = BoardManager.instance().numberOfItemsInStorage(item.id);
					if (count <= 0) { // not in storage
						if (user.cash < item.getCostForAction(wrapper.action)
								|| user.favorAmount < item.getFavorCostForAction(wrapper.action)) { // not enough resource
							iter.remove();
							setQueued(false, wrapper);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the current completion amount of the current wrapper, as a value between 0 and 1.
	 * 
	 * @return The completion amount of the current wrapper, as a value between 0 and 1, or -1 if there is none.
	 */
	public float currentProgress(){
		// Returns -1 for an empty queue or a non-positive duration. Otherwise it returns
		// elapsed/duration capped at 1; for example 0.4 s of 0.8 s gives 0.5.
		float progress = -1;
		
		ActionWrapper wrapper = queue.peek();
		if (wrapper != null) {
			float duration = timeForWrapper(wrapper);	
			float fraction = 0.0f;
			if(duration > 0){
				float elapsed = System.currentTimeMillis() - wrapper.startTime;
				fraction = (elapsed / 1000.0f) / duration;
				if(fraction > 1)
					fraction = 1;
				progress = fraction;
			}
		}
		
		return progress;
	}

	public ActionWrapper getCurrentWrapper(){
		return queue.peek();
	}


	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new ProgressDriveStar(this);
	}
}
