// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import java.util.Arrays;

import io.flutter.plugin.common.BasicMessageChannel;

/** Sends a scroll change of a WebView to Dart (WebView.onScrollChanged). */
public final class ScrollEvent implements Runnable {
    public final FlutterWebView webView;
    public final int left;
    public final int top;
    public final int oldLeft;
    public final int oldTop;

    public ScrollEvent(FlutterWebView webView, int left, int top, int oldLeft, int oldTop) {
        this.webView = webView;
        this.left = left;
        this.top = top;
        this.oldLeft = oldLeft;
        this.oldTop = oldTop;
    }

    @Override
    public void run() {
        ProxyApiContext registrar = this.webView.factory.pigeonRegistrar;
        if (!registrar.instanceManager.containsInstance(this.webView)) {
            ErrorLogger.report(
                    "missing-instance-error",
                    "Callback to `WebView.onScrollChanged` failed because native instance was not in the instance manager.",
                    "");
            return;
        }
        new BasicMessageChannel<Object>(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged",
                        registrar.messageCodec())
                .send(
                        Arrays.asList(this.webView, (long) this.left, (long) this.top, (long) this.oldLeft, (long) this.oldTop),
                        new ReplyCallback(3, new CallbackDispatcher(3)));
    }
}
