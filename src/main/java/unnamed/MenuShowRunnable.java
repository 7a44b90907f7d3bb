/*
 * Posted by Moorhuhn.setMenuVisible(true): on the handler's thread, opens the options menu.
 */
package unnamed;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class MenuShowRunnable implements Runnable {

    public void run() {
        Moorhuhn.instance.openOptionsMenu();
    }
}
