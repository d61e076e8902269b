/*
 * Keeps one model's placement, scale, texture scale, color and hidden flag, and writes the model's
 * transformed vertices into a slot of the scene's TextureModelGroup on the GL thread. A texture
 * file name becomes a texture key through TextureManager. A nonzero key makes a queued task
 * request a vertex slot sized to the model, and storing that vertex key queues the first vertex
 * write. After that each setter that changes placement or look queues updateUnderlyingPosition
 * again. removeFromModelGroup queues deletion of the slot and resets both keys to 0, which means
 * no slot.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

public class ModelPrimitive extends Primitive {
	protected Vertex position;
	protected Vertex rotation;
	protected float scale;
	protected float textureScale;

	protected boolean hidden;

	protected Color color; 

	protected Model3D model3D;
	protected String textureFileName;
	protected int texKey;
	protected Vertex offset;

	/**
	 * 0 means no slot is held in the model group.
	 */
	protected int vertexKey;

	public ModelPrimitive(DriveStar owner) {
		super(owner);

		position = Vertex.make();
		rotation = Vertex.make();
		textureFileName = null;
	}

	public ModelPrimitive(String objFile) {
		// Create a standalone model primitive without a DriveStar owner
		if (color == null) {
			color = new Color(255, 255, 255, 255);
		} else {
			color.set(255, 255, 255, 255);
		}

		position = Vertex.make();
		position.set(0, 0, 0);
		rotation = Vertex.make();
		rotation.set(0, 0, 0);
		textureFileName = null;
		scale = 1.0f;
		textureScale = 1.0f;

		model3D = Model3DManager.instance().loadWithFileName(objFile);
	}

	public void dealloc() {
		removeFromModelGroup();
		model3D = null;
		super.dealloc();
	}

	public void removeFromModelGroup() {
		// A slot exists only when both keys are nonzero; the keys are copied into the task because
		// both fields are reset to 0 just below, before the task runs.
		if (texKey != 0 && vertexKey != 0) {
			AppBase.runOnGLThread(new Runnable() {
				int texKey_ = texKey, vertexKey_ = vertexKey;
				public void run() {
					TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
					modelGroup.deleteVertexKey(vertexKey_);
				}
			});
		}
		texKey = 0;
		vertexKey = 0;
	}

	public void updateUnderlyingPosition() {
		AppBase.runOnGLThread(new Runnable() {
			// Keys, model, hidden flag, position and rotation are captured when the task is
			// queued, while scale, textureScale and color are read when it runs.
			int texKey_ = texKey, vertexKey_ = vertexKey;
			Model3D model3D_ = model3D;
			boolean hidden_ = hidden;
			Vertex position_ = Vertex.make(position);
			Vertex rotation_ = Vertex.make(rotation);
			public void run() {
				TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
				List<InterleavedVertex> slots = modelGroup.rawDataForVertexKey(vertexKey_);
				// Nothing is written, and the scene is not dirtied, unless the slot list holds
				// exactly one entry per model vertex.
				if (slots != null && slots.size() == model3D_.vertexCount) {
					// Hidden zeroes every vertex, alpha included, instead of freeing the slot, so
					// showing the model again only needs another write.
					if (hidden_) {
						for (int i = 0; i < model3D_.vertexCount; i++) {
							InterleavedVertex vertex = slots.get(i);
							if (vertex == null) {
								vertex = new InterleavedVertex();
								slots.set(i, vertex);
							}
							vertex.x = 0.0f;
							vertex.y = 0.0f;
							vertex.z = 0.0f;
							vertex.u = 0.0f;
							vertex.v = 0.0f;
							vertex.r = 0;
							vertex.g = 0;
							vertex.b = 0; 
							vertex.a = 0;
						}
					}
					else {
						float x = position_.x, y = position_.y, z = position_.z;
						for (int i = 0; i < model3D_.vertexCount; i++) {
							InterleavedVertex v = model3D_.vertices[i];
							// A copy is rotated, so the model's own vertices stay unchanged.
							Vertex rot = Vertex.make(v.x, v.y, v.z);
							rot.rotateQ(rotation_.x, rotation_.y, rotation_.z);
							InterleavedVertex vertex = slots.get(i);
							if (vertex == null) {
								vertex = new InterleavedVertex();
								slots.set(i, vertex);
							}
							// All three are scaled; x and z are also shifted by 0.5. Example:
							// rotated x 1, scale 2, position x 3 gives 1*2 + 0.5 + 3 = 5.5.
							vertex.x = rot.x * scale + 0.5f + x;
							vertex.y = rot.y * scale + y;
							vertex.z = rot.z * scale + 0.5f + z;
							// Texture coordinates are only scaled: u 0.25 with texture scale 2
							// becomes 0.5.
							vertex.u = v.u * textureScale;
							vertex.v = v.v * textureScale; 
							vertex.r = color.r; 
							vertex.g = color.g;
							vertex.b = color.b; 
							vertex.a = color.a;
						}
					}
					modelGroup.setVertexArrayForKey(vertexKey_, slots);
					DriveEngine.currentScene.dirtyScene();
				}
			}
		});
	}

	public void setHidden(boolean newHidden) {
		if (hidden != newHidden) {
			hidden = newHidden;
			updateUnderlyingPosition();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setColor(Color newColor) {
		color = newColor;
		updateUnderlyingPosition();
	}

	public void setPosition(Vertex newPosition) {
		position = Vertex.make(newPosition);
		updateUnderlyingPosition();
	}

	public void setRotation(Vertex newRotation) {
		rotation = Vertex.make(newRotation);
		updateUnderlyingPosition();
	}

	/**
	 * Reached from the GL-thread task in setTexKey, so the vertex write it queues comes after the
	 * slot request.
	 */
	protected void setVertexKey(int newVertexKey) {
		vertexKey = newVertexKey;
		updateUnderlyingPosition();
	}

	public void setTexKey(final int newTexKey) {
		if (texKey != newTexKey) {
			// The old slot is released before switching; key 0 means no texture, so no new slot is
			// requested.
			removeFromModelGroup();
			texKey = newTexKey;
			if (newTexKey != 0) {
				AppBase.runOnGLThread(new Runnable() {
					int newTexKey_ = newTexKey;
					// The vertex count is read now, on the calling thread, so model3D must be set
					// before a nonzero texture key is given.
					int vertexCount = model3D.vertexCount;
					public void run() {
						// A texture changed again before this ran, or a slot already taken, needs
						// no slot here.
						if (texKey != newTexKey_ || vertexKey != 0) return;
						TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(newTexKey_);
						setVertexKey(modelGroup.requestVertexKeyWithNumberOfVertices(vertexCount));
					}
				});
			}
		}
	}

	public int getTexKey() {
		return texKey;
	}

	public void setTextureFile(String textureFileName) {
		this.textureFileName = textureFileName;
		if (textureFileName != null) {
			// "empty" drops the texture and sets hidden directly, without queuing a vertex write;
			// a null name only stores the field.
			if (textureFileName.equals("empty")) {
				setTexKey(0);
				hidden = true;
			} else {
				setTexKey(TextureManager.instance.texKeyForTexFile(textureFileName));
				hidden = false;
			}
		}
	}

	public void setScale(float scale) {
		this.scale = scale;
		updateUnderlyingPosition();
	}
	
	public void setTextureScale(float scale) {
		this.textureScale = scale;
		updateUnderlyingPosition();
	}
	
	public Model3D model3D() {
		return model3D;
	}
	
	public Vertex getPosition() {
		return Vertex.make(position);
	}
}
