// Stand-in for androidx.webkit (not served by a reachable registry): androidx.webkit.ProxyConfig,
// the proxies and bypass rules of a WebView proxy override.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProxyConfig {
    public static final String MATCH_ALL_SCHEMES = "*";
    private final List<ProxyRule> proxyRules;
    private final List<String> bypassRules;

    ProxyConfig(List<ProxyRule> proxyRules, List<String> bypassRules) {
        this.proxyRules = proxyRules;
        this.bypassRules = bypassRules;
    }

    /** The proxies, in the order they are tried. */
    public List<ProxyRule> getProxyRules() {
        return Collections.unmodifiableList(proxyRules);
    }

    /** The hosts that are reached without a proxy. */
    public List<String> getBypassRules() {
        return Collections.unmodifiableList(bypassRules);
    }

    /** One proxy, such as "http://127.0.0.1:8080", for the URLs of one scheme or of all. */
    public static final class ProxyRule {
        private final String schemeFilter;
        private final String url;

        ProxyRule(String schemeFilter, String url) {
            this.schemeFilter = schemeFilter;
            this.url = url;
        }

        public ProxyRule(String url) {
            this(MATCH_ALL_SCHEMES, url);
        }

        public String getSchemeFilter() {
            return schemeFilter;
        }

        public String getUrl() {
            return url;
        }
    }

    public static final class Builder {
        private final List<ProxyRule> proxyRules = new ArrayList<>();
        private final List<String> bypassRules = new ArrayList<>();

        public Builder() {}

        public Builder addProxyRule(String proxyUrl) {
            proxyRules.add(new ProxyRule(proxyUrl));
            return this;
        }

        public Builder addBypassRule(String bypassRule) {
            bypassRules.add(bypassRule);
            return this;
        }

        public ProxyConfig build() {
            return new ProxyConfig(new ArrayList<>(proxyRules), new ArrayList<>(bypassRules));
        }
    }
}
