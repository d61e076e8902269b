/*
 * STAND-IN for outside code: the loader framework wrapped around the game, which each screen
 * registers with first thing in onCreate. No loader runs here, so registering does nothing.
 */
package app.loader.bridge;

import android.app.Activity;

public class ActivityRegistry {
	public static void register(Activity activity) {
	}
}
