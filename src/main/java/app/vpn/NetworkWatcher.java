/*
 * Connectivity callback whose role depends on kind. With kind 0 the payload is the
 * ConnectivityManager: the callback keeps VpnState.knownNetworks in step with available and lost
 * networks. After each available, lost or capability event it asks VpnState to pick the uplink
 * again and post the new state. With any other kind the payload is the VPN service, and each newly
 * available network is posted to the service's worker handler. For that kind, losses and
 * capability changes fall through to the platform's empty default callbacks.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.webview.TaskRunnable;
import xyz.telvotra.app.vless.VlessVpnService;

import kotlin.jvm.internal.Intrinsics;

// Kind 0 watches the uplink for VpnState; any other kind hands new networks
// to the VPN service.
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object payload;

    public NetworkWatcher(int kind, Object payload) {
        super();
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                // The handle is added before the uplink check, so uplinkState counts this network
                // as known even before it is validated.
                VpnState.knownNetworks.add(network.getNetworkHandle());
                VpnState.notifyUplinkChanged((ConnectivityManager) payload, "available");
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                VlessVpnService service = (VlessVpnService) payload;
                // The network goes to the service's worker handler, which runs posted tasks in
                // order, so this callback returns at once.
                service.workerHandler.post(new TaskRunnable(9, service, network));
                return;
        }
    }

    @Override
    public void onLost(Network network) {
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                // The handle is removed first, so a lost network no longer counts as known when
                // the state is computed again.
                VpnState.knownNetworks.remove(network.getNetworkHandle());
                VpnState.notifyUplinkChanged((ConnectivityManager) payload, "lost");
                return;
            default:
                super.onLost(network);
                return;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "caps");
                VpnState.notifyUplinkChanged((ConnectivityManager) payload, "caps");
                return;
            default:
                super.onCapabilitiesChanged(network, capabilities);
                return;
        }
    }
}
