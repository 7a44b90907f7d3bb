/*
 * The input dialog's Cancel button: closes the dialog and drops the typed text.
 */
package unnamed;

import android.view.View;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class CancelClickListener implements View.OnClickListener {

    private final Moorhuhn activity;

    public CancelClickListener(Moorhuhn activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.closeInputDialog(false);
    }
}
