package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CursorDriveStar;

/**
 * Cursor model carrying one attached cell while it is dragged. originalCellPosition keeps the
 * drag's start point so the board move can start from there.
 */
public class CursorBase extends DriveModel  {
	protected Cell attachedCell;
	protected Vertex originalCellPosition;

	protected boolean allowedOutside;

	public boolean currentlyMoving;

	
	public CursorBase() {
		super();
	}
		
	public void setAttachedCell(Cell cell) {
		if( this.attachedCell != cell ) {
			Cell previousCell = this.attachedCell;
			// Cleared first so that a rejected cell leaves the cursor empty instead of still
			// holding the previous cell.
			this.attachedCell = null;

			// If the cursor isn't 'allowed to be outside' the allowed board, only attach a cell that lies inside it.
			if (allowedOutside == true || (cell != null && BoardManager.instance().insideAllowedBoard( cell.getItem(), cell.getPoint() )) ){
				GameController.instance().setSelectedCell(null);
				attachedCell = cell;
				if(this.attachedCell != null) {
					originalCellPosition = this.attachedCell.getPoint();
				}
				currentlyMoving = false;
			}

			// The previous cell loses its override layer before its view is refreshed or cleared.
			setOverrideLayerForCell(previousCell, 0);
			
		
			this.associatedView().refresh();
			if( previousCell != null )
			{
				if( previousCell.phantom == true ) {
					// Remove the DriveStar and the cell that was used
					// to track the position of the clipboard.
					previousCell.clearAssociatedView();
				} else {
					previousCell.refreshView();
				}
			}
			DriveEngine.currentScene.dirtyBillboardSort();
			
		}
		// Runs even when the cell is unchanged, so setting the same cell again reapplies layer 700
		// and refreshes. Attaching null always ends with no cell attached.
		setOverrideLayerForCell(this.attachedCell, 700);
		this.refreshView();
	}
	
	public Cell getAttachedCell() {
		return this.attachedCell;
	}
	
	public void setOverrideLayerForCell(Cell cell, int layer ) {
		if( cell != null ) {
			if (cell.associatedView() != null) {
				BillboardPrimitive[] billboards = cell.associatedView().billboardList();
				for(int i = 0; i< billboards.length; i++) {
					BillboardPrimitive billboard = billboards[i];
					if( billboard != null ) {
						billboard.overrideLayer = layer;
					}
				}				
			}
			cell.refreshView();
		}
	}
	
	/**
	 * Valid if the item can go on a wall, can occupy the point, or can update the cell already at
	 * that exact point.
	 */
	public boolean cursorValidAtCurrentPoint() {
		if( this.attachedCell != null ) {

            Vertex point = attachedCell.getPoint();
            int itemId = attachedCell.itemId;

            // Is user trying to place a wall on the wall?
            if (BoardManager.instance().canPlaceOnWall(point, itemId)) {
                // Can place a wall on a wall, user is free to place it
                return true;
            }

            // Can we place the cell?  If so, its valid
            if (BoardManager.instance().canOccupyCell(point, itemId, attachedCell)) {
                // Can place item here
                return true;
            }
            // Can we move the thing back on top of itself, in its old spot?
            if (BoardManager.instance().canUpdateCell(Board.currentBoard().getExactCell(point), itemId)) {
                return true;
            }
		}
		return false;
	}
	
	public void moveCursorTo( CGPoint screenPoint ) {
		if( this.attachedCell != null ) {
			this.moveCursorTo(DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint));
		}
	}
			
	public void moveCursorTo( Vertex destinationPoint ) {
		if( this.attachedCell != null ) {

			currentlyMoving = true;
			// Snapping comes before the bounds check, so the clamp below works on snapped values.
			destinationPoint.snapToGrid();

            Item item = attachedCell.getItem();
            boolean insideBoard = BoardManager.instance().insideAllowedBoard(item, destinationPoint);

            // Once the item is inside the allowed board it may no longer leave it
            if (insideBoard) { allowedOutside = false; }

            // If you aren't allowed outside and you're off the board, clamp the item to the board
            if (allowedOutside == false && insideBoard == false )
			{
				// Clamp example: with board width 1200, an x of 11 becomes (1200 - 120) / 120 = 9,
				// so x * 120 stays below the width.
				if (destinationPoint.x < 0) {
					destinationPoint.x = 0;
				}
                if (destinationPoint.z < 0) {
                    destinationPoint.z = 0;
                }
                if (destinationPoint.x * 120.0f >= Board.currentBoard().width) {
                    destinationPoint.x = (Board.currentBoard().width - 120) / 120.0f;
                }
                if (destinationPoint.z * 120.0f >= Board.currentBoard().height) {
                    destinationPoint.z = (Board.currentBoard().height - 120) / 120.0f;
                }
			}								
																		
			this.attachedCell.setPoint(destinationPoint);
			this.attachedCell.refreshView();
			this.associatedView().refresh();
			DriveEngine.currentScene.dirtyBillboardSort();
		}
	}
	
	public void doneMovingCell() {
		if( this.attachedCell != null ) {
			this.doneMovingCellAt(this.attachedCell.getPoint());
		}
	}
	
	public void doneMovingCellAt(Vertex targetPoint) {
		if( this.attachedCell != null ) {
			this.currentlyMoving = false;
			// The cell is put back at its start point before moveCell, so the move runs from the
			// original position. If the move fails, the cell stays there.
			this.attachedCell.setPoint(this.originalCellPosition);
			
			if( BoardManager.instance().moveCell(this.attachedCell, targetPoint, 0) ) {
				
				Cell newCell = Board.currentBoard().getCell(targetPoint);
				if( this.attachedCell != newCell )
				{
					this.attachedCell.refreshView();
				}
				if( newCell != null ) {
					newCell.refreshView();					
				}
			} else {
				// Unable to place the cell, place it back where it came from.
				
				this.attachedCell.refreshView();
			}
		
			// Detaching also resets the cell's override layer through setAttachedCell.
			this.setAttachedCell(null);
			this.associatedView().refresh();
		}
	}
	
	public void setAllowedOutside( boolean allowed ) {
		allowedOutside = allowed;
	}
	
	public boolean getAllowedOutside() {
		return allowedOutside;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new CursorDriveStar(this);
	}
	
}
