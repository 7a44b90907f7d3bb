/*
 * The game activity's message handler, on the activity's thread. A message's Bundle "type" says
 * what to do: 2 shows the view that Moorhuhn.getViewById names by "view", 3 hides it, 4 opens the
 * input dialog. It keeps hold of each view it added, so a hide still removes a view whose field
 * the activity has already cleared (closeBrowser).
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class GameHandler extends Handler {

    private final Moorhuhn activity;
    /** The view added for each logical ID and not yet hidden. */
    private final SparseArray<View> shown = new SparseArray<View>();

    public GameHandler(Moorhuhn activity) {
        super(activity.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        int id = data.getInt("view");
        switch (data.getInt("type")) {
            case 2: {
                View view = Moorhuhn.getViewById(id);
                View old = shown.get(id);
                if (old != null && old != view) {
                    Moorhuhn.removeOverlayView(old);
                }
                if (view != null) {
                    if (view.getParent() == null) {
                        Moorhuhn.addOverlayView(view);
                    }
                    shown.put(id, view);
                }
                break;
            }
            case 3: {
                View view = shown.get(id);
                if (view == null) {
                    view = Moorhuhn.getViewById(id);
                }
                if (view != null) {
                    Moorhuhn.removeOverlayView(view);
                }
                shown.remove(id);
                break;
            }
            case 4:
                activity.showInputDialog();
                break;
        }
    }
}
