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

/**
 * Shared helpers for building the VPN tunnel and picking the physical network that carries it.
 */
public abstract class VpnHelper {
    public static final List dnsServers = CollectionsKt.listOf(new String[]{
        "4.2.2.2",
        "4.2.2.1"
    });

    /**
     * Holds the last uplink diagnostic so pickUplinkNetwork logs only when it changes. An empty
     * value means the chosen network was validated.
     */
    public static volatile String lastUplinkMessage = "";
    // IPv6 tunnel addresses tried in order; the last resort is an IPv4-only tunnel.
    public static final List addressPrefixes = CollectionsKt.listOf(new Pair[]{
        new Pair("fd00::1", Integer.valueOf(128)),
        new Pair("2001:db8::1", Integer.valueOf(128)),
        new Pair("fd00:5105:5105::1", Integer.valueOf(64))
    });

    /**
     * Any value from Slcore outside 576..9000, or any throw, falls back to 1400. For example, 9001
     * and 500 both give 1400.
     */
    public static int getTunMtu() {
        try {
            Integer tunMtu = Integer.valueOf((int) Slcore.tunMTU());
            if (576 <= tunMtu.intValue() && tunMtu.intValue() < 9001) {
                return tunMtu.intValue();
            }
        } catch (Throwable th) {
        }
        return 1400;
    }

