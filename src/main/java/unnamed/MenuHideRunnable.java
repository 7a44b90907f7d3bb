/*
 * Posted by Moorhuhn.setMenuVisible(false): on the handler's thread, closes the options menu.
 */
package unnamed;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class MenuHideRunnable implements Runnable {

    public void run() {
        Moorhuhn.instance.closeOptionsMenu();
    }
}
