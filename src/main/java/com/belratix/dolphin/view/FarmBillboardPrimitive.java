/*
 * A billboard whose offset setter always adds a fixed shift of 0.65, 0.5 and 0.65 to the given x,
 * y and z.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmBillboardPrimitive extends BillboardPrimitive {

	public FarmBillboardPrimitive(DriveStar ownerStar) {
		super(ownerStar);
	}
	public void setOffset(Vertex offset) {
		// An offset of (1, 0, 2) is stored as (1.65, 0.5, 2.65).
		Vertex newOffset = Vertex.make(offset);
		newOffset.x += 0.65f;
		newOffset.y += 0.5f;
		newOffset.z += 0.65f;
		
		this.offset = newOffset;
	}
}
