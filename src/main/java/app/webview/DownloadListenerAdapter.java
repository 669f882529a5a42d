/*
 * Receives each WebView download start and posts all five of its arguments as a DownloadTask
 * through the factory's registrar, so the work runs wherever post runs it rather than inside the
 * WebView callback.
 */
package app.webview;

import android.webkit.DownloadListener;

public final class DownloadListenerAdapter implements DownloadListener {
    public final PlatformViewFactory factory;

    public DownloadListenerAdapter(PlatformViewFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onDownloadStart(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        this.factory.pigeonRegistrar.post(
                new DownloadTask(this, url, userAgent, contentDisposition, mimetype, contentLength));
    }
}
