/*
 * Runs NetworkProbe.measureLeg for the given addresses, tag and limit, then posts the resulting
 * string to a Flutter result through the main handler. Any throwable, including a null context,
 * replaces the result with an empty string. This way the caller gets a value rather than an error.
 */
package app.vpn;

import android.content.Context;

import java.util.List;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import app.exit.SlcoreTask;

public final class ProbeTask implements Runnable {
    public final Context context;
    public final List addresses;
    public final String tag;
    public final int limit;
    public final MethodChannel.Result callback;

    public ProbeTask(Context context, List addresses, String tag, int limit, MethodChannel.Result callback) {
        this.context = context;
        this.addresses = addresses;
        this.tag = tag;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String measureLeg;
        try {
            Intrinsics.checkNotNull(this.context);
            measureLeg = NetworkProbe.measureLeg(this.context, this.addresses, this.tag, this.limit);
        } catch (Throwable unused) {
            measureLeg = "";
        }
        // Both paths reach this post, so a failure still delivers the empty string instead of
        // nothing.
        NetworkProbe.mainHandler.post(new SlcoreTask(this.callback, measureLeg, 1));
    }
}
