package app.vpn;

import java.util.Set;

import app.webview.CallbackDispatcher;

public final class RetryPolicy {
    /**
     * Delay steps of 1, 2, 5 and 10 minutes, in milliseconds.
     */
    public static final long[] retryDelays = {60000L, 120000L, 300000L, 600000L};
    public static final Set errorReasons = U0.v_2.W(new String[]{"load_error", "solver_error", "busy", "low_memory", "no_url", "setup", "renderer_gone"});
    public long since;
    public int attempts;
    public int failures;
    public final CallbackDispatcher listener;
    public final U0.f_2 queue;
    public String reason;

    public RetryPolicy(CallbackDispatcher listener) {
        this.listener = listener;
        queue = new U0.f_2();
        reason = "";
    }
}
