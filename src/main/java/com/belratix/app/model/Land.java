package com.belratix.app.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * A board's ground. The scene draws the ground over its grid (DriveEngine.resize), so the land's
 * view is a plain star: refreshing it redraws the scene, clearing it takes it out.
 */
public class Land extends DriveModel {
	public Land() {
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new DriveStar(this);
	}
}
