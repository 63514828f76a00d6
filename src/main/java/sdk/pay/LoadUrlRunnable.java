/*
 * Finds the activity's content frame and loads the URL into its first child, which must be a
 * WebView or the cast throws a ClassCastException. It is a Runnable so that it can be posted with
 * runOnUiThread, because a WebView must be called on the UI thread.
 */
package sdk.pay;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Loads a URL in the web view that is the activity's content (run on the UI thread). */
final class LoadUrlRunnable implements Runnable {
    final Activity activity;
    final String url;

    LoadUrlRunnable(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        webView.loadUrl(url);
    }
}
