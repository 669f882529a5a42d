/*
 * Provides a WebView that is also a Flutter PlatformView, built on the factory registrar's
 * context. It keeps its WebViewClient and SecureWebChromeClient in fields and links them: whenever
 * either one is set, the chrome client's webViewClient is pointed at the current WebViewClient.
 * Scroll changes are posted as ScrollEvent tasks through the registrar. Attaching to a window
 * marks the nearest FlutterView ancestor as important for autofill.
 */
package app.webview;

import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.platform.PlatformView;

public final class FlutterWebView extends WebView implements PlatformView {
    public static final int DEFAULT_ID;
    public final PlatformViewFactory factory;
    public WebViewClient webViewClient;
    public SecureWebChromeClient chromeClient;

    static {
        DEFAULT_ID = 0;
    }

    public FlutterWebView(PlatformViewFactory factory) {
        super(factory.pigeonRegistrar.context);
        this.factory = factory;
        // Both fields must be filled before the two setter calls, because setWebViewClient writes
        // into chromeClient and setWebChromeClient reads webViewClient. A null chromeClient there
        // would throw NullPointerException.
        this.webViewClient = new WebViewClient();
        this.chromeClient = new SecureWebChromeClient();
        setWebViewClient(this.webViewClient);
        setWebChromeClient(this.chromeClient);
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final void dispose() {}

    @Override
    public final WebChromeClient getWebChromeClient() {
        return this.chromeClient;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ProxyApiContext proxyApiContext = this.factory.pigeonRegistrar;
        // getClass is called only so that a null registrar throws NullPointerException here.
        proxyApiContext.getClass();
        // The ancestor lookup and the autofill call run only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Walk up the view tree to the nearest FlutterView ancestor.
            ViewParent parent = this;
            FlutterView ancestor;
            while (true) {
                // Reaching a view with no parent ends the walk with no ancestor, so a WebView
                // outside any FlutterView leaves autofill settings alone.
                if (parent.getParent() == null) {
                    ancestor = null;
                    break;
                }
                parent = parent.getParent();
                if (parent instanceof FlutterView) {
                    ancestor = (FlutterView) parent;
                    break;
                }
            }
            if (ancestor != null) {
                ancestor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            }
        }
    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The superclass runs first. Each scroll then queues a new task holding both the current
        // and the previous offsets.
        this.factory.pigeonRegistrar.post(new ScrollEvent(this, l, t, oldl, oldt));
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // Only a SecureWebChromeClient is accepted. Any other client ends in AssertionError.
        if (!(client instanceof SecureWebChromeClient)) {
            throw new AssertionError("Client must be a SecureWebChromeClient.");
        }
        this.chromeClient = (SecureWebChromeClient) client;
        this.chromeClient.webViewClient = this.webViewClient;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        this.webViewClient = client;
        // Keeps the chrome client's copy in step with the WebView's current client.
        this.chromeClient.webViewClient = client;
    }
}
