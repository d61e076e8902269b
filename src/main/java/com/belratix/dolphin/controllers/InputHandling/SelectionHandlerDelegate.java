package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * The tap rules of one board (the home farm or a friend's farm).
 */
public interface SelectionHandlerDelegate {
	boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint);
	void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap);
	boolean isActionValidOnCell(int action, Cell cell);
	int suggestedModeAtPoint(Vertex point, int mode);
}
