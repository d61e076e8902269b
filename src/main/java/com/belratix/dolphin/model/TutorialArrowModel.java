package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.TutorialArrowDriveStar;

/**
 * A tutorial arrow: a point on the farm (in tiles) and whether it shows. Its view follows both
 * when refreshed.
 */
public class TutorialArrowModel extends DriveModel {
	private Vertex position = Vertex.make();
	private boolean hidden = true;

	public TutorialArrowModel() {
	}

	public void setPosition(Vertex position) {
		this.position = Vertex.make(position);
	}

	public Vertex getPosition() {
		return Vertex.make(position);
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new TutorialArrowDriveStar(this);
	}
}