    /**
     * Builds one tunnel configuration. pair is the optional IPv6 address; null gives an IPv4-only
     * tunnel. ipv4 is always added.
     */
    public static VpnService.Builder createBuilder(VpnService vpnService, Pair pair, AppSplit appRules, Pair ipv4) {
        // Blocking mode makes reads on the returned descriptor wait for packets instead of
        // returning empty.
        VpnService.Builder addAddress = vpnService.new Builder().setSession("TelvoTra").setBlocking(true).setMtu(getTunMtu()).addAddress((String) ipv4.getFirst(), ((Number) ipv4.getSecond()).intValue());
        Intrinsics.checkNotNullExpressionValue(addAddress.addRoute("0.0.0.0", 0), "addRoute(...)");
        Iterator it = dnsServers.iterator();
        while (it.hasNext()) {
            addAddress.addDnsServer((String) it.next());
        }
        if (pair != null) {
            VpnService.Builder addAddress2 = addAddress.addAddress((String) pair.getFirst(), ((Number) pair.getSecond()).intValue());
            // IPv6 is routed into the tunnel only when an IPv6 address was added, so the IPv4-only
            // fallback carries no IPv6 route.
            addAddress2.addRoute("::", 0);
            Intrinsics.checkNotNullExpressionValue(addAddress2, "addRoute(...)");
        }
        if (Build.VERSION.SDK_INT >= 29) {
            addAddress.setMetered(false);
        }
        // excludeRoute exists only from API 33. On older devices, LAN traffic goes through the
        // tunnel like everything else.
        if (Build.VERSION.SDK_INT >= 33) {
            // Keep private LAN ranges outside the tunnel.
            List list = CollectionsKt.listOf(new Pair[]{
                new Pair("10.0.0.0", Integer.valueOf(8)),
                new Pair("172.16.0.0", Integer.valueOf(12)),
                new Pair("192.168.0.0", Integer.valueOf(16))
            });
            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                Pair pair2 = (Pair) it2.next();
                String str = (String) pair2.getFirst();
                int intValue = ((Number) pair2.getSecond()).intValue();
                // A failing range is skipped so the remaining ranges are still excluded.
                try {
                    VpnService.Builder excludeRoute = addAddress.excludeRoute(new IpPrefix(InetAddress.getByName(str), intValue));
                    Intrinsics.checkNotNull(excludeRoute);
                } catch (Throwable th) {
                }
            }
        }
        String packageName = vpnService.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        Collection collection = appRules.allow;
        // The builder rejects mixing allowed and disallowed applications, so exactly one mode is
        // used. A non-empty include list wins over excludedApps.
        if (!collection.isEmpty()) {
            // The allowlist is built from the included apps, this service's package and the
            // downloads provider.
            List allowed = (List) CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.plus(collection, packageName), "com.android.providers.downloads"));
            Iterator it3 = allowed.iterator();
            while (it3.hasNext()) {
                // A package that cannot be added, such as one not installed, is skipped without
                // dropping the others.
                try {
                    VpnService.Builder addAllowedApplication = addAddress.addAllowedApplication((String) it3.next());
                    Intrinsics.checkNotNull(addAllowedApplication);
                } catch (Throwable th2) {
                }
            }
        } else {
            Iterator it4 = appRules.disallow.iterator();
            while (it4.hasNext()) {
                String str2 = (String) it4.next();
                // This app and the downloads provider are never disallowed, even if listed.
                if (!Intrinsics.areEqual(str2, packageName) && !Intrinsics.areEqual(str2, "com.android.providers.downloads")) {
                    try {
                        VpnService.Builder addDisallowedApplication = addAddress.addDisallowedApplication(str2);
                        Intrinsics.checkNotNull(addDisallowedApplication);
                    } catch (Throwable th3) {
                    }
                }
            }
        }
        return addAddress;
    }

    /**
     * Tries each IPv6 prefix in order. Only an exception moves on to the next one. A null from
     * establish is returned at once, without trying further prefixes.
     */
    public static ParcelFileDescriptor establishTunnel(VpnService vpnService, AppSplit appRules, Pair ipv4) {
        List list = addressPrefixes;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            try {
                ParcelFileDescriptor establish = createBuilder(vpnService, (Pair) it.next(), appRules, ipv4).establish();
                if (establish != null) {
                    return establish;
                }
                return null;
            } catch (Throwable th) {
            }
        }
        // The IPv4-only attempt is not guarded, so its exception reaches the caller.
        return createBuilder(vpnService, null, appRules, ipv4).establish();
    }

    /**
     * Returns the best non-VPN network with INTERNET, or null. Also records a diagnostic line in
     * lastUplinkMessage.
     */
    public static Network pickUplinkNetwork(ConnectivityManager connectivityManager) {
        Network[] allNetworks = connectivityManager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
        ArrayList arrayList = new ArrayList();
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            Pair pair = null;
            // Networks whose capabilities are null are left out of both scoring and the diagnostic
            // list.
            if (networkCapabilities != null) {
                // Capability 24 (partial connectivity) exists only from API 29.
                boolean partial = Build.VERSION.SDK_INT >= 29 && networkCapabilities.hasCapability(24);
                NetFacts facts = new NetFacts(networkCapabilities.hasTransport(1) ? "wifi" : networkCapabilities.hasTransport(3) ? "ethernet" : !networkCapabilities.hasTransport(0) ? networkCapabilities.hasTransport(4) ? "vpn" : "other" : "cellular", networkCapabilities.hasCapability(15), networkCapabilities.hasCapability(12), networkCapabilities.hasCapability(16), networkCapabilities.hasCapability(17), partial);
                pair = new Pair(network, facts);
            }
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        // Score every network; a score of 0 means it cannot carry the tunnel.
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Pair pair2 = (Pair) it.next();
            NetFacts facts2 = (NetFacts) pair2.getSecond();
            boolean rejected = false;
            Intrinsics.checkNotNullParameter(facts2, "f");
            boolean validated = facts2.validated;
            String str = "";
            // A non-empty reason marks the network rejected. Both VPNs and networks without
            // INTERNET score 0.
            if (!facts2.notVpn) {
                str = "\u044d\u0442\u043e VPN";
            } else if (!facts2.internet) {
                str = "\u043d\u0435\u0442 INTERNET";
            }
            if (str.length() > 0) {
                rejected = true;
            }
            int i = 0;
            if (!rejected) {
                // An unvalidated captive portal scores 10, so it is chosen only when nothing else
                // is usable.
                if (!validated && facts2.captive) {
                    i = 10;
                } else {
                    String str2 = facts2.transport;
                    // Transport outweighs validation. Unvalidated wifi (300) beats validated
                    // cellular (110), and validated wifi scores 310.
                    i = Intrinsics.areEqual(str2, "wifi") ? 300 : Intrinsics.areEqual(str2, "ethernet") ? 200 : Intrinsics.areEqual(str2, "cellular") ? 100 : 50;
                    if (validated) {
                        i += 10;
                    }
                }
            }
            Integer valueOf = Integer.valueOf(i);
            arrayList2.add(new Pair(pair2, valueOf));
        }
        ArrayList arrayList3 = new ArrayList();
        for (Object obj : arrayList2) {
            if (((Number) ((Pair) obj).getSecond()).intValue() > 0) {
                arrayList3.add(obj);
            }
        }
        Iterator it2 = arrayList3.iterator();
        Pair pair3 = null;
        if (it2.hasNext()) {
            Object next = it2.next();
            if (it2.hasNext()) {
                Object next2 = next;
                int intValue = ((Number) ((Pair) next2).getSecond()).intValue();
                do {
                    Object next3 = it2.next();
                    int intValue2 = ((Number) ((Pair) next3).getSecond()).intValue();
                    // The comparison is strict, so on a tie the network listed first by
                    // getAllNetworks is kept.
                    if (intValue < intValue2) {
                        next2 = next3;
                        intValue = intValue2;
                    }
                } while (it2.hasNext());
                next = next2;
            }
            pair3 = (Pair) next;
        }
        Pair pair4 = pair3;
        NetFacts facts3 = pair4 != null ? (NetFacts) ((Pair) pair4.getFirst()).getSecond() : null;
        ArrayList arrayList4 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            arrayList4.add((NetFacts) ((Pair) it3.next()).getSecond());
        }
        // The message is empty when the chosen network is validated. Otherwise it reports either
        // that no networks exist, or the facts of every seen network, or the unvalidated choice.
        String concat = facts3 == null && arrayList4.isEmpty() ? "uplink: \u041d\u0435\u0442 \u0441\u0435\u0442\u0438 \u2014 Android \u043d\u0435 \u0432\u0438\u0434\u0438\u0442 \u043d\u0438 \u043e\u0434\u043d\u043e\u0439 \u0441\u0435\u0442\u0438" : facts3 == null ? "uplink: \u041d\u0435\u0442 \u0441\u0435\u0442\u0438 \u2014 " + CollectionsKt.joinToString(arrayList4, "; ", "", "", -1, "...", new CallbackDispatcher(10)) : !facts3.validated ? "uplink: \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u0441\u0435\u0442\u044c \u0431\u0435\u0437 VALIDATED: " + facts3.describe() + (facts3.captive ? " (\u043f\u043e\u0440\u0442\u0430\u043b \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438, \u0434\u0440\u0443\u0433\u0438\u0445 \u0441\u0435\u0442\u0435\u0439 \u043d\u0435\u0442)" : "") : "";
        // Logging on change only keeps repeated calls from flooding the log. Returning to ""
        // re-arms the next warning.
        if (!Intrinsics.areEqual(concat, lastUplinkMessage)) {
            lastUplinkMessage = concat;
            if (concat.length() > 0) {
                try {
                    Log.i("Sl2Net", concat);
                } catch (Throwable th) {
                }
            }
        }
        if (pair4 != null) {
            return (Network) ((Pair) pair4.getFirst()).getFirst();
        }
        return null;
    }
}
