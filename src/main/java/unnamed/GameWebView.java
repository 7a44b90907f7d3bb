/*
 * The game's minimal web browser, shown over the game while a page is open: Back goes back a page
 * inside it.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.Lanberia.Moorhuhn.Moorhuhn;

public class GameWebView extends WebView {

    public GameWebView(Moorhuhn activity, Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
