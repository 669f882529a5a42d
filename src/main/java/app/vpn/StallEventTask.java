package app.vpn;

/**
 * Reports a "stall" event on the main thread; ms 0 means an earlier stall has ended.
 */
public final class StallEventTask implements Runnable {
    public final long episode;
    public final long ms;

    public StallEventTask(long episode, long ms) {
        this.episode = episode;
        this.ms = ms;
    }

    @Override
    public final void run() {
        A0.N_2 d = VpnState.eventSink;
        if (d != null) {
            T0.b_2[] pairs = new T0.b_2[3];
            pairs[0] = new T0.b_2("kind", "stall");
            pairs[1] = new T0.b_2("episode", episode);
            pairs[2] = new T0.b_2("ms", ms);
            d.R("event", U0.u_2.N(pairs), null);
        }
    }
}
