// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.embedding.engine.FlutterEngine,
// the host of the Dart app, reduced to its messenger, view factories and plugins.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final PlatformViewsController platformViewsController;
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        this.dartExecutor = new DartExecutor();
        this.platformViewsController = new PlatformViewsController();
        Context appContext = context.getApplicationContext();
        this.pluginRegistry =
                new FlutterEngineConnectionRegistry(
                        new FlutterPlugin.FlutterPluginBinding(
                                appContext != null ? appContext : context,
                                this,
                                dartExecutor,
                                platformViewsController.getRegistry()));
    }

    /** The messenger of the app side; getDartMessenger() on it is the Dart side. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** Detaches the plugins and drops every channel handler. */
    public void destroy() {
        pluginRegistry.removeAll();
        dartExecutor.onDetachedFromJNI();
    }
}
