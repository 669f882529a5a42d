/*
 * Lets page JavaScript call postMessage. Each message is posted through the host's registrar as a
 * kind 0 TaskRunnable that holds this channel and the text.
 */
package app.webview;

import android.webkit.JavascriptInterface;

public final class JavaScriptChannel {
    public final String channelName;
    public final PlatformViewFactory host;

    public JavaScriptChannel(String channelName, PlatformViewFactory factory) {
        this.channelName = channelName;
        this.host = factory;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        this.host.pigeonRegistrar.post(new TaskRunnable(0, this, message));
    }
}
