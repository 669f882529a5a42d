/*
 * Wraps SystemClock.elapsedRealtime as a Kotlin no-argument function object, so code that takes a
 * Function0 clock can read monotonic milliseconds since boot. The shared ELAPSED_REALTIME instance
 * describes the static method by owner, name and JVM signature.
 */
package app.vpn;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to {@link SystemClock#elapsedRealtime()}. */
public final class ElapsedRealtimeRef extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeRef ELAPSED_REALTIME =
            new ElapsedRealtimeRef(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
