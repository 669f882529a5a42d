package app.vpn;

public final class StartTimer {
    public final V0.b_2 scheduler;
    public final VpnTask2 clock;
    public boolean enabled;
    public boolean started;
    public long startedAt;

    public StartTimer(V0.b_2 scheduler, VpnTask2 clock) {
        this.scheduler = scheduler;
        this.clock = clock;
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
     * startedAt is only comparable with other elapsedRealtime readings.
     */
    public final void recordStart() {
        this.startedAt = ((Number) ElapsedRealtimeRef.ELAPSED_REALTIME.invoke()).longValue();
        started = true;
    }
}
