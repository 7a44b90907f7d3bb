/*
 * The input dialog's OK button: closes the dialog and hands the typed text on.
 */
package unnamed;

import android.view.View;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class OkClickListener implements View.OnClickListener {

    private final Moorhuhn activity;

    public OkClickListener(Moorhuhn activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.closeInputDialog(true);
    }
}
