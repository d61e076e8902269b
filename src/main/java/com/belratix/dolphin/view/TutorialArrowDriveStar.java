/*
 * Draws the tutorial arrow described by a TutorialArrowModel as a single billboard, which
 * billboard() creates on first use. refresh syncs the billboard's hidden state and texture, and
 * the star's x and z position, with the model before running the base refresh.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.TutorialArrowModel;

public class TutorialArrowDriveStar extends DriveStar {
	
	private FarmBillboardPrimitive billboard;

    public TutorialArrowDriveStar(DriveModel item) {
		super(item);
	}

	public void dealloc()
    {
		if(this.billboard() != null)
		{
	        this.billboard.dealloc();
			this.billboard = null;
		}
        super.dealloc();
    }

	public TutorialArrowModel getArrow(){ return (TutorialArrowModel)getModel(); }
	
	/**
	 * The first call creates the billboard with size 0.8, layer 1002 and a fixed offset; later
	 * calls return the same instance.
	 */
	public FarmBillboardPrimitive billboard() { 
		if(this.billboard == null) {
			this.billboard = new FarmBillboardPrimitive(this);
			this.billboard.width = .8f;
			this.billboard.height = .8f;
			this.billboard.setLayer(1002);
			this.billboard.setOffset(Vertex.make(-1, 0, -1.2f));
		}
		return this.billboard;
	}
	
    private boolean showingArrow;

    public void updateVisibility() {
        // Acts only when the model's hidden flag disagrees with showingArrow. showingArrow starts
        // false, so the first refresh with a visible model shows the arrow, while a hidden model
        // leaves the billboard untouched.
        if(showingArrow == getArrow().isHidden()) {
            showingArrow = !getArrow().isHidden();
        	this.billboard().setHidden(getArrow().isHidden());
        	if(showingArrow)
        		this.billboard().setTextureFile("tutorialArrow.s8i");
        	else 
        		this.billboard().setTextureFile("empty");        	
        }
    }

	public void updatePosition() {
		Vertex position = this.getArrow().getPosition();
		// Only x and z follow the model; the star keeps its own y.
		if(position.x != getPosition().x || position.z != getPosition().z)
			this.setPosition(Vertex.make(position.x, getPosition().y, position.z));
	}
	
	public void refresh()
	{
		updateVisibility();
	    updatePosition();

	    super.refresh();
	}
	
	public BillboardPrimitive[] billboardList()
	{
		// Reads the field directly rather than calling billboard(), so the array holds null until
		// the billboard has been created.
		BillboardPrimitive[] result = { this.billboard };
		return result;
	}
}
