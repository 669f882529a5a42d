/*
 * Holds retry state tied to a CallbackDispatcher listener: a queue, two counters, a since value
 * and a reason string that starts empty, plus a shared delay schedule and a set of error reasons.
 */
package app.vpn;

import java.util.Set;

import kotlin.collections.ArrayDeque;
import kotlin.collections.SetsKt;

import app.webview.CallbackDispatcher;

public final class RetryPolicy {
    /**
     * Delays in milliseconds, that is 1, 2, 5 and 10 minutes.
     */
    public static final long[] retryDelays = {60000L, 120000L, 300000L, 600000L};
    public static final Set errorReasons = SetsKt.setOf(new String[]{"load_error", "solver_error", "busy", "low_memory", "no_url", "setup", "renderer_gone"});
    public long since;
    public int attempts;
    public int failures;
    public final CallbackDispatcher listener;
    public final ArrayDeque queue;
    public String reason;

    public RetryPolicy(CallbackDispatcher listener) {
        this.listener = listener;
        queue = new ArrayDeque();
        reason = "";
    }
}
