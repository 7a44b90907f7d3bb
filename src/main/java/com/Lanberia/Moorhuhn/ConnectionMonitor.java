/*
 * Watches the game's network connections for the activity: started in onCreate and shut down in
 * onDestroy. The connections themselves are CLevel.connections; nothing else reads its state.
 */
package com.Lanberia.Moorhuhn;

public class ConnectionMonitor {

    static boolean active;

    public static void initialize() {
        active = true;
    }

    public static void shutdown() {
        active = false;
    }
}
