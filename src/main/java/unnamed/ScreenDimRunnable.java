/*
 * Posted by Moorhuhn.setScreenDimmed(true): on the handler's thread, lets the screen dim by
 * clearing keep-screen-on on the engine view.
 */
package unnamed;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class ScreenDimRunnable implements Runnable {

    public void run() {
        Moorhuhn.gameEngine.setKeepScreenOn(false);
    }
}
