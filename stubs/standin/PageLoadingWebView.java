package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine's page-load finish, which Robolectric lacks: after a page is
 * loaded, the view's client gets onPageFinished on the main looper, as the engine would call it.
 * Use it with @Config(shadows = PageLoadingWebView.class).
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> webView.getWebViewClient().onPageFinished(webView, baseUrl));
    }
}
