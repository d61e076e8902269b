/*
 * Keeps a board's cells in a linked list and answers spatial queries over them. Vertices arrive in
 * game units: getCell scales them by Vertex.kServerPointToGamePointRatio and tests overlap with
 * item rectangles in server units, while getExactCell matches stored points. setSerializedCells
 * rebuilds the list from text, and the update methods compute four-direction adjacency masks for
 * road and river cells. The remaining methods refresh or detach cell views and pick the cell a
 * camera ray hits first.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Pair;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BoardBase {
	protected List<Cell> cells;
	public int height, width;
	public boolean hasLoaded = false;
	
	protected static Board currentBoard = null;
	
	
	public List<Cell> getCells(){
		return cells;
	}
	
	public void addCell(Cell cell){
		cells.add(cell);
	}
	
	public void removeCell(Cell cell){
		cells.remove(cell);		
	}
	
	public BoardBase()
	{
		cells = new LinkedList<Cell>();
		this.hasLoaded = false;
	}
	
	
	/**
	 * Probes a half-unit square at the scaled point and returns the first cell, in list order,
	 * whose item rectangle overlaps it, or null if none does. RectF.intersects is strict, so a
	 * probe that only touches an item's edge does not match.
	 */
	public Cell getCell(Vertex vertex) {
		float vertexX = (vertex.x*Vertex.kServerPointToGamePointRatio);
        float vertexZ = (vertex.z*Vertex.kServerPointToGamePointRatio);
        float vertexWidth = (0.5f);
        float vertexHeight = (0.5f);
        RectF newItemRect = new RectF(vertexX, vertexZ, vertexX + vertexWidth, vertexZ + vertexHeight);		
        
        
        Cell cell = null;
        for(Cell c: cells) {
        	Item item = c.getItem();
        	RectF existingItemRect = new RectF(c.x, c.z, c.x + item.width, c.z + item.height);
        	if(newItemRect.intersects(existingItemRect.left, existingItemRect.top, existingItemRect.right, existingItemRect.bottom)){
        		cell = c;               		
       	        break;
        	}
        }
		
		return cell;
	}
	
	public Cell getExactCell(Vertex vertex) {
        for(Cell c: cells) {
        	if (c.getPoint().equals(vertex)) {
        		return c;
        	}        	
        }
		return null;		
	}
	
	/**
	 * Several cells may share a point; this returns the first cell there that holds itemId.
	 */
	public Cell getExactCell(Vertex vertex, int itemId) {
        // only compare against cells that have matching item id
        for(Cell c: cells) {
        	if (c.getPoint().equals(vertex)) {
        		if(c.itemId == itemId){
        			return c;
        		}
        	}        	
        }
		return null;	
	}
	
	
	/**
	 * Uses exact float equality, so only a vertex whose z is exactly height/120 counts.
	 */
	public boolean isOnLeftEdgeOfBoard(Vertex vertex) {
		return vertex.z == height/120.0f;		
	}
	
	public boolean isOnRightEdgeOfBoard(Vertex vertex) {
		return vertex.x == width/120.0f;		
	}
	
	public boolean isOnBoard(Vertex vertex) {
		Item item = new Item();
		item.width = 0;
		item.height = 0;
		return isOnBoard(vertex, item);
	}
	
	/**
	 * The vertex is in game units, while item and board sizes are divided by 120. Example: a board
	 * width of 1200 gives a limit of 10, so x 9.5 with an item width of 120 reaches 10.5 and
	 * fails.
	 */
	public boolean isOnBoard(Vertex vertex, Item item) {
		if (vertex.x < 0) {
			return false;
		}
		if (vertex.x + item.width/120.0f > width/120.0f) {
			return false;
		}
		if (vertex.z < 0) {
			return false;
		}
		if (vertex.z + item.height/120.0f > height/120.0f) {
			return false;
		}
		return true;		
	}
	
	public boolean isValidWallPoint(Vertex vertex) {
		return false;		
	}
	
	
	/**
	 * Fences are matched by exact point and item id; every other item is matched by area overlap.
	 */
	public Cell targetCellAtPoint(Vertex vertex, int itemId) {
		Item item = Item.loadById(itemId);
		if(item.isFence()){
			return getExactCell(vertex, itemId);
		}
		else{
			return getCell(vertex);
		 }				
	}
	
	public void setCellsToForeign(){
		Iterator<Cell> it = cells.iterator();
		while(it.hasNext()){
			Cell c = it.next();
			c.foreignBoardCell = true;
		}
	}
	
	/**
	 * Replaces all cells. Entries are separated by ';' and have the form
	 * x,z,itemId,startTime[,flags[,secondItemId,stage]]. Entries with fewer than four fields
	 * are skipped, and with six fields the sixth is ignored. A non-numeric field throws
	 * NumberFormatException.
	 */
	public void setSerializedCells(String cellsDescription) {
		// The list is cleared before parsing, so a NumberFormatException leaves only the entries
		// parsed before it. An empty entry, such as one produced by ';;', splits to a single part
		// and is skipped.
		cells.clear();
		
		String[] cellStrings = cellsDescription.split(";");
		for(String c: cellStrings) {
			
			String[] parts = c.split(",");
			if(parts.length<4) continue;
			
			int cellX = new Integer(parts[0]);
			int cellZ = new Integer(parts[1]);
			int itemId = new Integer(parts[2]);
			int startTime = new Integer(parts[3]);
			int secondItemId = 0;
			int stage = 0;
			int flags = 0;
			if(parts.length >=5){
				flags = new Integer(parts[4]);
				if(parts.length>=7){
					secondItemId = new Integer(parts[5]);
					stage = new Integer(parts[6]);
				}			
			}
			
			
			Cell cell = new Cell(cellX, cellZ, itemId, secondItemId, stage, startTime, flags);
			cells.add(cell);
		}
	}
	
	// updates neighbor information for all road cells
	public void updateRoadCells() {
		// load up map of directional neighbors for all road cells
		StormHashMap map = new StormHashMap();
		// Each road cell ORs a bit into the mask stored under each in-bounds neighbour position,
		// so a position's mask records which of its sides hold a road. Bit 0 means a road at
		// larger z, 1 at larger x, 2 at smaller z and 3 at smaller x. A road with roads one step
		// away at +x and +z ends with mask 3. Non-road cells are reset to 0 here.
		for(Cell cell : cells) {
			cell.roadNeighbors = 0;
			if(!cell.isRoad()) continue;
			int[] dirs = new int[] {-1, 1};
			for(int a = 0; a < 2; ++a) {
				for(int b = 0; b < 2; ++b) {
					
					// iterates (-1, 0), (0, -1), (0, 1), (1, 0)
					int x = cell.x + dirs[b]*Vertex.kServerPointToGamePointRatio*a;
					int z = cell.z + dirs[b]*Vertex.kServerPointToGamePointRatio*(a - 1);
					// Skips positions off the board; the last valid cell origin lies one ratio
					// step below width or height.
					if(x < 0 || x > width - Vertex.kServerPointToGamePointRatio || z < 0 || z > height - Vertex.kServerPointToGamePointRatio) {
						continue;
					}
			        
					// get the road neighbors of the offset cell and add appropriate bit
					String key = x + "x" + z;
					int roadNeighbors = map.getInt(key);
					roadNeighbors |= (1<<getIndex(cell, x, z));
			        map.put(key, new Integer(roadNeighbors));
				}
			}						
		}
		
		// store off the road adjacency mask for each road item
		for(Cell cell : cells) {
			if(!cell.isRoad()) continue;
			String key = cell.x + "x" + cell.z;
			cell.roadNeighbors = map.getInt(key);
		}
	}
	
	
	// updates neighbor information for all river cells
	public void updateRiverCells() {
		// load up map of directional neighbors for all river cells
		StormHashMap map = new StormHashMap();
		// Uses the same scheme and bit layout as updateRoadCells, applied to river cells and
		// riverNeighbors.
		for(Cell cell : cells) {
			cell.riverNeighbors = 0;
			if(!cell.isRiver()) continue;
			int[] dirs = new int[] {-1, 1};
			for(int a = 0; a < 2; ++a) {
				for(int b = 0; b < 2; ++b) {
					
					// iterates (-1, 0), (0, -1), (0, 1), (1, 0)
					int x = cell.x + dirs[b]*Vertex.kServerPointToGamePointRatio*a;
					int z = cell.z + dirs[b]*Vertex.kServerPointToGamePointRatio*(a - 1);
					if(x < 0 || x > width - Vertex.kServerPointToGamePointRatio || z < 0 || z > height - Vertex.kServerPointToGamePointRatio) {
						continue;
					}
			        
					// get the river neighbors of the offset cell and add appropriate bit
					String key = x + "x" + z;
					int riverNeighbors = map.getInt(key);
					riverNeighbors |= (1<<getIndex(cell, x, z));
			        map.put(key, new Integer(riverNeighbors));
				}
			}						
		}
		
		// store off the river adjacency mask for each river item
		for(Cell cell : cells) {
			if(!cell.isRiver()) continue;
			String key = cell.x + "x" + cell.z;
			cell.riverNeighbors = map.getInt(key);
		}
	}
	
	/**
	 * Returns the bit index for position (x,z) as seen from cell: 1 when it lies at smaller x, 3
	 * at larger x, 0 at smaller z, and 2 otherwise.
	 */
	private int getIndex(Cell cell, int x, int z) {
        return (x < cell.x ? 1 : (x > cell.x ? 3 : (z < cell.z ? 0 : 2)));
    }
	
	/*
	 * checkForUpdatedFrame():
	 * Refreshes every cell whose item updates its frame.
	 */
	public void checkForUpdatedFrame(){
		for(Cell cell : this.cells){
			Item item = cell.getItem();
			if(item.updatesFrame()){
				cell.refreshView();
			}
		}
	}
	
	public void dealloc(){
		
	}
	
	public void addToWorld(){
		for(Cell c: this.cells){
			c.refreshView();
		}
	}
	
	public void removeFromWorld(){
		// remove all view associations
		for(Cell c: this.cells){
			c.clearAssociatedView();
		}
	}
	
	public void refreshAll(){
		for(Cell c: this.cells){
			c.refreshView();
		}
	}
	
	/**
	 * Returns the cell whose view the ray hits nearest to its start. Cells without a view are
	 * skipped, ties keep the earlier cell, and with no hit the pair is (null, 0).
	 */
	public Pair<Cell, Float> getBestCell(Line cameraRay){
		Cell bestCell = null;
		float bestIntersectionDistance = 0.0f;
				
		for(Cell cell : this.cells){
			Vertex intersectionPoint = Vertex.make();
			if(cell.associatedView()!=null){
				if(cell.associatedView().intersectsWithRay(cameraRay, intersectionPoint)){
					float distance = intersectionPoint.distance(cameraRay.start);
					if (bestCell == null || distance < bestIntersectionDistance) {
						bestCell = cell;
						bestIntersectionDistance = distance;
					}
				}
			}
		}
		return Pair.create(bestCell, new Float(bestIntersectionDistance));
	}
	  
	 
	
}
