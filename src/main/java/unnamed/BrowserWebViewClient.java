/*
 * Keeps every page the game's web view opens inside that web view rather than handing links to
 * another app. Its one caller, the game activity, passes no second argument (null).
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
