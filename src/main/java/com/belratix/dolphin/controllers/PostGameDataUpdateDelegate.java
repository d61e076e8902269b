package com.belratix.dolphin.controllers;

/**
 * Told when the named part of the game data was updated from the server.
 */
public interface PostGameDataUpdateDelegate {
	void gameDataDidUpdate(String gameDataName);
}
