// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maps the identifiers that Dart and this side share to the native instances and back.
 * Identifiers made on this side start at 65536, so they never meet the ones Dart makes.
 */
public final class InstanceManager {
    public static final long MIN_HOST_CREATED_IDENTIFIER = 65536L;
    private final Map<Long, Object> instances = new HashMap<>();
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private long nextIdentifier = MIN_HOST_CREATED_IDENTIFIER;

    public synchronized boolean containsInstance(Object instance) {
        return this.identifiers.containsKey(instance);
    }

    public synchronized Object getInstance(long identifier) {
        return this.instances.get(identifier);
    }

    public synchronized Long getIdentifierForInstance(Object instance) {
        return this.identifiers.get(instance);
    }

    /** An instance Dart asked for under its own identifier. */
    public synchronized void addDartCreatedInstance(Object instance, long identifier) {
        if (this.instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        this.instances.put(identifier, instance);
        this.identifiers.put(instance, identifier);
    }

    /** An instance made on this side; returns the identifier it is sent to Dart under. */
    public synchronized long addHostCreatedInstance(Object instance) {
        Long known = this.identifiers.get(instance);
        if (known != null) {
            return known;
        }
        long identifier = this.nextIdentifier++;
        this.instances.put(identifier, instance);
        this.identifiers.put(instance, identifier);
        return identifier;
    }

    public synchronized Object remove(long identifier) {
        Object instance = this.instances.remove(identifier);
        if (instance != null) {
            this.identifiers.remove(instance);
        }
        return instance;
    }

    public synchronized void clear() {
        this.instances.clear();
        this.identifiers.clear();
    }
}
