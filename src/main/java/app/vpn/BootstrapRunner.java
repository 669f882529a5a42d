package app.vpn;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * The core's one-time setup on its data dir, as SlcoreBridge.init runs it: the native crash log
 * file in it (CallbackDispatcher 7), then the two CoreSetupStep kinds on the dir, in this order.
 */
public final class BootstrapRunner {
    public final Function1 crashLog;
    public final Function1 first;
    public final Function1 second;

    public BootstrapRunner(Function1 crashLog, Function1 first, Function1 second) {
        this.crashLog = crashLog;
        this.first = first;
        this.second = second;
    }

    public final void apply(File dataDir) {
        crashLog.invoke(new File(dataDir, "native_crash.log"));
        first.invoke(dataDir);
        second.invoke(dataDir);
    }
}
