/*
 * Renders a decoration cell as a billboard whose texture frame, size and offset come from the
 * item's view data. It also has an optional "ready" billboard, shown while the cell can be
 * harvested, and a tint for queued cells. refresh() runs updateBillboard first, which creates the
 * billboard that updateColor later reads straight from the field. It then runs the ready and color
 * updates and finally FarmDriveStar.refresh() for position and halo. The frame picked for the
 * billboard also picks the matching halo texture.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

import java.util.ArrayList;
import java.util.List;

public class DecorationDriveStar extends FarmDriveStar {
	private FarmBillboardPrimitive billboard = null;

	/**
	 * -1 means no frame has been chosen yet. haloTexture() then falls back to the first halo
	 * texture.
	 */
	private int frameId = -1;
	
	private FarmBillboardPrimitive readyBillboard = null;

	private boolean showingReady = false;
	private boolean showingQueued = false;
	
	public DecorationDriveStar(DriveModel model) {
		super(model);
		frameId = -1;
	}

	public void dealloc() {
		if(billboard != null) {
			billboard.dealloc();
		}
		
		if(readyBillboard != null) {
			readyBillboard.dealloc();
		}
		
		super.dealloc();
	}

	
	// Views
	public FarmBillboardPrimitive billboard() {
		// Created on first use. It needs a non-null cell, because the item is read straight from
		// the field. Without item view data, the billboard gets the "empty" texture and no offset.
		if(billboard == null) {
			billboard = new FarmBillboardPrimitive(this);
			StormHashMap itemView = this.cell.getItem().itemView;
			if(itemView == null) {
				billboard.setTextureFile("empty");
			}else {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				billboard.setOffset(Vertex.make(offsetX,0.f,offsetZ));
			}	
			
			billboard.setLayer(100);
		}
		
		return billboard;
	}
	
	public FarmBillboardPrimitive readyBillboard() {
		if(readyBillboard == null) {
			// Size and texture come from the shared "ready" entry in GameContext, while the offset
			// comes from this item's view data.
			StormHashMap ready = (StormHashMap)GameContext.instance().driveStarData.get("ready");
			readyBillboard = new FarmBillboardPrimitive(this);
			if(itemView() != null){
				readyBillboard.setOffset(Vertex.make(itemView().getFloat("readyOffsetX"),0,itemView().getFloat("readyOffsetZ")));
			}
			if(ready != null) {
				readyBillboard.width = ready.getFloat("width");
				readyBillboard.height = ready.getFloat("height");
				readyBillboard.setTextureFile(ready.getString("texture"));
			} else {
				readyBillboard.setTextureFile("empty");
			}
			
			readyBillboard.setLayer(100);
		}
		
		return readyBillboard;
	}
	
	public void updateBillboard() {
		if(this.billboard() == null) {
			return;
		}
		
		// Set the correct texture
		if(this.itemView() != null) {
			List<?> textures = this.itemView().getArray("textures");
			this.billboard().width = this.itemView().getFloat("width");
			this.billboard().height = this.itemView().getFloat("height");
			
			// For randomized items, a new frame in [0, size) is drawn on each call, so 4 textures
			// give an index from 0 to 3. Other items use the cell's own frame id.
			if(textures != null && (this.cell().getItem().flags & Item.ITEM_FLAG_RANDOMIZE) != 0) {
				this.frameId = (int)(Math.random()*textures.size());
			} else {
				this.frameId = this.cell.frameId();
			}
			
			// An out-of-range or null entry falls back to "empty". For example, frame 5 with 3
			// textures does.
			if(textures == null || this.frameId < 0 || this.frameId >= textures.size() || textures.get(this.frameId) == null) {
				this.billboard().setTextureFile("empty");
			}else {
				this.billboard().setTextureFile(textures.get(this.frameId).toString());
			}
		}
	}
	
	public void updateReadyState() {
		boolean cellIsReady = this.cell().canHarvest();		
		// Acts only on a change. Because showingReady starts false, the ready billboard is first
		// created the first time the cell becomes harvestable.
		if(this.showingReady == cellIsReady || this.readyBillboard() == null) {
			return;
		}		
		this.readyBillboard().setHidden(!cellIsReady);
		this.showingReady = cellIsReady;
	}
	
	public void updateColor() {
		boolean cellQueued = this.cell().queued;
		// The tint is rewritten only when the queued state flips.
		if(this.showingQueued == cellQueued) {
			return;
		}
		
		Color color;
		if(cellQueued) {
			// Queued cells get the tint (150, 255, 150, 200). Otherwise every channel is 255.
			color = new Color(150, 255, 150, 200);
		} else {
			color = new Color(255, 255, 255, 255);
		}
		
		this.billboard.color = color;
		this.showingQueued = cellQueued;
	}
	
	public String haloTexture() {	
		@SuppressWarnings("unchecked")
		ArrayList<String> textures = (ArrayList<String>)this.itemView().get("haloTextures");
		
		// Return the correct texture. If that is invalid return the empty texture.
		if(textures == null || textures.size() == 0) {
			return "empty";
		}
		
		int textureIndex;
		// A frame outside the halo list falls back to index 0. For example, frameId -1 with 2 halo
		// textures gives the first texture.
		if(this.frameId < 0 || this.frameId >= textures.size()) {
			textureIndex = 0;
		} else {
			textureIndex = this.frameId;
		}
		
		return textures.get(textureIndex);
	}
	
	// Update functions
	public void setPosition(Vertex p) {
		position = p;
	}

	public void refresh() {
		this.updateBillboard();
		if(this.itemView() != null && this.itemView().getBoolean("usesReady")) {
			this.updateReadyState();
		}
		this.updateColor();
		super.refresh();
	}
	
	public BillboardPrimitive[] billboardList() {
		// Only the main billboard is listed, so FarmDriveStar.updatePosition re-sorts the scene
		// only when this billboard is visible.
		return new BillboardPrimitive[]{billboard};
	}
}
