/*
 * Renders one crop cell in the drive scene from three primitives: an upright plant billboard, a
 * water overlay billboard and an optional ground model. Each primitive is built lazily by its
 * getter and then cached. refresh updates the growth frame, the watered overlay and the queued
 * tint, in that order, and then calls the parent's refresh. Fields remember what was last applied,
 * so textures, overlay visibility and tint are reset only when the cell's state changes.
 */
package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.GameContext;

import java.util.List;

public class CropDriveStar extends FarmDriveStar 
{
    /**
     * Growth frame last applied to the plant. -1 means none, which forces the next refresh of a
     * living crop to apply textures; it is also the value stored while the crop is dead.
     */
    private int showingFrameId = -1;
    private boolean showingWater;
    private boolean showingQueued;
    private boolean isDead=false;
  
    private FarmBillboardPrimitive  billboard;
    private FarmBillboardPrimitive  waterBillboard;
    private ModelPrimitive modelPrimitive;

    public CropDriveStar(DriveModel model)
    { 
        super(model);
        // The ground model and plant billboard are created up front; the water overlay waits for
        // the star data.
        modelPrimitive();
        billboard();
    }
  
    public void dealloc() 
    {    
        if( billboard != null ) 
        {
            billboard.dealloc();
            // Nulled after release, so a later getter call builds a new primitive instead of
            // returning the released one.
            billboard = null;
        }    
        if(waterBillboard != null)
        {
            waterBillboard.dealloc();
            waterBillboard  = null;
        }
        if(modelPrimitive != null)
        {
            modelPrimitive.dealloc();
            modelPrimitive  = null;
        }

        super.dealloc();
    }

    public void setPosition(Vertex newPosition) 
    {
        // The position is stored first, so a ground model that the getter creates on this call
        // already starts at it.
        position = newPosition;

        if( modelPrimitive() != null ) 
        {
            modelPrimitive.setPosition(newPosition);
        }
    }
  
    public FarmBillboardPrimitive billboard()
    { 
        if( billboard == null )
        {       
            billboard = new FarmBillboardPrimitive(this);
       
            // An item with no view data gets the placeholder texture "empty". Otherwise its
            // offsets shift the billboard across the ground plane, with no vertical offset.
            StormHashMap itemView = cell().getItem().itemView;
       
            if (itemView == null)
            {
                billboard.setTextureFile("empty");
            }
            else
            {    
                final float offsetX = itemView.getFloat("offsetX");
                final float offsetZ = itemView.getFloat("offsetZ");

                billboard.setOffset(Vertex.make(offsetX, 0, offsetZ));
            }
            
            // The water overlay shares layer 100 but has priority 2, against 1 here.
            billboard.setLayer(100);
            billboard.priority  = 1;
        }

        return billboard;
    }

    public FarmBillboardPrimitive waterBillboard()
    {
        // Returns null until the shared star data is loaded. After that it builds the overlay from
        // the data's "watered" entry, taking size and offset from it and using "empty" when no
        // texture is given.
        if( (waterBillboard == null) && (GameContext.instance().driveStarData != null) )
        {
            StormHashMap wateredData = (StormHashMap) GameContext.instance().driveStarData.get("watered");
            
            waterBillboard  = new FarmBillboardPrimitive(this);
            waterBillboard.setOffset(Vertex.make(wateredData.getFloat("offsetX"), 0, wateredData.getFloat("offsetZ")));
                        
            waterBillboard.width         = wateredData.getFloat("width"); 
            waterBillboard.height        = wateredData.getFloat("height");                        

            String waterTexture = wateredData.getString("texture");                

            if(waterTexture == null)
            {
                waterTexture = "empty";
            }

            waterBillboard.setTextureFile(waterTexture);      

            waterBillboard.setLayer(100);        
            waterBillboard.priority  = 2;
        }

        return waterBillboard;
    }

