/*
 * Manages a proxy that the native core serves on a hotspot or tethering address while the VPN
 * tunnel runs. The mode is a flag in sl_prefs, stored with a Wi-Fi key recorded when it is
 * switched on. start saves the application context, launches background work and posts a
 * HotspotPoller on the main looper. refresh brings the core in line with the current state: it
 * stops the proxy when the tunnel is down and no VPN is wanted, or when no usable address exists,
 * and otherwise launches a binding thread unless the core already serves on that address.
 * findHotspotAddress chooses the address from tethering lists and interface name prefixes, and
 * getStatus reports the same decisions to the UI as a map.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TetheringManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

import exec.CallbackExecutor;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import app.webview.TaskRunnable;
import captcha.HeadlessTask;

/**
 * Режим «прокси для раздачи»: пока поднят туннель, ядро отдаёт прокси на адресе
 * точки доступа/модема, чтобы им пользовались подключённые устройства.
 */
public final class HotspotProxy {
    /**
     * refresh is an instance method synchronized on this object, so callers that go through
     * INSTANCE run it one at a time; every other member is static.
     */
    public static final HotspotProxy INSTANCE = new HotspotProxy();

    /**
     * Application context saved by start. While it is null, refresh returns at once and
     * pauseOrStop stops a running proxy instead of parking it.
     */
    public static volatile Context appContext;
    /**
     * Used only by start, to post the delayed HotspotPoller onto the main thread.
     */
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * start posts a HotspotPoller only while this is false, so repeated start calls queue at
     * most one recheck at a time.
     */
    public static volatile boolean retryScheduled;
    /**
     * elapsedRealtime of the last start-thread launch in refresh; together with startThread it
     * limits relaunches while a previous start thread is still alive.
     */
    public static volatile long lastStartMillis;
    public static volatile Thread startThread;
    /**
     * Only read here, by findHotspotAddress on API 36 and later; while it is null the sticky
     * tether broadcast supplies the list instead.
     */
    public static volatile Set tetheredInterfaces;
    /**
     * Set before the registration attempt, so a registration that throws is not tried again.
     */
    public static volatile boolean tetherCallbackRegistered;

    // Префиксы интерфейсов мобильной сети, VPN и прочих, на которых раздачу не ищем
    // (при известном списке раздачи «eth» допускается).
    public static final List excludedInterfacePrefixes = CollectionsKt.listOf(new String[]{"tun", "rmnet", "r_rmnet", "rev_rmnet", "ccmni", "ccemni", "seth_", "sipa_", "wwan", "pdp", "epdg", "ipsec", "vst", "v4-", "clat", "dummy", "eth", "p2p", "wfd"});
    // Префиксы интерфейсов точки доступа, USB- и Bluetooth-модема.
    public static final List hotspotInterfacePrefixes = CollectionsKt.listOf(new String[]{"ap", "swlan", "softap", "wlan1", "rndis", "ncm", "usb", "bt-pan"});

