package app.vpn;

/**
 * Posted to the main handler by notifyUplinkChanged.
 */
public final class UplinkStateTask implements Runnable {
    public final boolean up;
    public final long networkHandle;

    public UplinkStateTask(long networkHandle, boolean up) {
        this.up = up;
        this.networkHandle = networkHandle;
    }

    @Override
    public final void run() {
        boolean up = this.up;
        long networkHandle = this.networkHandle;
        boolean changed;
        // changed is true only when the uplink was up, is still up, and moved to another network.
        // A last handle of 0 means no network was seen yet.
        if (up && e1.g_2.a(VpnState.uplinkUp, Boolean.TRUE)) {
            long last = VpnState.lastNetworkHandle;
            changed = last != 0 && networkHandle != last;
        } else {
            changed = false;
        }
        VpnState.lastNetworkHandle = networkHandle;
        // Nothing is reported when the state and the network are both unchanged.
        if (e1.g_2.a(VpnState.uplinkUp, up) && !changed) return;
        boolean wasUnset = VpnState.uplinkUp == null;
        VpnState.uplinkUp = up;
        // The first report only records the state and sends no event.
        if (wasUnset) return;
        A0.N_2 d = VpnState.eventSink;
        if (d != null) {
            T0.b_2 kindPair = new T0.b_2("kind", "net");
            T0.b_2 episodePair = new T0.b_2("episode", 0L);
            String s;
            if (up) { s = "up"; } else { s = "down"; }
            d.R("event", U0.u_2.N(kindPair, episodePair, new T0.b_2("detail", s)), null);
        }
    }
}
