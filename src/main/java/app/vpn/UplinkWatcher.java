/*
 * Listens for connectivity callbacks and forwards them to VlessVpnService.handleNetworkEvent with
 * a tag. Available and lost events are always forwarded. Capability changes are forwarded only
 * when they change which network VpnHelper picks as the uplink.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

import xyz.telvotra.app.vless.VlessVpnService;

public final class UplinkWatcher extends ConnectivityManager.NetworkCallback {
    public final VlessVpnService service;
    public final ConnectivityManager connectivity;

    public UplinkWatcher(VlessVpnService service, ConnectivityManager connectivity) {
        this.service = service;
        this.connectivity = connectivity;
    }

    @Override
    public void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        VlessVpnService.handleNetworkEvent(service, "available");
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        VlessVpnService.handleNetworkEvent(service, "lost");
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        // Compares the uplink picked now with the service's recorded underlyingNetwork; areEqual
        // also treats two nulls as equal. Capability updates that leave the choice unchanged are
        // therefore dropped.
        if (!Intrinsics.areEqual(VpnHelper.pickUplinkNetwork(connectivity), service.underlyingNetwork))
            VlessVpnService.handleNetworkEvent(service, "caps");
    }
}
