package app.vpn;

import android.content.Context;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import app.exit.ResultPoster;

/**
 * Runs an HTTP lookup off the main thread and hands the resulting map to callback via
 * NetworkProbe.mainHandler.
 */
public final class LookupTask implements Runnable {
    public final Map params;
    public final String primaryHost;
    public final String secondaryHost;
    public final boolean useOverride;
    public final MethodChannel.Result callback;
    public final Context context;
    public final String override;

    public LookupTask(Context context, String primaryHost, String secondaryHost, Map params, boolean useOverride, String override, MethodChannel.Result callback) {
        this.context = context;
        this.primaryHost = primaryHost;
        this.secondaryHost = secondaryHost;
        this.params = params;
        this.useOverride = useOverride;
        this.override = override;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Map result;
        try {
            Intrinsics.checkNotNull(this.context);
            // override is passed only when useOverride is set; otherwise null is passed.
            result = NetworkProbe.fetchHttp(this.context, this.primaryHost, this.secondaryHost, this.params, this.useOverride ? this.override : null);
        } catch (Throwable error) {
            // A failure still produces a map: status 0 plus the exception's simple class name.
            // Callers therefore always receive a map, never an error.
            result = MapsKt.mapOf(new Pair[]{new Pair("status", Integer.valueOf(0)), new Pair("error", error.getClass().getSimpleName())});
        }
        NetworkProbe.mainHandler.post(new ResultPoster(this.callback, result, 2));
    }
}
