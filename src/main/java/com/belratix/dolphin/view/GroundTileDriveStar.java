package com.belratix.dolphin.view;

import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

/**
 * A ground tile (plowed or harvested land): the item's ground model when it names one, otherwise
 * its texture laid flat on the cell's footprint. Tinted green while the cell is queued.
 */
public class GroundTileDriveStar extends FarmDriveStar {
	private ModelPrimitive modelPrimitive;

	public GroundTileDriveStar(CellBase cell) {
		super(cell);
	}

	public void dealloc() {
		if (modelPrimitive != null) {
			modelPrimitive.dealloc();
			modelPrimitive = null;
		}
		super.dealloc();
	}

	/**
	 * Null when the item names no ground model.
	 */
	public ModelPrimitive modelPrimitive() {
		if (modelPrimitive == null) {
			String groundModel = itemView().getString("groundModel");
			if (groundModel != null && groundModel.length() > 0) {
				modelPrimitive = new ModelPrimitive(groundModel);
				modelPrimitive.owner = this;
				modelPrimitive.setHidden(false);
				modelPrimitive.setPosition(position);
			}
		}
		return modelPrimitive;
	}

	public void setPosition(Vertex newPosition) {
		position = Vertex.make(newPosition);
		if (modelPrimitive() != null) {
			modelPrimitive.setPosition(newPosition);
		}
		DriveEngine.currentScene.dirtyScene();
	}

	/**
	 * The ground texture, or the item's texture for the cell's frame; "empty" when there is none.
	 */
	protected String tileTexture() {
		String texture = itemView().getString("groundTexture");
		if (texture == null) {
			List<?> textures = itemView().getArray("textures");
			int frameId = cell().frameId();
			if (textures != null && frameId >= 0 && frameId < textures.size() && textures.get(frameId) != null) {
				texture = textures.get(frameId).toString();
			}
		}
		return (texture != null) ? texture : "empty";
	}

	// footprint in tiles: x, z, width, height
	protected float[] footprint() {
		float w = cell().getItem().width / 120.0f, h = cell().getItem().height / 120.0f;
		return new float[] { cell().x / 120.0f, cell().z / 120.0f, (w > 0) ? w : 1, (h > 0) ? h : 1 };
	}

	public void refresh() {
		Color color = cell().queued ? new Color(150, 255, 150, 200) : new Color(255, 255, 255, 255);
		String texture = tileTexture();
		if (modelPrimitive() != null) {
			modelPrimitive.setTextureFile(texture);
			modelPrimitive.setColor(color);
		} else {
			float[] footprint = footprint();
			DriveEngine.currentScene.setGroundMark(this, new DriveEngine.GroundMark(footprint[0], footprint[1], footprint[2], footprint[3],
					TextureManager.instance.texKeyForTexFile(texture), color));
		}
		super.refresh();
	}

	/**
	 * A tile lies flat, so it is hit where the ray meets the ground on its footprint.
	 */
	public boolean intersectsWithRay(Line ray, Vertex outHit) {
		if (super.intersectsWithRay(ray, outHit)) {
			return true;
		}
		Vertex ground = DriveEngine.groundPointForRay(ray);
		float[] footprint = footprint();
		if (ground != null && ground.x >= footprint[0] && ground.x < footprint[0] + footprint[2] && ground.z >= footprint[1] && ground.z < footprint[1] + footprint[3]) {
			outHit.set(ground);
			return true;
		}
		return false;
	}
}
