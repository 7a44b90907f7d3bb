/*
 * Posted by Moorhuhn.setScreenDimmed(false): on the handler's thread, keeps the screen bright by
 * setting keep-screen-on on the engine view.
 */
package unnamed;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class BrightScreenRunnable implements Runnable {

    public void run() {
        Moorhuhn.gameEngine.setKeepScreenOn(true);
    }
}
