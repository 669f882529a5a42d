// Stand-in for androidx.webkit (not served by a reachable registry): androidx.webkit.ProxyController,
// the process-wide proxy override of the app's WebViews.
package androidx.webkit;

import java.util.concurrent.Executor;

/** Keeps the override that setProxyOverride sets; each call runs its listener on the given executor. */
public class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();
    private ProxyConfig proxyOverride;

    ProxyController() {}

    public static ProxyController getInstance() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            throw new UnsupportedOperationException("Proxy override not supported");
        }
        return INSTANCE;
    }

    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        synchronized (this) {
            proxyOverride = proxyConfig;
        }
        executor.execute(listener);
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        synchronized (this) {
            proxyOverride = null;
        }
        executor.execute(listener);
    }

    /** Stand-in only: the override in force, or null when there is none. */
    public synchronized ProxyConfig getProxyOverride() {
        return proxyOverride;
    }
}
