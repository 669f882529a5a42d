/*
 * Resolves Flutter platform view creation requests to objects already held in the InstanceManager.
 * create reads the creation argument as an Integer identifier and looks it up. A PlatformView is
 * returned as is and a plain View is wrapped in ViewWrapper. A missing identifier, or an instance
 * that is neither, throws IllegalStateException.
 */
package app.webview;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;

public final class PlatformViewRouter extends io.flutter.plugin.platform.PlatformViewFactory {
    public final InstanceManager manager;
    /**
     * The same StandardMessageCodec instance that was passed to the superclass, kept for direct
     * access.
     */
    public final StandardMessageCodec codec;

    public PlatformViewRouter(InstanceManager manager) {
        super(StandardMessageCodec.INSTANCE);
        this.manager = manager;
        this.codec = StandardMessageCodec.INSTANCE;
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object identifierObj) {
        // A non-Integer argument fails here with ClassCastException rather than the
        // IllegalStateException below.
        Integer identifier = (Integer) identifierObj;
        if (identifier == null) {
            throw new IllegalStateException(
                    "An identifier is required to retrieve a View instance.");
        }
        Object instance = this.manager.getInstance(identifier.intValue());
        if (instance instanceof PlatformView) {
            return (PlatformView) instance;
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
