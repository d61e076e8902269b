package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;

/**
 * A textured quad of width x height tiles that always faces the camera, centred on its owner's
 * position plus position plus offset (an avatar's billboard on its own position plus offset).
 * Billboards are drawn after the ground, ordered by layer (overrideLayer when set), then from far
 * to near, then by priority. The texture "empty" shows nothing.
 */
public class BillboardPrimitive extends Primitive {
	protected Vertex position = Vertex.make();
	protected Vertex offset = Vertex.make();
	protected Vertex scale = Vertex.make(1, 1, 1);
	public float width = 1.0f;
	public float height = 1.0f;
	protected int layer;
	public int priority;
	public int overrideLayer;
	public Color color = new Color(255, 255, 255, 255);
	public boolean horizontalFlip;
	protected boolean hidden;
	protected boolean modelIsAvatar;
	protected boolean solid;
	protected int texKey;

	public BillboardPrimitive(DriveStar owner) {
		super(owner);
		DriveEngine.currentScene.addBillboard(this);
	}

	public void setOffset(Vertex offset) {
		this.offset = Vertex.make(offset);
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	public void setScale(Vertex scale) {
		this.scale = Vertex.make(scale);
		DriveEngine.currentScene.dirtyScene();
	}

	public void setLayer(int layer) {
		this.layer = layer;
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	public int getLayer() {
		return layer;
	}

	public int sortLayer() {
		return (overrideLayer != 0) ? overrideLayer : layer;
	}

	public void setTextureFile(String textureFile) {
		texKey = TextureManager.instance.texKeyForTexFile(textureFile);
		DriveEngine.currentScene.dirtyScene();
	}

	public int getTexKey() {
		return texKey;
	}

	public void setHidden(boolean hidden) {
		if (this.hidden != hidden) {
			this.hidden = hidden;
			DriveEngine.currentScene.dirtyBillboardSort();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * A solid billboard is drawn in its colour alone, with no texture.
	 */
	public void setSolid(boolean solid) {
		this.solid = solid;
		DriveEngine.currentScene.dirtyScene();
	}

	public void setPosition(Vertex position) {
		this.position = Vertex.make(position);
		DriveEngine.currentScene.dirtyBillboardSort();
	}

	public void setModelIsAvatar() {
		modelIsAvatar = true;
	}

	public boolean isDrawn() {
		return !hidden && owner != null && (texKey != 0 || solid);
	}

	public Vertex worldCenter() {
		DriveStar star = owner;
		Vertex base = (modelIsAvatar || star == null) ? position : star.position.add(position);
		return base.add(offset);
	}

	public float halfWidth() {
		return width * scale.x / 2;
	}

	public float halfHeight() {
		return height * scale.y / 2;
	}

	/**
	 * Hit test against the quad as drawn. Once the texture has arrived, its transparent pixels
	 * don't count.
	 */
	public boolean intersectsWithRay(Line ray, Vertex outHit) {
		if (!isDrawn()) {
			return false;
		}
		Vertex center = worldCenter();
		Vertex hit = ray.intersectPlane(center, DriveEngine.CAMERA_BACK);
		if (hit == null) {
			return false;
		}
		Vertex d = hit.subtract(center);
		float hw = halfWidth(), hh = halfHeight();
		float dx = d.dotProduct(DriveEngine.CAMERA_RIGHT);
		float dy = d.dotProduct(DriveEngine.CAMERA_UP);
		if (hw <= 0 || hh <= 0 || Math.abs(dx) > hw || Math.abs(dy) > hh) {
			return false;
		}
		PixelBufferBitMask mask = (texKey != 0 && !solid) ? TextureManager.instance.textureForTexKey(texKey).getMask() : null;
		if (mask != null) {
			float u = (dx + hw) / (2 * hw);
			if (horizontalFlip) {
				u = 1 - u;
			}
			float v = (hh - dy) / (2 * hh);
			if (!mask.isSet(Math.min((int)(u * mask.width), mask.width - 1), Math.min((int)(v * mask.height), mask.height - 1))) {
				return false;
			}
		}
		outHit.set(hit);
		return true;
	}

	public void dealloc() {
		DriveEngine.currentScene.removeBillboard(this);
		super.dealloc();
	}
}
