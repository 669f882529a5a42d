/*
 * Applies one uplink report on the main thread, keeping VpnState.uplinkUp and lastNetworkHandle
 * current. A net up or down event is sent only when the state really changes, and never for the
 * first report.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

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
        if (up && Intrinsics.areEqual(VpnState.uplinkUp, Boolean.TRUE)) {
            long last = VpnState.lastNetworkHandle;
            // Example: two up reports with handles 100 and then 200 set changed, so a switch of
            // network is reported as up again; a previous handle of 0 never counts as a switch.
            changed = last != 0 && networkHandle != last;
        } else {
            changed = false;
        }
        VpnState.lastNetworkHandle = networkHandle;
        // The state is unchanged and the network is the same, so nothing is sent.
        if (Intrinsics.areEqual(VpnState.uplinkUp, up) && !changed) return;
        boolean wasUnset = VpnState.uplinkUp == null;
        VpnState.uplinkUp = up;
        // The first report only records the state, so startup sends no event.
        if (wasUnset) return;
        MethodChannel sink = VpnState.eventSink;
        if (sink != null) {
            Pair kindPair = new Pair("kind", "net");
            Pair episodePair = new Pair("episode", 0L);
            String detail;
            if (up) { detail = "up"; } else { detail = "down"; }
            sink.invokeMethod("event", MapsKt.mapOf(kindPair, episodePair, new Pair("detail", detail)), null);
        }
    }
}
