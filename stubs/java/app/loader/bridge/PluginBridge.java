/*
 * STAND-IN for outside code: the loader framework's plugin bridge, whose second start-up phase
 * each screen triggers in onCreate. No loader runs here, so the phase does nothing.
 */
package app.loader.bridge;

public class PluginBridge {
	public static void runPhaseTwo() {
	}
}
