/*
 * Runnable with two behaviours chosen by kind. Kind 0 tells the current screen's channel that a
 * connect was requested and names the requester in "from". Any other kind treats "from" as an
 * address and sets it as an http proxy override through the androidx.webkit ProxyController.
 */
package app.vpn;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import exec.CallbackExecutor;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ConnectRequestTask implements Runnable {
    public final int kind;
    public final String from;

    public ConnectRequestTask(String from, int kind) {
        this.kind = kind;
        this.from = from;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MethodChannel sink = VpnState.eventSink;
                // With no screen channel set, the event is dropped, not queued.
                if (sink != null) {
                    Pair[] pairs = new Pair[4];
                    pairs[0] = new Pair("kind", "connectRequested");
                    pairs[1] = new Pair("episode", 0L);
                    pairs[2] = new Pair("detail", "");
                    pairs[3] = new Pair("from", this.from);
                    sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
                }
                return;
            }
            default: {
                // Routes traffic through the given address as an http proxy.
                String from = this.from;
                // Any failure from building or applying the proxy rule is swallowed, so run never
                // throws on this path.
                try {
                    String url = "http://" + from;
                    ProxyConfig config = new ProxyConfig.Builder().addProxyRule(url).build();
                    ProxyController controller = ProxyController.getInstance();
                    controller.setProxyOverride(config, new CallbackExecutor(5), new captcha.HeadlessTask(7));
                } catch (Throwable ignored) {}
                return;
            }
        }
    }
}
