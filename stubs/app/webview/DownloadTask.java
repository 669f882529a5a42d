// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import java.util.Arrays;

import io.flutter.plugin.common.BasicMessageChannel;

/** Sends a download the WebView was asked to start to Dart (DownloadListener.onDownloadStart). */
public final class DownloadTask implements Runnable {
    public final DownloadListenerAdapter listener;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimetype;
    public final long contentLength;

    public DownloadTask(
            DownloadListenerAdapter listener,
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        this.listener = listener;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
        ProxyApiContext registrar = this.listener.factory.pigeonRegistrar;
        if (!registrar.instanceManager.containsInstance(this.listener)) {
            ErrorLogger.report(
                    "missing-instance-error",
                    "Callback to `DownloadListener.onDownloadStart` failed because native instance was not in the instance manager.",
                    "");
            return;
        }
        new BasicMessageChannel<Object>(
                        registrar.binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart",
                        registrar.messageCodec())
                .send(
                        Arrays.asList(this.listener, this.url, this.userAgent, this.contentDisposition, this.mimetype, this.contentLength),
                        new ReplyCallback(1, new CallbackDispatcher(1)));
    }
}
