/*
 * Reference-counts a local proxy from the native core that a WebView is pointed at for captcha
 * pages. acquire starts the core proxy and applies a WebView proxy override on the main thread for
 * the first holder, and only increments the count for later holders. release decrements the count
 * and, when the last holder leaves, clears the override and stops the core proxy. Both methods
 * hold the shared lock for their whole body, including the blocking main-thread hand-off in
 * runOnMainAndWait. Each acquire that returns true adds one holder.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.webkit.ProxyConfig;
import androidx.webkit.WebViewFeature;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import slcore.Slcore;
import app.webview.CallbackDispatcher;
import app.webview.CallbackTask;
import app.webview.CaptchaTask;

public abstract class CaptchaProxy {
    /**
     * Posts work to the main looper when runOnMainAndWait is called from another thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor that acquire and release take around every read and write of holders they make, so
     * the start and stop sequences do not overlap.
     */
    public static final Object lock = new Object();
    /**
     * Number of outstanding successful acquires; release tears down only on the step from 1 to 0.
     */
    public static int holders = 0;

    public static void release() {
        synchronized (lock) {
            int held = holders;
            // A release with no holders does nothing, so extra calls cannot drive the count
            // negative.
            if (held != 0) {
                holders = held - 1;
                // Other holders remain, e.g. 2 becomes 1 and the proxy stays up; only the step
                // from 1 to 0 falls through to teardown.
                if (held > 1) {
                    return;
                }
                // The override is only cleared where the WebView supports PROXY_OVERRIDE, the same
                // check acquire makes before setting it.
                if (WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
                    runOnMainAndWait(new CallbackDispatcher(5));
                }
                try {
                    // Core failures on stop are swallowed; the count is already zero either way.
                    Slcore.stopCaptchaProxy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Runs the given function through a CallbackTask on the main thread and blocks for up to 2000
     * ms. The result is true only when the latch handed to the task reaches zero in time and the
     * flag handed to it is still true. A timeout or an interrupt yields false.
     */
    public static boolean runOnMainAndWait(Function1 latchedRunner) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Ref.BooleanRef boolRef = new Ref.BooleanRef();
        boolRef.element = true;
        CallbackTask callbackTask = new CallbackTask(latchedRunner, boolRef, countDownLatch, 5);
        // Already on the main thread, so run inline: posting and then waiting would block the very
        // thread that must run the task until the timeout expires.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            callbackTask.run();
        } else {
            mainHandler.post(callbackTask);
        }
        try {
            if (countDownLatch.await(2000L, TimeUnit.MILLISECONDS) && boolRef.element) {
                return true;
            }
        } catch (InterruptedException e) {
        }
        return false;
    }

    public static boolean acquire() {
        synchronized (lock) {
            String proxyAddr;
            int held = holders;
            if (held > 0) {
                holders = held + 1;
                return true;
            }
            if (!WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
                Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: WebView \u0431\u0435\u0437 \u0441\u043c\u0435\u043d\u044b \u043f\u0440\u043e\u043a\u0441\u0438, \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0438\u0434\u0435\u0442 \u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435");
                return false;
            }
            // Another proxy, flagged by VpnState.authProxyActive, already covers the page, so no
            // captcha proxy is started and no holder is counted.
            if (VpnState.authProxyActive) {
                Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: \u043f\u0440\u043e\u043a\u0441\u0438 \u0432\u0445\u043e\u0434\u0430 \u0443\u0436\u0435 \u0441\u0442\u043e\u0438\u0442, \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0438\u0434\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u0433\u043e");
                return false;
            }
            try {
                // Any throw from the core becomes an empty address, which is then handled below
                // like a failed start.
                proxyAddr = Slcore.startCaptchaProxy();
            } catch (Throwable ignored) {
                proxyAddr = "";
            }
            Intrinsics.checkNotNull(proxyAddr);
            if (proxyAddr.length() == 0) {
                Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: \u043f\u0440\u043e\u043a\u0441\u0438 \u044f\u0434\u0440\u0430 \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b\u0441\u044f, \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0438\u0434\u0435\u0442 \u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435");
                return false;
            }
            // Point the WebView at the core's local proxy
            ProxyConfig proxyConfig = new ProxyConfig.Builder().addProxyRule("http://".concat(proxyAddr)).build();
            Ref.BooleanRef boolRef = new Ref.BooleanRef();
            // The flag goes to CaptchaTask, and finished reports whether the main-thread run
            // completed within the wait.
            boolean finished = runOnMainAndWait(new CaptchaTask(1, boolRef, proxyConfig));
            if (!finished || !boolRef.element) {
                // The task completed but the flag stayed false; this outcome still counts as the
                // first holder and returns true, so a later release tears it down.
                if (finished) {
                    holders = 1;
                    Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0447\u0435\u0440\u0435\u0437 \u043f\u0440\u043e\u043a\u0441\u0438 \u044f\u0434\u0440\u0430 \u043c\u0438\u043c\u043e \u0442\u0443\u043d\u043d\u0435\u043b\u044f, \u0442\u043e\u043b\u044c\u043a\u043e \u0445\u043e\u0441\u0442\u044b \u0412\u041a");
                    return true;
                }
                Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: \u043f\u0440\u043e\u043a\u0441\u0438 \u0434\u043b\u044f WebView \u043d\u0435 \u0432\u0441\u0442\u0430\u043b, \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0438\u0434\u0435\u0442 \u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435");
                // The main-thread step did not complete in time: clear any override and stop the
                // core proxy, leaving holders at zero.
                runOnMainAndWait(new CallbackDispatcher(5));
                try {
                    Slcore.stopCaptchaProxy();
                    return false;
                } catch (Throwable ignored) {
                    return false;
                }
            }
            Log.w("Sl2Captcha", "\u043a\u0430\u043f\u0447\u0430: \u043f\u0440\u043e\u043a\u0441\u0438 \u0432\u0445\u043e\u0434\u0430 \u0443\u0436\u0435 \u0441\u0442\u043e\u0438\u0442, \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0438\u0434\u0435\u0442 \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u0433\u043e");
            try {
                Slcore.stopCaptchaProxy();
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
