/*
 * Builds and establishes the Android VPN tunnel interface and picks the physical network that
 * should carry it. createBuilder assembles one configuration: MTU from Slcore, the IPv4 address
 * with a default route, fixed DNS servers, optional IPv6, LAN exclusions and per-app allow or deny
 * rules. establishTunnel tries the IPv6 entries of addressPrefixes in order and falls back to an
 * IPv4-only build. pickUplinkNetwork scores every visible network and returns the best one. It
 * logs a diagnostic only when that text differs from the previous one, kept in the shared volatile
 * lastUplinkMessage.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.webview.CallbackDispatcher;
import slcore.Slcore;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class VpnHelper {
    /**
     * DNS servers added to every tunnel builder, in list order.
     */
    public static final List dnsServers = CollectionsKt.listOf(new String[]{
        "4.2.2.2",
        "4.2.2.1"
    });

    /**
     * Last diagnostic produced by pickUplinkNetwork. It is volatile so a value written on one
     * thread is visible on others. An empty value means the last pick needed no message.
     */
    public static volatile String lastUplinkMessage = "";
    // IPv6 tunnel addresses tried in order; the last resort is an IPv4-only tunnel.
    public static final List addressPrefixes = CollectionsKt.listOf(new Pair[]{
        new Pair("fd00::1", Integer.valueOf(128)),
        new Pair("2001:db8::1", Integer.valueOf(128)),
        new Pair("fd00:5105:5105::1", Integer.valueOf(64))
    });

    /**
     * Returns Slcore's MTU when it lies in 576..9000 inclusive; otherwise it returns 1400. For
     * example, 1500 is used as is, 0 or 9001 gives 1400, and any throwable from the call also
     * gives 1400.
     */
    public static int getTunMtu() {
        try {
            Integer tunMtu = Integer.valueOf((int) Slcore.tunMTU());
            if (576 <= tunMtu.intValue() && tunMtu.intValue() < 9001) {
                return tunMtu.intValue();
            }
        } catch (Throwable ignored) {
        }
        return 1400;
    }

    /**
     * Builds one tunnel configuration. ipv6 is the optional IPv6 address; null gives an IPv4-only
     * tunnel. ipv4 is always added.
     */
    public static VpnService.Builder createBuilder(VpnService vpnService, Pair ipv6, AppSplit appRules, Pair ipv4) {
        VpnService.Builder builder = vpnService.new Builder().setSession("TelvoTra").setBlocking(true).setMtu(getTunMtu()).addAddress((String) ipv4.getFirst(), ((Number) ipv4.getSecond()).intValue());
        Intrinsics.checkNotNullExpressionValue(builder.addRoute("0.0.0.0", 0), "addRoute(...)");
        Iterator dnsIterator = dnsServers.iterator();
        while (dnsIterator.hasNext()) {
            builder.addDnsServer((String) dnsIterator.next());
        }
        if (ipv6 != null) {
            VpnService.Builder withIpv6 = builder.addAddress((String) ipv6.getFirst(), ((Number) ipv6.getSecond()).intValue());
            // The IPv6 default route is added only together with an IPv6 address, so the IPv4-only
            // build carries no IPv6 route.
            withIpv6.addRoute("::", 0);
            Intrinsics.checkNotNullExpressionValue(withIpv6, "addRoute(...)");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists from Android 10. Passing false keeps the tunnel from being
            // reported as a metered network.
            builder.setMetered(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keep private LAN ranges outside the tunnel.
            List lanRanges = CollectionsKt.listOf(new Pair[]{
                new Pair("10.0.0.0", Integer.valueOf(8)),
                new Pair("172.16.0.0", Integer.valueOf(12)),
                new Pair("192.168.0.0", Integer.valueOf(16))
            });
            Iterator rangeIterator = lanRanges.iterator();
            while (rangeIterator.hasNext()) {
                Pair range = (Pair) rangeIterator.next();
                String rangeAddress = (String) range.getFirst();
                int rangeLength = ((Number) range.getSecond()).intValue();
                try {
                    // Each range is tried on its own, so one failed exclusion does not drop the
                    // others.
                    VpnService.Builder excludeRoute = builder.excludeRoute(new IpPrefix(InetAddress.getByName(rangeAddress), rangeLength));
                    Intrinsics.checkNotNull(excludeRoute);
                } catch (Throwable ignored) {
                }
            }
        }
        String packageName = vpnService.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        Collection includedApps = appRules.allow;
        // VpnService.Builder does not allow mixing allowed and disallowed apps. A non-empty allow
        // list therefore wins, and the disallow list is ignored.
        if (!includedApps.isEmpty()) {
            // The app's own package and the downloads provider are appended and duplicates are
            // removed. For example, allow [a, a] becomes [a, own package, downloads provider].
            List allowed = CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.plus(includedApps, packageName), "com.android.providers.downloads"));
            Iterator allowedIterator = allowed.iterator();
            while (allowedIterator.hasNext()) {
                try {
                    // addAllowedApplication throws for a package that is not installed. Catching
                    // per package keeps the remaining packages.
                    VpnService.Builder addAllowedApplication = builder.addAllowedApplication((String) allowedIterator.next());
                    Intrinsics.checkNotNull(addAllowedApplication);
                } catch (Throwable ignored) {
                }
            }
        } else {
            Iterator disallowedIterator = appRules.disallow.iterator();
            while (disallowedIterator.hasNext()) {
                String disallowedPackage = (String) disallowedIterator.next();
                // In deny mode the app's own package and the downloads provider are never
                // excluded, so both stay inside the tunnel just as in allow mode.
                if (!Intrinsics.areEqual(disallowedPackage, packageName) && !Intrinsics.areEqual(disallowedPackage, "com.android.providers.downloads")) {
                    try {
                        VpnService.Builder addDisallowedApplication = builder.addDisallowedApplication(disallowedPackage);
                        Intrinsics.checkNotNull(addDisallowedApplication);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return builder;
    }

    public static ParcelFileDescriptor establishTunnel(VpnService vpnService, AppSplit appRules, Pair ipv4) {
        // Only a throwable moves on to the next prefix. When establish() returns, its result ends
        // the search: the descriptor, or null if it returned null. If every prefix throws, the
        // IPv4-only build below runs outside any catch, so its exception reaches the caller.
        Iterator prefixIterator = addressPrefixes.iterator();
        while (prefixIterator.hasNext()) {
            try {
                ParcelFileDescriptor tunnel = createBuilder(vpnService, (Pair) prefixIterator.next(), appRules, ipv4).establish();
                if (tunnel != null) {
                    return tunnel;
                }
                return null;
            } catch (Throwable ignored) {
            }
        }
        return createBuilder(vpnService, null, appRules, ipv4).establish();
    }

    public static Network pickUplinkNetwork(ConnectivityManager connectivityManager) {
        Network[] allNetworks = connectivityManager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
        ArrayList seen = new ArrayList();
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            Pair entry = null;
            if (networkCapabilities != null) {
                // The partial-connectivity capability exists only from Android 10, so on older
                // versions the flag is false.
                boolean partial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY);
                // Transport is picked in the order wifi, ethernet, cellular, vpn, else other. A
                // network with several transports takes the first match.
                NetFacts facts = new NetFacts(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn" : "other" : "cellular", networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN), networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED), networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL), partial);
                entry = new Pair(network, facts);
            }
            if (entry != null) {
                seen.add(entry);
            }
        }
        // Score every network; a score of 0 means it cannot carry the tunnel.
        ArrayList scored = new ArrayList(CollectionsKt.collectionSizeOrDefault(seen, 10));
        Iterator seenIterator = seen.iterator();
        while (seenIterator.hasNext()) {
            Pair entry = (Pair) seenIterator.next();
            NetFacts entryFacts = (NetFacts) entry.getSecond();
            boolean rejected = false;
            Intrinsics.checkNotNullParameter(entryFacts, "f");
            boolean validated = entryFacts.validated;
            String rejectReason = "";
            // A VPN network is rejected first, then one without INTERNET. Rejected networks keep
            // score 0 and are filtered out below.
            if (!entryFacts.notVpn) {
                rejectReason = "\u044d\u0442\u043e VPN";
            } else if (!entryFacts.internet) {
                rejectReason = "\u043d\u0435\u0442 INTERNET";
            }
            if (rejectReason.length() > 0) {
                rejected = true;
            }
            int score = 0;
            if (!rejected) {
                // An unvalidated captive portal scores 10 whatever its transport. Otherwise wifi
                // scores 300, ethernet 200, cellular 100 and anything else 50, plus 10 if
                // validated. So validated wifi (310) beats unvalidated wifi (300), and any
                // captive-portal network loses to every ordinary one.
                if (!validated && entryFacts.captive) {
                    score = 10;
                } else {
                    String transport = entryFacts.transport;
                    score = Intrinsics.areEqual(transport, "wifi") ? 300 : Intrinsics.areEqual(transport, "ethernet") ? 200 : Intrinsics.areEqual(transport, "cellular") ? 100 : 50;
                    if (validated) {
                        score += 10;
                    }
                }
            }
            Integer boxedScore = Integer.valueOf(score);
            scored.add(new Pair(entry, boxedScore));
        }
        ArrayList usable = new ArrayList();
        for (Object scoredEntry : scored) {
            if (((Number) ((Pair) scoredEntry).getSecond()).intValue() > 0) {
                usable.add(scoredEntry);
            }
        }
        // This takes the maximum by score. The strict comparison keeps the earlier entry on ties,
        // so among equal scores the first in getAllNetworks order wins. With one usable entry it
        // is taken directly; with none, chosen stays null.
        Iterator usableIterator = usable.iterator();
        Pair chosen = null;
        if (usableIterator.hasNext()) {
            Object candidate = usableIterator.next();
            if (usableIterator.hasNext()) {
                Object bestSoFar = candidate;
                int bestScore = ((Number) ((Pair) bestSoFar).getSecond()).intValue();
                do {
                    Object other = usableIterator.next();
                    int otherScore = ((Number) ((Pair) other).getSecond()).intValue();
                    if (bestScore < otherScore) {
                        bestSoFar = other;
                        bestScore = otherScore;
                    }
                } while (usableIterator.hasNext());
                candidate = bestSoFar;
            }
            chosen = (Pair) candidate;
        }
        // chosen has the shape ((network, facts), score), so the facts sit in the inner pair.
        NetFacts chosenFacts = chosen != null ? (NetFacts) ((Pair) chosen.getFirst()).getSecond() : null;
        ArrayList allFacts = new ArrayList(CollectionsKt.collectionSizeOrDefault(seen, 10));
        Iterator factsIterator = seen.iterator();
        while (factsIterator.hasNext()) {
            allFacts.add((NetFacts) ((Pair) factsIterator.next()).getSecond());
        }
        // There are four outcomes. With no networks seen, the message says so. When networks exist
        // but none is usable, it lists each seen network joined by "; ". When the chosen network
        // lacks VALIDATED, it shows its describe() text, with an extra suffix when it is a captive
        // portal. A validated choice gives the empty string.
        String diagnostic = chosenFacts == null && allFacts.isEmpty() ? "uplink: \u041d\u0435\u0442 \u0441\u0435\u0442\u0438 \u2014 Android \u043d\u0435 \u0432\u0438\u0434\u0438\u0442 \u043d\u0438 \u043e\u0434\u043d\u043e\u0439 \u0441\u0435\u0442\u0438" : chosenFacts == null ? "uplink: \u041d\u0435\u0442 \u0441\u0435\u0442\u0438 \u2014 " + CollectionsKt.joinToString(allFacts, "; ", "", "", -1, "...", new CallbackDispatcher(10)) : !chosenFacts.validated ? "uplink: \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u0441\u0435\u0442\u044c \u0431\u0435\u0437 VALIDATED: " + chosenFacts.describe() + (chosenFacts.captive ? " (\u043f\u043e\u0440\u0442\u0430\u043b \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438, \u0434\u0440\u0443\u0433\u0438\u0445 \u0441\u0435\u0442\u0435\u0439 \u043d\u0435\u0442)" : "") : "";
        // Logging only on change avoids repeating the same line on every call. Storing the empty
        // string after a good pick lets the same problem be logged again when it recurs.
        if (!Intrinsics.areEqual(diagnostic, lastUplinkMessage)) {
            lastUplinkMessage = diagnostic;
            if (diagnostic.length() > 0) {
                try {
                    Log.i("Sl2Net", diagnostic);
                } catch (Throwable ignored) {
                }
            }
        }
        if (chosen != null) {
            // Returns the Network from the chosen pair, or null when no network scored above 0.
            return (Network) ((Pair) chosen.getFirst()).getFirst();
        }
        return null;
    }
}
