/*
 * Base drive star for a game cell. It keeps a typed cell reference in step with the model and
 * moves the star to the cell's position. It also draws a gold halo while the cell is selected or
 * held by the cursor. refresh() updates position before the halo state and then defers to
 * DriveStar. Subclasses give the halo its texture through haloTexture() and their billboards
 * through billboardList().
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmDriveStar extends DriveStar {
	protected FarmBillboardPrimitive halo;
	/**
	 * The constructor sets this to -1, which differs from any non-negative frame id, so the first
	 * halo update writes a texture.
	 */
	protected int showingHaloFrameId = 0;
	protected boolean showingHalo = false;
	protected Cell cell;
	
	public FarmDriveStar(DriveModel model) {
		super(model);
		showingHaloFrameId = -1;
		showingHalo = false;
		// Stars whose model is not a Cell keep cell null. halo() and updatePosition() then do
		// nothing.
		if(model instanceof Cell) {
			cell = (Cell)model;
		}
	}
	
	public void setModel(DriveModel model) {
		this.model = model;
		if(model instanceof Cell) {
			cell = (Cell)model;
		}else {
			cell = null;
		}
	}
	
	public void dealloc() {
		if(halo != null) {
			halo.dealloc();
			halo = null;
		}
		super.dealloc();
	}
	
	// Interface
	public Cell cell() {
		return this.cell;
	}
	public String haloTexture() {
		return "empty";
	}
	public FarmBillboardPrimitive halo() {
		// Cells whose item id is 0 never get a halo. The halo copies the item's offset and size
		// and is scaled by 1.08 so it rims the item.
		if(halo == null && cell != null && cell.getItem().id != 0) {
			halo = new FarmBillboardPrimitive(this);
			StormHashMap itemView = this.cell().getItem().itemView;
			if(itemView != null) {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				halo.setOffset(Vertex.make(offsetX,0.f,offsetZ));
				halo.width = itemView.getFloat("width");
				halo.height = itemView.getFloat("height");
			}
			halo.setScale(Vertex.make(1.08f,1.08f,0.f));
			halo.setLayer(100);
			halo.priority = 2;
			halo.color.set(255, 215, 0, 255);
		}	
	    
		return halo;
	}

	// Update
	public void updateHaloState() {
		FarmBillboardPrimitive halo = halo();
		if(halo == null) {
			return;
		}
		
		// Selection is compared by reference, against either the controller's selected cell or the
		// cell held by the cursor.
		boolean cellSelected = GameController.instance().selectedCell == this.getModel() || Cursor.instance().getAttachedCell() == this.getModel();
        // cell() is non-null here because halo() only returns a halo when cell is set.
        int cellFrameId = this.cell().frameId();
        // The texture is rewritten only when the selection or the frame changes, so a frame change
        // while selected also picks up the new halo texture.
        if(this.showingHalo != cellSelected || this.showingHaloFrameId != cellFrameId) {
                if(cellSelected) {
                        halo.setTextureFile(this.haloTexture());
                }else {
                        halo.setTextureFile("empty");
                }
                this.showingHaloFrameId = cellFrameId;
                this.showingHalo = cellSelected;
        }
	}
	
	public void updatePosition() {
		// A star whose model is not a cell has no cell position to follow.
		if(this.cell() == null) {
			return;
		}
		// Server coordinates are divided by the ratio. A cell at server x equal to twice the ratio
		// ends up at game x 2. y is left unchanged.
		float cellX = (float)this.cell().x / Vertex.kServerPointToGamePointRatio;
		float cellZ = (float)this.cell().z / Vertex.kServerPointToGamePointRatio;
		if(cellX == this.position.x && cellZ == this.position.z) {
			return;
		}
		
		Vertex pos = Vertex.make(this.position);
		pos.x = cellX;
		pos.z = cellZ;
		this.setPosition(pos);
		// One dirty call is enough. The first visible billboard that moved marks the scene's
		// billboard order for re-sorting, and the loop stops.
		BillboardPrimitive list[] = this.billboardList();
		if(list != null) {
			for(int i=0;i<list.length;i++) {
				BillboardPrimitive billboard = list[i];
				if(billboard != null && billboard.isHidden() == false) {
					DriveEngine.currentScene.dirtyBillboardSort();
					break;
				}
			}
		}
	}
	
	public StormHashMap itemView() {
		// Never returns null. Without a cell or item view data, it returns a new empty map.
		return this.cell != null && this.cell.getItem().itemView != null ? this.cell().getItem().itemView : new StormHashMap();
	}
	
	// Updating
	public void refresh() {
		this.updatePosition();
		this.updateHaloState();
		super.refresh();
	}
}
