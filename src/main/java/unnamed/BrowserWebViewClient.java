/*
 * Keeps every page the game's web view opens inside that web view rather than handing links to
 * another app. Written for this build from its caller in the game activity, which passes no second
 * argument (null).
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserWebViewClient extends WebViewClient {

    public BrowserWebViewClient(Activity activity, Object unused) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
