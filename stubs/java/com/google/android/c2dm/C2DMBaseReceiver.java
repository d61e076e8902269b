/*
 * STAND-IN for outside code: the push-message (C2DM) receiver. The game tells it when it comes
 * to the front and when it leaves, so that pushes are held back while the player is in the game.
 * No push service exists here, so both notices do nothing.
 */
package com.google.android.c2dm;

import android.content.Context;

public class C2DMBaseReceiver {
	public static void gameStarted(Context context) {
	}

	public static void gameStopped(Context context) {
	}
}
