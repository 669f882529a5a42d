/*
 * Records when a start happened. recordStart stores the current elapsedRealtime reading taken
 * directly from ElapsedRealtimeRef and sets started; enabled is left to callers.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

public final class StartTimer {
    public final Object scheduler;
    public final Function0 clock;
    public boolean enabled;
    public boolean started;
    public long startedAt;

    public StartTimer(Object scheduler, Function0 clock) {
        this.scheduler = scheduler;
        this.clock = clock;
    }

    public final void recordStart() {
        this.startedAt = ((Number) ElapsedRealtimeRef.ELAPSED_REALTIME.invoke()).longValue();
        started = true;
    }
}
