// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.platform.PlatformViewsController,
// reduced to the engine's registry of view factories.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistryImpl registry = new PlatformViewRegistryImpl();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
