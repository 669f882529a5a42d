/*
 * Holds the process-wide bridge to the slcore core: a one-time init that installs the log sink,
 * runs setup, sets the captcha presenter and starts a log-pump thread, plus two single-thread
 * executors that serialize work. callWithTimeout runs actions on one executor after init;
 * statsJson polls statistics on the other, so a slow action does not delay stats. dataDir must be
 * set before the first init, because setup reads it then.
 */
package app.vpn;

import android.util.Log;

import app.webview.CallbackDispatcher;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.LogPump;
import slcore.Slcore;

import kotlin.jvm.functions.Function0;

public abstract class SlcoreBridge {
    /**
     * Set true by the first init before setup runs and not reset in this class, so a setup that
     * throws is not retried.
     */
    public static final AtomicBoolean initialized;
    public static final CoreLogSink logSink;
    /**
     * Volatile so a value written on another thread is seen when init runs on the call executor.
     */
    public static volatile File dataDir;
    public static final BootstrapRunner setup;
    public static final ExecutorService callExecutor;
    public static final ExecutorService statsExecutor;

    static {
        ThreadFactory callThreadFactory = new NamedThreadFactory(2);
        callExecutor = Executors.newSingleThreadExecutor(callThreadFactory);
        ThreadFactory statsThreadFactory = new NamedThreadFactory(3);
        statsExecutor = Executors.newSingleThreadExecutor(statsThreadFactory);
        initialized = new AtomicBoolean(false);
        CoreLogSink coreLogSink = new CoreLogSink();
        logSink = coreLogSink;
        BootstrapRunner bootstrapRunner = new BootstrapRunner(new CallbackDispatcher(7), new CoreSetupStep(2), new CoreSetupStep(3));
        setup = bootstrapRunner;
    }

    // One-time setup of the Go core; later calls return immediately.
    public static void init() {
        AtomicBoolean atomicBoolean = initialized;
        // compareAndSet lets exactly one caller proceed even when several threads enter init at
        // once.
        if (!atomicBoolean.compareAndSet(false, true)) {
            return;
        }
        Slcore.setLogSink(logSink);
        setup.apply(dataDir);
        Slcore.setCaptchaPresenter(CaptchaHost.INSTANCE);
        try {
            // A failure here is only logged, so the log pump below still starts.
            Slcore.setNameSiloDNS(true, "", "");
        } catch (Throwable error) {
            Log.w("SlGo", "setNameSiloDNS", error);
        }
        Thread thread = new Thread(new LogPump(4), "sl2-golog");
        // Daemon, so the pump thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static Object callWithTimeout(long timeoutMillis, Function0 action) throws InterruptedException, ExecutionException, TimeoutException {
        InitializedCall callable = new InitializedCall(action);
        // Blocks up to timeoutMillis; on timeout the task keeps running, TimeoutException reaches
        // the caller, and later calls queue behind it.
        return callExecutor.submit(callable).get(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public static String statsJson(boolean fullStats) {
        try {
            StatsJsonCall callable = new StatsJsonCall(fullStats);
            // Waits at most 1500 ms; a timeout, interruption, exception or null result each end as
            // an empty string.
            Object stats = statsExecutor.submit(callable).get(1500L, TimeUnit.MILLISECONDS);
            Objects.requireNonNull(stats);
            return (String) stats;
        } catch (Throwable unused) {
            return "";
        }
    }
}
