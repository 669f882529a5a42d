package app.vpn;

/**
 * Reports one fault event for the episode: kind 0 is "vkExitFault", kind 1 is "died", and any
 * other kind is "vkNoRx". Each is dropped when no screen channel is set.
 */
public final class FaultEventTask implements Runnable {
    public final int kind;
    public final long episode;

    public FaultEventTask(long episode, int kind) {
        this.kind = kind;
        this.episode = episode;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                A0.N_2 d = VpnState.eventSink;
                if (d != null) {
                    T0.b_2[] pairs = new T0.b_2[3];
                    pairs[0] = new T0.b_2("kind", "vkExitFault");
                    pairs[1] = new T0.b_2("episode", episode);
                    pairs[2] = new T0.b_2("detail", "437 серия");
                    d.R("event", U0.u_2.N(pairs), null);
                }
                return;
            }
            case 1: {
                A0.N_2 d = VpnState.eventSink;
                if (d != null) {
                    T0.b_2[] pairs = new T0.b_2[3];
                    pairs[0] = new T0.b_2("kind", "died");
                    pairs[1] = new T0.b_2("episode", episode);
                    pairs[2] = new T0.b_2("detail", "ядро перестало передавать данные");
                    d.R("event", U0.u_2.N(pairs), null);
                }
                return;
            }
            default: {
                A0.N_2 d = VpnState.eventSink;
                if (d != null) {
                    T0.b_2[] pairs = new T0.b_2[3];
                    pairs[0] = new T0.b_2("kind", "vkNoRx");
                    pairs[1] = new T0.b_2("episode", episode);
                    // vkNoRx carries an empty detail, unlike the other two kinds.
                    pairs[2] = new T0.b_2("detail", "");
                    d.R("event", U0.u_2.N(pairs), null);
                }
                return;
            }
        }
    }
}