    public ModelPrimitive modelPrimitive()
    { 
        if( modelPrimitive == null )
        {   
            // Only items that name a ground model get one; for others the field stays null and
            // every call checks again.
            String groundTile = itemView().getString("groundModel");

            if ( groundTile != null && groundTile.length() > 0 ) 
            {            
                modelPrimitive = new ModelPrimitive(groundTile);    
                modelPrimitive.setHidden(false);
                modelPrimitive.owner = this;        
                modelPrimitive.setPosition(position);
            }
        }

        return modelPrimitive;
    }
 
    protected void updateFrameState()
    { 
        boolean isNowDead = cell().isDead();        
        int newFrameId = -1;

        // The size is reread from the item view on every refresh.
        billboard().width = itemView().getFloat("width");
        billboard().height = itemView().getFloat("height");

        if(isNowDead)
        {
            // The withered textures are applied only on the change from alive to dead. newFrameId
            // stays -1, so frame textures are reapplied if the crop recovers.
            if(isNowDead != isDead)
            {
                billboard().setTextureFile(itemView().getString("witheredTexture"));
                if ( modelPrimitive() != null )
                {
                    modelPrimitive.setTextureFile(itemView().getString("groundTexture"));
                }
            }            
        }
        else
        {
            List<?> textures = itemView().getArray("textures");        
            // The frame id indexes the texture list; for frame 2, the billboard gets
            // textures.get(2).
            newFrameId = cell().frameId();

            if ( showingFrameId != newFrameId ) 
            {
                if ( modelPrimitive() != null ) 
                {                
                    // Frame 0 puts the seed group texture on the ground; any later frame uses the
                    // normal ground texture.
                    if(newFrameId == 0)
                    {
                        modelPrimitive.setTextureFile(itemView().getString("seedGroupTexture"));
                    }
                    else
                    {
                        modelPrimitive.setTextureFile(itemView().getString("groundTexture"));
                    }
                }

                if ( billboard() != null ) 
                {
                    billboard.setTextureFile(textures.get(newFrameId).toString());
                }            
            }
        }
        
        isDead = isNowDead;
        showingFrameId = newFrameId;
    }

    protected void updateWaterState() 
    { 
        // Compared against what was last shown, so the overlay is toggled only when the watered
        // state changes.
        boolean waterNow = cell().isWatered();

        if ( showingWater != waterNow ) 
        {
            // Recorded only once the overlay exists, so it is shown when the star data loads.
            if(waterBillboard() != null)
            {
                waterBillboard.setHidden(!waterNow);
                showingWater = waterNow;
            }
        }
    }

    protected void updateColor() 
    { 
        boolean queued = cell().queued;

        if ( showingQueued != queued ) 
        {
            Color color;

            // Queued cells get a translucent green tint with alpha 200 of 255; others are reset to
            // opaque white.
            if( queued ) 
            {
                color = new Color(150, 255, 150, 200);
            } 
            else 
            {
                color = new Color(255, 255, 255, 255);
            }

            // The same color goes to the plant and, when present, the ground model.
            billboard().color = color;

            if ( modelPrimitive() != null ) 
            {
                modelPrimitive().setColor(color);
            }

            showingQueued = queued;
        }
    }

    public String haloTexture() 
    {
        String textureName;

        // A dead crop uses the withered halo. A living crop uses the halo for the frame last
        // applied by refresh rather than rereading the cell, falling back to "empty" when the item
        // has no halo list or that entry is null.
        if ( cell().isDead() ) 
        {
            textureName = itemView().getString("witheredHaloTexture");
        } 
        else 
        {
            List<?> textures = itemView().getArray("haloTextures");

            if ( textures != null &&
                 textures.get(showingFrameId) != null ) 
            {
                textureName = textures.get(showingFrameId).toString();
            } 
            else 
            {
                textureName = "empty";
            }
        }

        return textureName;
    }

    public void refresh() 
    { 
        updateFrameState();
        updateWaterState();
        updateColor();

        super.refresh();
    }

    public BillboardPrimitive[] billboardList() 
    {
        // Only the plant billboard is listed; the water overlay is not included.
        BillboardPrimitive list[] = {billboard()};

        return list;
    }
}
