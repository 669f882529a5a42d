// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * The plugin's registrar: the context the views are made with, the instance manager, the
 * messenger to Dart and the codec of the pigeon channels.
 */
public final class ProxyApiContext {
    public final Context context;
    public final InstanceManager instanceManager;
    public final BinaryMessenger binaryMessenger;
    private final PigeonCodec codec;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProxyApiContext(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;
        this.binaryMessenger = binaryMessenger;
        this.instanceManager = new InstanceManager();
        this.codec = new PigeonCodec(this.instanceManager, binaryMessenger);
    }

    public MessageCodec<Object> messageCodec() {
        return this.codec;
    }

    /** Runs the callback to Dart on the main thread, as the platform channels require. */
    public void post(Runnable runnable) {
        this.mainHandler.post(runnable);
    }
}
