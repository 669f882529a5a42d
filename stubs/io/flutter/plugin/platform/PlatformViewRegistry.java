// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.platform.PlatformViewRegistry.
package io.flutter.plugin.platform;

/** The view factories of an engine, by view type. */
public interface PlatformViewRegistry {

    /** Returns false, keeping the first, when the view type already has a factory. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);

    /** Stand-in only: the factory registered for the view type, or null (what the engine would use to create a view). */
    PlatformViewFactory getFactory(String viewTypeId);
}
