package app.webview;

import android.view.View;

public final class PlatformViewRouter {
    public final InstanceManager manager;
    public final L0.n_2 registry;

    public PlatformViewRouter(InstanceManager manager) {
        L0.n_2 viewRegistry =
                L0.n_2.a_3;
        this.manager = manager;
        this.registry = viewRegistry;
    }

    /**
     * Instances that already implement the platform view interface are returned as they are, and
     * plain Views are wrapped. Anything else, including an id with no instance, throws.
     */
    public final io.flutter.plugin.platform.g_2 getPlatformView(Object identifierObj) {
        Integer identifier = (Integer) identifierObj;
        // A null identifier throws instead of returning a view.
        if (identifier == null) {
            throw new IllegalStateException(
                    "An identifier is required to retrieve a View instance.");
        }
        Object instance = this.manager.getInstance(identifier.intValue());
        if (instance instanceof io.flutter.plugin.platform.g_2) {
            return (io.flutter.plugin.platform.g_2) instance;
        }
        if (!(instance instanceof View)) {
            throw new IllegalStateException(
                    "Unable to find a PlatformView or View instance: "
                            + identifierObj
                            + ", "
                            + instance);
        }
        return new ViewWrapper((View) instance);
    }
}
