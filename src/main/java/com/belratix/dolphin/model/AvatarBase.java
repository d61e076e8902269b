/*
 * Moves an avatar along a grid route and keeps track of which way it faces. setPath asks a
 * PathFinder for a route and resets progress. Each later step() call, while walking() is true,
 * interpolates x and z between consecutive path points and picks one of four facings from the
 * segment direction. Helper methods turn the avatar toward another avatar or a cell, or place it
 * one unit in front of a cell.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.AvatarDriveStarBase;

import java.util.ArrayList;
import java.util.List;

public class AvatarBase extends DriveModel {
	
	/**
	 * Facing values for avatarOrientation. In step(), SW means moving toward larger z, SE toward
	 * larger x, NE toward smaller z and NW toward smaller x.
	 */
	public static final int ROTATION_SW = 0;
	public static final int ROTATION_SE = 1;
	public static final int ROTATION_NE = 2;
	public static final int ROTATION_NW = 3;
	
	
	
	/**
	 * pathTarget indexes the point being walked toward. stepProgress is the 0 to 1 fraction of the
	 * segment from pathTarget-1 to that point.
	 */
	private PathFinder.Path path = new PathFinder.Path();
	private int pathTarget;
	protected float stepProgress;
	protected boolean reachedDestination;
	
	private float stepSize;
	
	public float x;					// current position in world.
	public float z;
	public int avatarOrientation;		// current orientation.
	public boolean hide;  //show or hide this avatar
	public AvatarEmotionState emotionState;	
	
	public static enum AvatarEmotionState
	{
		None,
		Happy,
		Unhappy,
		Waiting,
		WaitingForDrink,
		Thinking,
		NoMirror,
		NoChangingRoom;
	}
	
	/**
	 * Reads the GameContext constants, so they must be loaded before any avatar is constructed.
	 */
	public AvatarBase()
	{
		emotionState = AvatarEmotionState.None;
		stepSize = GameContext.instance().appConstants.avatarStepSize ;
		
	}
	
	public boolean walking()
	{
		return false;
	}
	
	public boolean isActive() {
		return false;
	}
	
	public boolean act() {
		return false;
	}
	
	public boolean processActionAnimation() { return false;}
	
	public List<String> getTextures()
	{
		return new ArrayList<String>();
	}
	
	/**
	 * Returns true only when the avatar moved. Path points hold world z in their y field. Example
	 * with step size 0.5, prev (2,3) and target (4,3): the first call places the avatar at (3,3);
	 * the second snaps it to (4,3) and advances pathTarget.
	 */
	public boolean step()
	{
		boolean stepped = false;
		
		if( walking() && !reachedDestination ){
			if ( path.points.size() >= 2 ) {
				PathFinder.PathPoint target = path.get( pathTarget );
				PathFinder.PathPoint prev   = path.get( pathTarget - 1 );
				
				stepProgress += stepSize;
				if ( stepProgress >= 1.0f ) {
					stepProgress = 0.0f;
					pathTarget++;
					this.x = target.x;
					this.z = target.y;
					// Re-reads the segment so that the orientation below follows the next leg, not
					// the one just finished.
					if ( pathTarget < path.points.size() ) {
						target = path.get( pathTarget );
						prev = path.get( pathTarget - 1 );						
					}
				} else {
					this.x = prev.x + ( target.x - prev.x ) * stepProgress;
					this.z = prev.y + ( target.y - prev.y ) * stepProgress;
				}
				
				stepped = true;
				
				// determine player orientation based on movement direction.
				if ( target.y - prev.y > 0.5f ) {
					this.avatarOrientation = ROTATION_SW;
				} else if ( target.x - prev.x > 0.5f ) {
					this.avatarOrientation = ROTATION_SE;
				} else if ( prev.y - target.y > 0.5f ) {
					this.avatarOrientation = ROTATION_NE;
				} else if ( prev.x - target.x > 0.5f ) {
					this.avatarOrientation = ROTATION_NW;
				}
				
				// Clamps the index to the last point. The cast requires the associated view to be
				// an AvatarDriveStarBase.
				if ( pathTarget >= path.points.size() ) {
					pathTarget = path.points.size() - 1;
					reachedDestination = true;
					
					((AvatarDriveStarBase)this.associatedView).forceAvatarUpdate();
				}					
			} else {
				reachedDestination = true;
			}
		}
		return stepped;
	}
	
	/**
	 * Coordinates are truncated to ints. The start and end tiles are cleared only for the search,
	 * so a route can begin or end on a blocked tile. Both are restored afterwards even when no
	 * route is found, and the progress fields are reset in either case.
	 */
	public boolean setPath( Vertex from, Vertex to, PathFinder pathfinder )
	{
		boolean startWasSolid = pathfinder.getMap( (int)from.x, (int)from.z );
		boolean endWasSolid = pathfinder.getMap( (int)to.x, (int)to.z );
		pathfinder.setMap( (int)from.x, (int)from.z, false );
		pathfinder.setMap( (int)to.x, (int)to.z, false );	
		
		pathTarget = 1;
		stepProgress = 0.0f;
		reachedDestination = false;
		boolean ret = true;
		if ( !pathfinder.findPath( (int)from.x, (int)from.z, (int)to.x, (int)to.z, this.path ) ) {
			ret = false;
		}
		
		pathfinder.setMap( (int)from.x, (int)from.z, startWasSolid );
		pathfinder.setMap( (int)to.x, (int)to.z, endWasSolid );
		
		return ret;
	}

	/**
	 * Equal positions, or the same x with the other avatar at larger or equal z, give SW.
	 */
	public void turnToAvatar(AvatarBase other)
	{
		if(x < other.x){
			if(z <= other.z)
			{
				avatarOrientation = ROTATION_SE;
			}
			else{
				avatarOrientation = ROTATION_NE;
			}
		}
		else if(x == other.x)
		{
			if(z <= other.z)
			{
				avatarOrientation = ROTATION_SW;
			}
			else
			{
				avatarOrientation = ROTATION_NE;
			}
		}
		else{
			if(z < other.z)
			{
				avatarOrientation = ROTATION_SW;
			}
			else
			{
				avatarOrientation = ROTATION_NW;
			}		
		}
	}
	/**
	 * Cell bounds are server coordinates divided by the ratio. The checks run left, then lower z,
	 * then right edge, with NE as the fallback, so the cell's far z side is never tested.
	 */
	public void turnToCell(CellBase cell)
	{
		if(x < cell.x/Vertex.kServerPointToGamePointRatio){
			avatarOrientation = ROTATION_SE;
		}
		else if(z < cell.z/Vertex.kServerPointToGamePointRatio)
		{
			avatarOrientation =ROTATION_SW;
		}
		else if(x >= (cell.x + cell.getItem().width)/Vertex.kServerPointToGamePointRatio){
			avatarOrientation = ROTATION_NW;
		}
		else
		{
			avatarOrientation = ROTATION_NE;
		}
	}
	
	/**
	 * Rotation 0 places the avatar one unit past the cell in z facing NE. Rotation 1 places it one
	 * past in x facing NW, 2 one before in z facing SW, and 3 one before in x facing SE. Any other
	 * rotation changes nothing.
	 */
	public void setLocationToFaceCell(CellBase cell)
	{
		int rotationInCell = cell.getItem().getRotation();
		switch(rotationInCell)
		{
		case 0:
			x = cell.x/Vertex.kServerPointToGamePointRatio;
			z = cell.z/Vertex.kServerPointToGamePointRatio + 1;
			avatarOrientation = ROTATION_NE;
			break;
		case 1:
			x = cell.x/Vertex.kServerPointToGamePointRatio + 1;
			z = cell.z/Vertex.kServerPointToGamePointRatio;
			avatarOrientation = ROTATION_NW;
			break;
		case 2:
			x = cell.x/Vertex.kServerPointToGamePointRatio;
			z = cell.z/Vertex.kServerPointToGamePointRatio - 1;
			avatarOrientation = ROTATION_SW;
			break;
		case 3:
			x = cell.x/Vertex.kServerPointToGamePointRatio - 1;
			z = cell.z/Vertex.kServerPointToGamePointRatio;
			avatarOrientation = ROTATION_SE;
			break;
		}
	}
	
	/**
	 * Uses the same offsets as setLocationToFaceCell but does not turn the avatar. The int locals
	 * hold whole-number results, and a rotation outside 0 to 3 yields (0,0,0).
	 */
	public static Vertex locationToFaceCell(CellBase destinationcell)
	{   int destX=0;
	    int destZ=0;
		int rotationInCell = destinationcell.getItem().getRotation();
		switch(rotationInCell)
		{
		case 0:
			destX = destinationcell.x/Vertex.kServerPointToGamePointRatio;
			destZ = destinationcell.z/Vertex.kServerPointToGamePointRatio + 1;
			break;
		case 1:
			destX = destinationcell.x/Vertex.kServerPointToGamePointRatio + 1;
			destZ = destinationcell.z/Vertex.kServerPointToGamePointRatio;
			break;
		case 2:
			destX = destinationcell.x/Vertex.kServerPointToGamePointRatio;
			destZ = destinationcell.z/Vertex.kServerPointToGamePointRatio - 1;
			break;
		case 3:
			destX = destinationcell.x/Vertex.kServerPointToGamePointRatio - 1;
			destZ = destinationcell.z/Vertex.kServerPointToGamePointRatio;
			break;
		}
		return Vertex.make(destX, 0.0f, destZ);
	}

}
