package com.belratix.dolphin.drive;

/**
 * The model side of a model and its view (a DriveStar). The view is made on first use by
 * driveStarInstanceForThisModel, which may give null for a model with nothing to show.
 */
public class DriveModel {
	protected DriveStar associatedView;
	protected boolean associatedViewDirty;

	public DriveModel() {
	}

	public DriveStar associatedView() {
		if (associatedView == null) {
			associatedView = driveStarInstanceForThisModel();
		}
		return associatedView;
	}

	/**
	 * Brings the view up to date with the model, making it if needed.
	 */
	public void refreshView() {
		DriveStar view = associatedView();
		if (view != null) {
			view.refresh();
		}
	}

	/**
	 * Takes the view out of the scene. The next refreshView makes a new one.
	 */
	public void clearAssociatedView() {
		if (associatedView != null) {
			DriveStar view = associatedView;
			associatedView = null;
			view.dealloc();
		}
	}

	public DriveStar driveStarInstanceForThisModel() {
		return new DriveStar(this);
	}
}
