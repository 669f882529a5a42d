/*
 * Runs as a deferred no-argument task. It refreshes the service's uplink for the given network and
 * then, only when notifyChange is set, tells the Slcore engine that the network changed. It
 * returns Unit so it fits Function0 callers.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.functions.Function0;
import slcore.Slcore;
import kotlin.Unit;

import xyz.telvotra.app.vless.VlessVpnService;

public final class NetworkChangeTask implements Function0 {
    public final VlessVpnService service;
    public final ConnectivityManager connectivity;
    public final Network network;
    public final boolean notifyChange;

    public NetworkChangeTask(VlessVpnService service, ConnectivityManager connectivity,
                             Network network, boolean notifyChange) {
        this.service = service;
        this.connectivity = connectivity;
        this.network = network;
        this.notifyChange = notifyChange;
    }

    @Override
    public Object invoke() {
        // Uplink feeding always runs first, so any engine notification comes after the uplink has
        // been updated.
        UplinkFeeder.feedUplink(service, connectivity, network);

        // Let the engine know the underlying network has changed.
        if (notifyChange)
            Slcore.notifyNetworkChanged();

        return Unit.INSTANCE;
    }
}