    /**
     * Reads the mode flag from sl_prefs; it is false when the flag was never written.
     */
    public static boolean isEnabled(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return ctx.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE).getBoolean("hotspot_proxy_enabled", false);
    }

    /**
     * Switching on also records the current Wi-Fi key as the armed network, which isOtherWifi
     * compares against later. With no Wi-Fi it stores an empty string, so every later wlan0-only
     * address counts as another Wi-Fi. Switching off removes the key and stops the core proxy at
     * once, ignoring core errors.
     */
    public static void setEnabled(Context ctx, boolean on) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences sp = ctx.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().putBoolean("hotspot_proxy_enabled", on);
        if (on) {
            String wifi = getWifiSubnetKey(ctx);
            editor.putString("hotspot_proxy_armed_wifi", wifi != null ? wifi : "");
        } else {
            editor.remove("hotspot_proxy_armed_wifi");
        }
        // Saved before start runs, because start returns early unless isEnabled reads true.
        editor.commit();
        if (on) {
            start(ctx);
        } else {
            try {
                Slcore.stopHotspotProxy();
            } catch (Throwable t) {
            }
            android.util.Log.i("Sl2Hotspot", "stopped");
        }
    }

    /**
     * Does nothing when the core reports no running proxy or the query throws. The proxy is
     * parked, keeping its address, only when the tunnel went down, a context is saved and the mode
     * is still enabled. In every other case it is stopped.
     */
    public static void pauseOrStop(boolean tunnelDown) {
        boolean running = false;
        try {
            running = Slcore.hotspotProxyRunning();
        } catch (Throwable t) {
        }
        if (!running) return;
        Context ctx = appContext;
        if (!tunnelDown || ctx == null || !HotspotProxy.isEnabled(ctx)) {
            try {
                Slcore.stopHotspotProxy();
            } catch (Throwable t) {
            }
            android.util.Log.i("Sl2Hotspot", "stopped");
            return;
        }
        try {
            Slcore.parkHotspotProxy();
        } catch (Throwable t) {
        }
        android.util.Log.i("Sl2Hotspot", "paused: the tunnel is down, the address is kept");
    }

    /**
     * The application context is saved even when the mode is off, so that later refresh and
     * pauseOrStop calls can read the flag.
     */
    public static void start(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        appContext = ctx.getApplicationContext();
        if (!isEnabled(ctx)) return;
        // Every enabled start call launches a new thread named sl2-hotspot, whatever the state of
        // retryScheduled.
        new Thread(new HeadlessTask(1), "sl2-hotspot").start();
        if (!retryScheduled) {
            retryScheduled = true;
            // The poller runs 10,000 ms later on the main thread.
            mainHandler.postDelayed(new HotspotPoller(), 10000L);
        }
    }

    public static Map getStatus(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Pair found = findHotspotAddress(ctx);
        boolean otherWifi = found != null && !((Boolean) found.getSecond()).booleanValue() && isOtherWifi(ctx);
        String lanIp = (otherWifi || found == null) ? null : (String) found.getFirst();
        boolean running = false;
        try {
            // hotspotProxyServing is used here rather than hotspotProxyRunning, and any error
            // counts as not serving.
            running = Slcore.hotspotProxyServing();
        } catch (Throwable t) {
        }
        String host = running ? getSocksHost() : null;
        boolean serving = host != null && host.equals(lanIp);
        String corePage = "";
        if (serving) {
            try {
                // The core's page address is read only when it serves on lanIp; on a JSON or core
                // error it stays empty.
                JSONObject addrs = new JSONObject(Slcore.hotspotProxyAddrsJSON());
                corePage = addrs.optString("page");
            } catch (Throwable t2) {
                corePage = "";
            }
        }
        Pair[] entries = new Pair[7];
        entries[0] = new Pair("enabled", Boolean.valueOf(isEnabled(ctx)));
        entries[1] = new Pair("running", Boolean.valueOf(serving));
        VlessVpnService service = VlessVpnService.instance;
        // False when no service instance exists or its monitor flag is off.
        boolean tunnel = service != null && service.monitorRunning;
        entries[2] = new Pair("tunnel", Boolean.valueOf(tunnel));
        entries[3] = new Pair("lanIp", lanIp == null ? "" : lanIp);
        // Ссылка на страницу показывается, только если она ведёт на текущий адрес раздачи.
        String page = "";
        if (lanIp != null) {
            Intrinsics.checkNotNull(corePage);
            if (StringsKt.contains(corePage, lanIp, false)) {
                page = corePage;
            }
        }
        entries[4] = new Pair("page", page);
        // Returned as stored, or empty when absent.
        String prevIp = ctx.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE).getString("hotspot_proxy_prev_bound_ip", "");
        entries[5] = new Pair("prevIp", prevIp != null ? prevIp : "");
        // The other-Wi-Fi warning is reported only while the mode is enabled.
        entries[6] = new Pair("otherWifi", Boolean.valueOf(isEnabled(ctx) && otherWifi));
        return MapsKt.mapOf(entries);
    }

    public final synchronized void refresh() {
        Context ctx = appContext;
        if (ctx == null || !isEnabled(ctx)) return;
        VlessVpnService service = VlessVpnService.instance;
        // When the tunnel monitor is not running, a wanted VPN (sl2_wants_vpn_on in sl2_vpn)
        // leaves the proxy untouched; otherwise the proxy is stopped.
        if (service == null || !service.monitorRunning) {
            LastConnectionStore.INSTANCE.migrateOnce(ctx);
            boolean wantsVpn = ctx.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE).getBoolean("sl2_wants_vpn_on", false);
            if (wantsVpn) return;
            try {
                Slcore.stopHotspotProxy();
            } catch (Throwable t) {
            }
            android.util.Log.i("Sl2Hotspot", "stopped");
            return;
        }
        Pair found = findHotspotAddress(ctx);
        String lanIp = null;
        if (found != null) {
            // An address that is only the wlan0 fallback is refused on a Wi-Fi other than the
            // armed one, so lanIp stays null and a running proxy is stopped below.
            if (!((Boolean) found.getSecond()).booleanValue() && isOtherWifi(ctx)) {
                android.util.Log.i("Sl2Hotspot", "not serving: another Wi-Fi, turn the mode on again here");
            } else {
                lanIp = (String) found.getFirst();
            }
        }
        boolean running = false;
        try {
            running = Slcore.hotspotProxyRunning();
        } catch (Throwable t) {
        }
        if (lanIp == null) {
            // With no usable address, the core is asked to stop only when a proxy is actually
            // running.
            if (!running) return;
            try {
                Slcore.stopHotspotProxy();
            } catch (Throwable t2) {
            }
            android.util.Log.i("Sl2Hotspot", "stopped");
            return;
        }
        boolean serving = false;
        // serving is queried only when running is true; running but not serving leads to a fresh
        // start below.
        if (running) {
            try {
                serving = Slcore.hotspotProxyServing();
            } catch (Throwable t3) {
            }
        }
        // Already serving on the current address means there is nothing to do. Serving on a
        // different host falls through, and the proxy is started again with the new lanIp.
        if (serving && Intrinsics.areEqual(getSocksHost(), lanIp)) return;
        Thread current = startThread;
        boolean startAlive = current != null && current.isAlive();
        long elapsed = android.os.SystemClock.elapsedRealtime() - lastStartMillis;
        // A launch is skipped only while the previous start thread is alive and was launched less
        // than 30 s ago. A thread still alive after that is not stopped; a second one is started
        // alongside it. For example, with a start at t=100 s still alive, a refresh at t=120 s
        // returns and one at t=131 s launches again.
        if (startAlive && elapsed < 30000) return;
        lastStartMillis = android.os.SystemClock.elapsedRealtime();
        Thread thread = new Thread(new TaskRunnable(ctx, lanIp), "sl2-hotspot-start");
        thread.start();
        // Recorded so that the next refresh can check whether this start is still alive.
        startThread = thread;
    }

    public static String getSocksHost() {
        try {
            JSONObject addrs = new JSONObject(Slcore.hotspotProxyAddrsJSON());
            String socks = addrs.optString("socks");
            Intrinsics.checkNotNullExpressionValue(socks, "optString(...)");
            int colon = socks.lastIndexOf(':');
            String host = (colon == -1 ? socks : socks.substring(0, colon));
            if (host.length() == 0) {
                return null;
            }
            return host;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Адрес для раздачи: (адрес интерфейса раздачи, true) или, если такого нет,
     * (адрес wlan0, false).
     */
    public static Pair findHotspotAddress(Context context) {
        Set tethered;
        try {
            // Interfaces that carry a cellular or VPN network are skipped entirely, whatever their
            // name.
            Set cellularOrVpn = getCellularOrVpnInterfaceNames(context);
            // On API 36 and later a tethering event callback is registered and the cached
            // interface set is used. Below that, or while the set is still null, the sticky
            // broadcast supplies the list.
            if (Build.VERSION.SDK_INT >= 36) {
                if (!tetherCallbackRegistered) {
                    tetherCallbackRegistered = true;
                    try {
                        TetheringManager tm = context.getApplicationContext().getSystemService(TetheringManager.class);
                        if (tm != null) {
                            tm.registerTetheringEventCallback(new CallbackExecutor(3), new TetheredInterfaceListener());
                        }
                    } catch (Throwable t) {
                    }
                }
                tethered = tetheredInterfaces;
            } else {
                tethered = null;
            }
            // When expected is null, neither source gave a list, and matching below falls back to
            // name prefixes.
            Set expected = tethered != null ? tethered : getTetherInterfacesFromBroadcast(context);
            String lanAddr = null;
            String wlan0Addr = null;
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                Iterator ifaces = Collections.list(networkInterfaces).iterator();
                Intrinsics.checkNotNullExpressionValue(ifaces, "iterator(...)");
                while (ifaces.hasNext()) {
                    NetworkInterface ni = (NetworkInterface) ifaces.next();
                    // Interfaces that are down or loopback never qualify.
                    if (ni.isUp() && !ni.isLoopback()) {
                        String name = ni.getName();
                        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                        String lower = name.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                        if (!cellularOrVpn.contains(lower)) {
                            ArrayList addresses = Collections.list(ni.getInetAddresses());
                            Intrinsics.checkNotNullExpressionValue(addresses, "list(...)");
                            InetAddress siteLocal = null;
                            Iterator addrIter = addresses.iterator();
                            while (addrIter.hasNext()) {
                                InetAddress candidate = (InetAddress) addrIter.next();
                                // Only the first site-local IPv4 address of each interface is
                                // considered; interfaces with only public or IPv6 addresses are
                                // passed over.
                                if ((candidate instanceof Inet4Address) && candidate.isSiteLocalAddress()) {
                                    siteLocal = candidate;
                                    break;
                                }
                            }
                            if (siteLocal != null) {
                                String host = siteLocal.getHostAddress();
                                if (host != null) {
                                    boolean isLan = false;
                                    if (expected == null) {
                                        // Списка раздачи нет: интерфейс не из мобильной сети/VPN
                                        // и назван как точка доступа или модем.
                                        boolean excluded = false;
                                        for (Object prefix : excludedInterfacePrefixes) {
                                            if (lower.startsWith((String) prefix)) {
                                                excluded = true;
                                                break;
                                            }
                                        }
                                        if (!excluded) {
                                            for (Object prefix : hotspotInterfacePrefixes) {
                                                if (lower.startsWith((String) prefix)) {
                                                    isLan = true;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (expected.contains(lower)) {
                                        // Интерфейс из списка раздачи, если он не из мобильной сети/VPN.
                                        isLan = true;
                                        for (Object prefix : excludedInterfacePrefixes) {
                                            if (!Intrinsics.areEqual(prefix, "eth") && lower.startsWith((String) prefix)) {
                                                isLan = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (isLan) {
                                        if (lanAddr == null) {
                                            lanAddr = host;
                                        }
                                    } else if (lower.equals("wlan0") && wlan0Addr == null) {
                                        wlan0Addr = host;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (lanAddr != null) {
                return new Pair(lanAddr, Boolean.TRUE);
            }
            if (wlan0Addr != null) {
                return new Pair(wlan0Addr, Boolean.FALSE);
            }
            return null;
        } catch (Throwable t2) {
            return null;
        }
    }

    /**
     * Gets the last sticky tether-state intent by passing a null receiver, which returns that
     * intent without registering a receiver. Names in the tetherArray extra are lowercased and
     * deduplicated. The result is null when there is no intent, no extra, or an error. An empty
     * extra gives an empty set, so no interface matches as a hotspot and only the wlan0 fallback
     * remains.
     */
    public static Set getTetherInterfacesFromBroadcast(Context context) {
        try {
            IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            // From API 33, a registration must say whether the receiver is exported, so
            // RECEIVER_NOT_EXPORTED is passed there.
            Intent sticky = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? context.getApplicationContext().registerReceiver(null, filter, Context.RECEIVER_NOT_EXPORTED) : context.getApplicationContext().registerReceiver(null, filter);
            if (sticky == null) {
                return null;
            }
            ArrayList<String> interfaces = sticky.getStringArrayListExtra("tetherArray");
            if (interfaces == null) {
                return null;
            }
            ArrayList lowered = new ArrayList<>();
            Iterator<String> it = interfaces.iterator();
            while (it.hasNext()) {
                String name = it.next();
                String lowerCase = name != null ? name.toLowerCase(Locale.ROOT) : null;
                if (lowerCase != null) {
                    lowered.add(lowerCase);
                }
            }
            return CollectionsKt.toSet(lowered);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isOtherWifi(Context context) {
        String armed = context.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE).getString("hotspot_proxy_armed_wifi", null);
        if (armed == null) return true;
        String current = getWifiSubnetKey(context);
        return current == null || armed.length() == 0 || !armed.equals(current);
    }

    /**
     * Collects the lowercased interface names of every cellular or VPN network. Any error gives an
     * empty set, so this test then excludes nothing.
     */
    public static Set getCellularOrVpnInterfaceNames(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            HashSet names = new HashSet<>();
            Network[] networks = cm.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(networks, "getAllNetworks(...)");
            for (Network network : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    LinkProperties lp = cm.getLinkProperties(network);
                    String iface = lp != null ? lp.getInterfaceName() : null;
                    if (iface != null) {
                        String lower = iface.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                        names.add(lower);
                    }
                }
            }
            return names;
        } catch (Throwable t) {
            return SetsKt.emptySet();
        }
    }

    /** Ключ текущей сети Wi-Fi в виде «подсеть/префикс|шлюз» или null. */
    public static String getWifiSubnetKey(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network[] networks = cm.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(networks, "getAllNetworks(...)");
            // The first Wi-Fi network that has an IPv4 link address decides the key; Wi-Fi
            // networks without one are skipped.
            for (Network network : networks) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                } else {
                    LinkProperties lp = cm.getLinkProperties(network);
                    if (lp == null) {
                        continue;
                    } else {
                        Iterable linkAddresses = lp.getLinkAddresses();
                        Intrinsics.checkNotNullExpressionValue(linkAddresses, "getLinkAddresses(...)");
                        LinkAddress la = null;
                        Iterator addrIter = linkAddresses.iterator();
                        while (true) {
                            if (!addrIter.hasNext()) break;
                            Object next = addrIter.next();
                            LinkAddress candidate = (LinkAddress) next;
                            if (candidate.getAddress() instanceof Inet4Address) {
                                la = (LinkAddress) next;
                                break;
                            }
                        }
                        if (la == null) {
                            continue;
                        } else {
                            byte[] octets = la.getAddress().getAddress();
                            int prefix = RangesKt.coerceIn(la.getPrefixLength(), 0, 32);
                            // Prefix 0 gets mask 0 explicitly, because Java masks the shift
                            // distance to five bits, so -1 << 32 would leave every bit set.
                            int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
                            Intrinsics.checkNotNull(octets);
                            int ip = 0;
                            for (int octet : octets) {
                                ip = (ip << 8) | (octet & 255);
                            }
                            int netInt = ip & mask;
                            String subnet = ((netInt >>> 24) & 255) + "." + ((netInt >>> 16) & 255) + "." + ((netInt >>> 8) & 255) + "." + (netInt & 255) + "/" + prefix;
                            Iterable routes = lp.getRoutes();
                            Intrinsics.checkNotNullExpressionValue(routes, "getRoutes(...)");
                            Iterator routeIter = routes.iterator();
                            RouteInfo v4gw = null;
                            while (true) {
                                if (!routeIter.hasNext()) break;
                                Object next2 = routeIter.next();
                                RouteInfo route = (RouteInfo) next2;
                                if (route.isDefaultRoute() && (route.getGateway() instanceof Inet4Address)) {
                                    v4gw = (RouteInfo) next2;
                                    break;
                                }
                            }
                            InetAddress gateway;
                            String gw;
                            if (v4gw == null || (gateway = v4gw.getGateway()) == null || (gw = gateway.getHostAddress()) == null) {
                                gw = "";
                            }
                            return subnet + "|" + gw;
                        }
                    }
                }
            }
            // Null when no Wi-Fi network has an IPv4 address.
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

}
