/*
 * Reports the current non-VPN uplink to the native core: its kind, whether one exists, its handle
 * as a name, its usable DNS servers, and its MTU together with IPv4 presence. feedUplink is the
 * entry point and calls reportUplinkKind, networkName and pickMtu in turn. Every core call is
 * wrapped, so a core failure skips only that one setting.
 */
package app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import slcore.Slcore;

public abstract class UplinkFeeder {
    /**
     * Inclusive bounds of 1280 to 1500 that an MTU must fall within; anything else becomes 0,
     * meaning unknown.
     */
    public static final IntRange mtuRange = new IntRange(1280, 1500);

    public static void feedUplink(Context context, ConnectivityManager connectivityManager, Network network) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(connectivityManager, "cm");
        reportUplinkKind(context, connectivityManager, network);
        String name = networkName(network);
        // Presence is coded as 1 for an uplink and 2 for none.
        long presence = network != null ? 1L : 2L;
        try {
            Slcore.setNonVPNUplinkPresent(presence);
        } catch (Throwable ignored) {
        }
        try {
            // With a null network, the name passed here is the empty string.
            Slcore.setProtectedNetwork(name);
        } catch (Throwable ignored) {
        }
        if (network != null) {
            LinkProperties linkProperties;
            try {
                linkProperties = connectivityManager.getLinkProperties(network);
            } catch (Throwable ignored) {
                linkProperties = null;
            }
            if (linkProperties != null) {
                List<InetAddress> dnsServers = linkProperties.getDnsServers();
                Intrinsics.checkNotNullExpressionValue(dnsServers, "getDnsServers(...)");
                List servers = new ArrayList();
                for (InetAddress inetAddress : dnsServers) {
                    String hostAddress = inetAddress.getHostAddress();
                    String server = null;
                    if (hostAddress != null) {
                        // Drop the scope suffix, then skip blank, link-local and excluded servers
                        String bare = StringsKt.substringBefore(hostAddress, '%', hostAddress);
                        if (!StringsKt.isBlank(bare) && !inetAddress.isLinkLocalAddress() && !ProfileUtils.skippedAddresses.contains(bare)) {
                            server = bare;
                        }
                    }
                    if (server != null) {
                        servers.add(server);
                    }
                }
                // If filtering leaves no servers, no DNS call is made for this network.
                if (!servers.isEmpty()) {
                    try {
                        // Servers are joined with commas and no limit, e.g. two servers a and b
                        // give "a,b".
                        Slcore.setSystemDNSServersForNetwork(name, CollectionsKt.joinToString(servers, ",", "", "", -1, "...", null));
                    } catch (Throwable ignored) {
                    }
                }
                // pickMtu also pushes the MTU and the IPv4 flag to the core; here its result is
                // only logged, with 0 shown as unknown.
                int mtu = pickMtu(linkProperties);
                Log.i("Sl2Net", "uplink fed: net=" + name + " dns=" + servers.size() + " mtu=" + (mtu == 0 ? "unknown" : Integer.valueOf(mtu)));
            }
        }
    }

    public static void reportUplinkKind(Context context, ConnectivityManager connectivityManager, Network network) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(connectivityManager, "cm");
        NetworkCapabilities networkCapabilities = null;
        if (network != null) {
            try {
                networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            } catch (Throwable ignored) {
            }
        }
        // Transports are tested in the order wifi, cellular, ethernet, so a network reporting both
        // wifi and cellular is "wifi". A null network is "none", and missing capabilities or any
        // other transport give "other".
        String kind = network == null ? "none" : networkCapabilities == null ? "other" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        try {
            Slcore.setUplinkKind(kind, "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes the link's MTU, falls back to the interface's own MTU, and returns 0 when neither lies
     * in 1280..1500. For example, a link MTU of 0 is out of range, the interface reports 1500, and
     * 1500 is used; a link and interface both at 9000 give 0.
     */
    public static int pickMtu(LinkProperties linkProperties) {
        int mtu = linkProperties.getMtu();
        Integer reported = mtu;
        IntProgression range = mtuRange;
        int min = range.getFirst();
        int max = range.getLast();
        Integer interfaceMtu = null;
        if (mtu > max || min > mtu) {
            reported = null;
        }
        boolean hasIpv4 = false;
        int value = reported != null ? reported : 0;
        // Fall back to the interface's own MTU when the link reports none in range
        if (value == 0) {
            try {
                String interfaceName = linkProperties.getInterfaceName();
                if (interfaceName != null) {
                    NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                    if (networkInterface != null) {
                        interfaceMtu = networkInterface.getMTU();
                    }
                    value = interfaceMtu != null ? interfaceMtu : 0;
                } else {
                    value = 0;
                }
            } catch (Throwable ignored) {
                value = 0;
            }
            // The fallback gets the same range check, so an interface at 1000 also ends at 0.
            if (value > max || range.getFirst() > value) {
                value = 0;
            }
        }
        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        Intrinsics.checkNotNullExpressionValue(linkAddresses, "getLinkAddresses(...)");
        // Any IPv4 link address sets the flag; IPv6-only links pass false.
        for (LinkAddress linkAddress : linkAddresses) {
            if (linkAddress.getAddress() instanceof Inet4Address) {
                hasIpv4 = true;
                break;
            }
        }
        try {
            Slcore.setStdWirePath(value, hasIpv4);
        } catch (Throwable ignored) {
        }
        return value;
    }

    public static String networkName(Network network) {
        // The handle's decimal string names the network for the core; a null network yields "".
        String handle = network != null ? String.valueOf(network.getNetworkHandle()) : null;
        return handle == null ? "" : handle;
    }
}
