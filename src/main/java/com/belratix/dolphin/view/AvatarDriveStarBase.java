/*
 * Draws an avatar in the scene as two billboards, one for its animated body and one for a status
 * bubble, and advances the avatar whenever the base class calls selfRefresh. refresh updates the
 * body billboard before the bubble, because the bubble copies the body's layer. Both billboards
 * are created lazily on first refresh and released in dealloc before the base class's cleanup
 * runs.
 */
package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class  AvatarDriveStarBase extends SelfRefreshDriveStar {
    public
    AvatarBase avatar;

    /**
     * Counts body updates; a texture frame advances each time this count is a multiple of
     * stateRefreshModulo.
     */
    protected int avatarAdvanceStateCounter;
    /**
     * Frame index, reduced modulo the texture count when a file is picked.
     */
    protected int avatarStateIndex;
    public FarmBillboardPrimitive avatarBillboard;
    public FarmBillboardPrimitive avatarStatusBillboard; // status bubble
    
    public
    AvatarDriveStarBase(AvatarBase avatar)
    {
        super(avatar, GameContext.instance().appConstants.avatarStepFrequency);
        this.avatar = avatar;
    }

    @Override
	public void dealloc()
    {
        if (avatarBillboard != null)
        {
            this.avatarBillboard.dealloc();
            this.avatarBillboard = null;
        }

        if (avatarStatusBillboard != null)
        {
            this.avatarStatusBillboard.dealloc();
            this.avatarStatusBillboard = null;
        }
        super.dealloc();
    }

    /**
	 * @return  number of billboard updates between texture frame changes
	 */
	public int stateRefreshModulo()
    {
        // With 4, frames change on updates 0, 4, 8 and so on. Subclasses can override this for a
        // different pace.
        return 4;
    }
    
	public FarmBillboardPrimitive createAvatarBillboard() {
		FarmBillboardPrimitive avatarBillboard=new FarmBillboardPrimitive(this);
		avatarBillboard.setModelIsAvatar();
		avatarBillboard.width = 1.0f;
		avatarBillboard.height = 2.0f;
		avatarBillboard.priority = 0x14;
		avatarBillboard.setLayer(100);
		return avatarBillboard;
	}

    public void 
    updateAvatarBillboard()
    {
        if (avatarBillboard == null)
        {
            avatarBillboard = createAvatarBillboard();
        }

        // If the avatar is visible but has no textures, the billboard keeps whatever hidden state
        // and position it already had.
        if (!avatar.hide)
        {
            List<?> textures=avatar.getTextures();
            if (textures != null)
            {

                avatarBillboard.setHidden(false);//only show in this case
                // Orientations 0 and 3 draw the texture mirrored.
                avatarBillboard.horizontalFlip = (avatar.avatarOrientation == 0 || avatar.avatarOrientation == 3);
                if ((avatarAdvanceStateCounter % stateRefreshModulo()) == 0)
                {
                    // The index is incremented before use, so after forceAvatarUpdate the first
                    // frame drawn is textures[1 % size], for example the second of four.
                    avatarStateIndex++;
                    String textureFile = (String)textures.get(avatarStateIndex % textures.size());
                    avatarBillboard.setTextureFile(textureFile);
                    textureWasUpdated(textureFile);
                }
                avatarAdvanceStateCounter++;
                // Copies the star's position, then places the billboard at ground level at the
                // avatar's x and z.
                Vertex position = Vertex.make(this.position);
                position.x = avatar.x; position.z = avatar.z;position.y=0;
                avatarBillboard.setPosition(position);
            }
        }
        else
        {
            avatarBillboard.setHidden(true);
        }
    }

    /**
     * Called after each frame change with the new file name. It is empty here so that subclasses
     * can override it.
     */
    public void textureWasUpdated(String textureFile)
    {
    }

    private void updateAvatarStatusBillboard()
    {
        if (avatarStatusBillboard == null)
        {
            avatarStatusBillboard = new FarmBillboardPrimitive(this);
            avatarStatusBillboard.setModelIsAvatar();
            // Width and height are read only once, at creation. The texture and offsets are
            // re-read from statusIndicator on every update.
            StormHashMap  statusData= GameContext.instance().driveStarData.getDictionary("statusIndicator");
            avatarStatusBillboard.width = statusData.getFloat("width");
            avatarStatusBillboard.height = statusData.getFloat("height");
            avatarStatusBillboard.setLayer(100);
        }

        if (!avatar.hide)
        {
            avatarStatusBillboard.setHidden(false);
            StormHashMap  statusData= GameContext.instance().driveStarData.getDictionary("statusIndicator");
            switch (avatar.emotionState) {
			case Happy:
				avatarStatusBillboard.setTextureFile(statusData.getString("happyTexture"));
				break;
			case Unhappy:
				avatarStatusBillboard.setTextureFile(statusData.getString("unhappyTexture"));
				break;
			case Waiting:
				avatarStatusBillboard.setTextureFile(statusData.getString("waitingTexture"));
				break;
			case WaitingForDrink:
				avatarStatusBillboard.setTextureFile(statusData.getString("waitingForDrinkTexture"));
				break;
			case Thinking:
				avatarStatusBillboard.setTextureFile(statusData.getString("thinkingTexture"));
				break;
			case NoMirror:
				avatarStatusBillboard.setTextureFile(statusData.getString("noMirrorTexture"));
				break;
			case NoChangingRoom:
				avatarStatusBillboard.setTextureFile(statusData.getString("noChangingRoomTexture"));
				break;
			default:// case None
				// Hiding and returning here skips the position update, so the bubble keeps its
				// last position.
				avatarStatusBillboard.setHidden(true);
				return;
			}
            Vertex position = Vertex.make(this.position);
            position.x = avatar.x; position.z = avatar.z;position.y=0;
            avatarStatusBillboard.setPosition(position);
            // Adds 1.3 to the configured vertical offset, while the x and z offsets are used as
            // configured.
            avatarStatusBillboard.setOffset(Vertex.make(
            		statusData.getFloat("offsetX"),
            		1.3f+statusData.getFloat("offsetY"),
            		statusData.getFloat("offsetZ")));
            avatarStatusBillboard.priority = 1;
            // Reads avatarBillboard, so updateAvatarBillboard must have run first; refresh keeps
            // that order.
            avatarStatusBillboard.setLayer(avatarBillboard.getLayer());
        }
        else
        {
            avatarStatusBillboard.setHidden(true);
        }
    }

    /**
     * Restarts the frame cycle and redraws at once. selfRefresh uses this when act or
     * processActionAnimation reports a change.
     */
    public void forceAvatarUpdate()
    {
        avatarAdvanceStateCounter = 0;
        avatarStateIndex = 0;
        refresh();
    }

    @Override
    public void refresh()
    {
        updateAvatarBillboard();
        updateAvatarStatusBillboard();

        super.refresh();
    }
    
    @Override
    protected void selfRefresh()
    {
        // Nothing is updated for an inactive avatar, so its billboards stay as last drawn.
        if (avatar.isActive())
        {
            // act, step and processActionAnimation run in this order on every active tick. If
            // either act or processActionAnimation returns true, the animation cycle restarts.
            boolean needForceUpdate = avatar.act();
            boolean madeStep = avatar.step();
            needForceUpdate |= avatar.processActionAnimation();

            if (needForceUpdate) {
                forceAvatarUpdate();
            } else {
                refresh();
            }

            // a moved avatar needs the billboards re-sorted by depth
			if (madeStep) {
				DriveEngine.currentScene.dirtyBillboardSort();
			}

        }
    }
}
