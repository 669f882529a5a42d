package app.vpn;

import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Address lists shared by the uplink and tunnel code.
 */
public abstract class ProfileUtils {
    /**
     * DNS servers that UplinkFeeder never passes to the core as the uplink's own: the resolvers
     * the tunnel itself announces (VpnHelper.dnsServers), which are reached through the tunnel.
     */
    public static final Set<String> skippedAddresses = CollectionsKt.toSet((Iterable<String>) VpnHelper.dnsServers);
}
