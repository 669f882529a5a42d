package app.vpn;

import app.webview.CallbackDispatcher;

// Captcha state shared by the backup lane: the cooldown, the solve state and the user
// disconnects.
public final class CaptchaGate {
    // Wall-clock ms until which the captcha cooldown runs; the value CallbackDispatcher kind 8
    // pushes to the core. 0 means no cooldown.
    public static volatile long cooldownUntil;

    public static final RetryPolicy solveState = new RetryPolicy(new CallbackDispatcher(8));

    // User disconnects; changed under its own lock.
    public static final Counter disconnects = new Counter();

    // ms left of the captcha cooldown, 0 or less when there is none.
    public static long cooldownRemainingMs() {
        return cooldownUntil - System.currentTimeMillis();
    }
}
