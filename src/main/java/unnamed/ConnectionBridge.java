/*
 * Ties the game activity to its message handler: the activity creates the bridge, binds the
 * handler to it, and detaches it on destroy, after which the bridge holds neither.
 */
package unnamed;

import android.os.Handler;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class ConnectionBridge {

    private Moorhuhn activity;
    private Handler handler;

    private ConnectionBridge(Moorhuhn activity) {
        this.activity = activity;
    }

    public static ConnectionBridge create(Moorhuhn activity) {
        return new ConnectionBridge(activity);
    }

    public void bind(Handler handler) {
        this.handler = handler;
    }

    public void detach() {
        handler = null;
        activity = null;
    }
}
