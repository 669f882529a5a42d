// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebViewClient Dart creates: requests to load a URL and client certificate requests go to
 * Dart through CallbackTask kinds 1 and 0.
 */
public class WebViewClientHost extends WebViewClient {
    public static final int ID;
    public final PlatformViewFactory registrar;
    /** What shouldOverrideUrlLoading answers; Dart sets it. */
    public boolean returnValueForShouldOverrideUrlLoading = false;

    static {
        ID = 0;
    }

    public WebViewClientHost(PlatformViewFactory registrar) {
        this.registrar = registrar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        this.registrar.pigeonRegistrar.post(new CallbackTask(this, view, request, 1));
        return this.returnValueForShouldOverrideUrlLoading;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        this.registrar.pigeonRegistrar.post(new CallbackTask(this, view, request, 0));
    }
}
