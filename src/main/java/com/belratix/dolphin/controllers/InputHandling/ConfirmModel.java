/*
 * Holds one shared suggestion, a game mode plus the cell it is attached to, and redraws its view
 * whenever either changes. Setting the mode to GameModeNone also drops the cell. During a
 * tutorial, every suggested mode is reported to the tutorial first, even if it is unchanged.
 */
package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ConfirmDriveStar;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class ConfirmModel extends DriveModel {
	private static ConfirmModel instance = null;
	public int suggestedMode;
	public Cell attachedCell = null;

	public static ConfirmModel instance() {
		if(instance == null) {
			instance = new ConfirmModel();
		}
		return instance;
	}
	
	public void removeSuggestion() {
		this.suggestedMode = GameMode.GameModeNone;
		this.attachedCell = null;
		
		// Refreshes every time, unlike the setters, so a redraw happens even when nothing was
		// suggested.
		this.associatedView().refresh();
	}
	
	public int getSuggestedMode() {
		return this.suggestedMode;
	}
	
	public void setSuggestedMode(int suggestedMode ) {
		
		// Let the tutorial know which mode is being suggested
		if(TutorialParser.getInstance().isUserInTutorial()) {
			TutorialParser.getInstance().suggestedMode(suggestedMode);
		}
		
		// The tutorial has already been told by this point, so a repeated mode still reaches it
		// but skips the redraw.
		if( this.suggestedMode != suggestedMode ) {
			this.suggestedMode = suggestedMode;
			if( this.suggestedMode == GameMode.GameModeNone ) {
				this.attachedCell = null;
			}
			
			this.associatedView().refresh();
		}
	}
	
	public void setAttachedCell(Cell cell) {
		// Compares by reference, so setting the same cell again causes no refresh.
		if( this.attachedCell != cell ) {
			this.attachedCell = cell;
			this.associatedView().refresh();
		}
	}
	public Cell getAttachedCell() {
		return this.attachedCell;
	}
	
	public void reset() {
		this.removeSuggestion();
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new ConfirmDriveStar(this);
	}
}
