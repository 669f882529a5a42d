/*
 * Runs an HTTP fetch through NetworkProbe.fetchHttp on whatever thread executes it, then posts the
 * resulting map to a Flutter MethodChannel result through NetworkProbe's main handler. Any
 * throwable, including a null context, is turned into a map with status 0 and the error's simple
 * class name, so a result map is posted on failure as well.
 */
package app.vpn;

import android.content.Context;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import app.exit.ResultPoster;

public final class LookupTask implements Runnable {
    public final Map headers;
    public final String url;
    public final String auth;
    public final boolean hasBody;
    public final MethodChannel.Result callback;
    public final Context context;
    public final String body;

    public LookupTask(Context context, String url, String auth, Map headers, boolean hasBody, String body, MethodChannel.Result callback) {
        this.context = context;
        this.url = url;
        this.auth = auth;
        this.headers = headers;
        this.hasBody = hasBody;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Map result;
        try {
            // A null context throws here, and the catch below turns that into the status-0 error
            // map.
            Intrinsics.checkNotNull(this.context);
            // body is passed only when hasBody is set; otherwise null is passed.
            result = NetworkProbe.fetchHttp(this.context, this.url, this.auth, this.headers, this.hasBody ? this.body : null);
        } catch (Throwable error) {
            result = MapsKt.mapOf(new Pair[]{new Pair("status", Integer.valueOf(0)), new Pair("error", error.getClass().getSimpleName())});
        }
        // Both the success and the failure path reach this post, so the callback gets a map either
        // way.
        NetworkProbe.mainHandler.post(new ResultPoster(this.callback, result, 2));
    }
}
