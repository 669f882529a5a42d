// Stand-in for androidx.webkit (not served by a reachable registry): androidx.webkit.WebViewFeature,
// which WebView features the installed WebView supports.
package androidx.webkit;

public class WebViewFeature {
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";

    private WebViewFeature() {}

    /** True for the features this stand-in implements: the proxy override. */
    public static boolean isFeatureSupported(String feature) {
        return PROXY_OVERRIDE.equals(feature);
    }
}
