// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebChromeClient that opens no new windows: a page the WebView would open in a new window is
 * offered to the current WebViewClient and, when that does not take it, loaded in the same view.
 */
public class SecureWebChromeClient extends WebChromeClient {
    public WebViewClient webViewClient;

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (this.webViewClient == null) {
            return false;
        }
        final WebViewClient client = this.webViewClient;
        WebView windowWebView = new WebView(view.getContext());
        windowWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView windowView, WebResourceRequest request) {
                if (!client.shouldOverrideUrlLoading(view, request)) {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(windowWebView);
        resultMsg.sendToTarget();
        return true;
    }
}
