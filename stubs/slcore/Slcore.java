// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). It keeps the engine's state in statics; links are parsed from their text,
// checks, races and connects open a TCP connection to the host and port a link or config names
// (bounded timeouts), and setters store what the getters and snapshots read back. No traffic goes
// anywhere else. Failures are thrown as unchecked exceptions with a readable message.
package slcore;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Slcore {
    private Slcore() { }

    private static volatile SocketProtector protector;
    private static volatile AppUidResolver uidResolver;
    private static volatile LogSink logSink;
    private static volatile CaptchaPresenter captchaPresenter;

    private static final Set<String> stoppedRuns = ConcurrentHashMap.newKeySet();
    private static final Set<String> stoppedSpeedTests = ConcurrentHashMap.newKeySet();
    private static final Map<String, Object[]> holds = new ConcurrentHashMap<>(); // id -> {Socket, openedAt, server}
    private static final JSONObject uplink = new JSONObject();
    private static final JSONObject settings = new JSONObject();
    private static final Map<String, JSONObject> blockSites = new LinkedHashMap<>();
    private static long blockSince = System.currentTimeMillis();
    private static JSONArray ruHops;
    private static int ruHopIndex;
    private static volatile long captchaCooldownUntil;
    private static volatile long networkChanges;
    private static String reconnectCreds = "";
    private static LocalProxy captchaProxy, authProxy, hotspotProxy;
    private static String hotspotIp = "";

    private static final long HOST_ID_MIN = 2, HOST_ID_MAX = 1021;

    // ---- links ------------------------------------------------------------------------------

    static final class Link {
        String raw, scheme, user = "", host, name = "";
        int port;
        final Map<String, String> params = new LinkedHashMap<>();

        String id() { return sha1(raw.split("#", 2)[0]).substring(0, 12); }

        InetSocketAddress addr() { return InetSocketAddress.createUnresolved(host, port); }

        JSONObject toJson() { return obj("id", id(), "name", name, "scheme", scheme, "host", host, "port", port, "link", raw, "params", new JSONObject(params)); }
    }

    static Link parseLink(String line) {
        if (line == null) return null;
        String s = line.trim();
        int sep = s.indexOf("://");
        if (sep <= 0) return null;
        Link l = new Link();
        l.raw = s;
        l.scheme = s.substring(0, sep).toLowerCase(Locale.ROOT);
        if (!l.scheme.matches("[a-z][a-z0-9+.-]*")) return null;
        String rest = s.substring(sep + 3);
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            l.name = decode(rest.substring(hash + 1)).trim();
            rest = rest.substring(0, hash);
        }
        int q = rest.indexOf('?');
        if (q >= 0) {
            for (String kv : rest.substring(q + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                l.params.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
            rest = rest.substring(0, q);
        }
        int slash = rest.indexOf('/');
        String auth = slash >= 0 ? rest.substring(0, slash) : rest;
        if (auth.indexOf('@') < 0 && hostPort(auth, -1) == null) {
            // vmess-like base64 JSON body, or ss-like base64 "method:pass@host:port" (base64 may hold '/')
            String body = b64(rest);
            if (body == null) return null;
            body = body.trim();
            if (body.startsWith("{")) {
                try {
                    JSONObject o = new JSONObject(body);
                    String add = o.optString("add");
                    l.user = o.optString("id");
                    if (l.name.isEmpty()) l.name = o.optString("ps").trim();
                    auth = (add.indexOf(':') >= 0 && !add.startsWith("[") ? "[" + add + "]" : add) + ":" + o.optString("port");
                } catch (JSONException e) { return null; }
            } else { auth = body; }
        }
        int at = auth.lastIndexOf('@');
        if (at >= 0) {
            l.user = decode(auth.substring(0, at));
            auth = auth.substring(at + 1);
        }
        if (l.scheme.equals("ss") && l.user.indexOf(':') < 0) {
            String u = b64(l.user);
            if (u != null) l.user = u;
        }
        InetSocketAddress a = hostPort(auth, -1);
        if (a == null) return null;
        l.host = a.getHostString();
        l.port = a.getPort();
        if (l.name.isEmpty()) l.name = hp(a);
        return l;
    }

    static List<Link> parseLines(String lines) {
        List<Link> out = new ArrayList<>();
        if (lines == null) return out;
        for (String line : lines.split("\r?\n")) {
            Link l = parseLink(line);
            if (l != null) out.add(l);
        }
        return out;
    }

    /** "host:port", "[v6]:port" or a bare host (defPort); null when it does not parse. */
    static InetSocketAddress hostPort(String s, int defPort) {
        if (s == null) return null;
        s = s.trim();
        String host;
        String port = null;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) return null;
            host = s.substring(1, end);
            String tail = s.substring(end + 1);
            if (tail.startsWith(":")) port = tail.substring(1);
            else if (!tail.isEmpty()) return null;
        } else {
            int c = s.lastIndexOf(':');
            if (c >= 0 && s.indexOf(':') == c) {
                host = s.substring(0, c);
                port = s.substring(c + 1);
            } else { host = s; }
        }
        int p = defPort;
        if (port != null) {
            try {
                p = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) { return null; }
        }
        if (host.isEmpty() || p < 1 || p > 65535 || !host.matches("[A-Za-z0-9._:%-]+")) return null;
        return InetSocketAddress.createUnresolved(host, p);
    }

    /** The server a config names: a link, "host:port", or JSON with "link" or "server"/"host"/"address" and "port". */
    static InetSocketAddress targetOf(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String t = s.trim();
        if (t.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(t);
                if (o.has("link")) return targetOf(o.optString("link"));
                String h = o.optString("server", o.optString("host", o.optString("address")));
                return h.isEmpty() ? null : hostPort(h, o.optInt("port", -1));
            } catch (JSONException e) { return null; }
        }
        Link l = parseLink(t);
        return l != null ? l.addr() : hostPort(t, -1);
    }

    static long coreOf(String scheme) {
        return scheme.equals("wg") || scheme.equals("wireguard") || scheme.equals("awg") ? 2 : 1;
    }

    // ---- small helpers ----------------------------------------------------------------------

    static JSONObject obj(Object... kv) { return with(new JSONObject(), kv); }

    static JSONObject with(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) { return s; }
    }

    static String b64(String s) {
        try {
            String t = s.trim().replace('-', '+').replace('_', '/').replace("=", "");
            while (t.length() % 4 != 0) t += "=";
            return new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { return null; }
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hp(InetSocketAddress a) {
        String h = a.getHostString();
        return (h.indexOf(':') >= 0 ? "[" + h + "]" : h) + ":" + a.getPort();
    }

    static String err(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m != null ? ": " + m : "");
    }

    static long clamp(long timeoutMs) { return timeoutMs <= 0 ? 3000 : Math.min(timeoutMs, 15000); }

    static Socket open(InetSocketAddress a, long timeoutMs) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(a.getHostString(), a.getPort()), (int) clamp(timeoutMs));
            return s;
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
    }

    /** Milliseconds a TCP connect takes; throws when it fails. */
    static long ping(InetSocketAddress a, long timeoutMs) throws IOException {
        long t0 = System.nanoTime();
        open(a, timeoutMs).close();
        return (System.nanoTime() - t0) / 1_000_000;
    }

    static void log(String line) {
        LogSink sink = logSink;
        if (sink == null) return;
        try {
            sink.writeLog(line);
        } catch (Throwable ignored) { }
    }

    private static JSONObject check(Link l, long timeoutMs, String runId) {
        JSONObject o = l.toJson();
        if (runId != null && stoppedRuns.contains(runId)) return with(o, "ok", false, "error", "stopped");
        try {
            return with(o, "ok", true, "ms", ping(l.addr(), timeoutMs));
        } catch (IOException | RuntimeException e) { return with(o, "ok", false, "error", err(e)); }
    }

    /** Checks every link in parallel (at most 8 at once), results in input order. */
    private static List<JSONObject> checkAll(List<Link> links, long timeoutMs, String runId) {
        List<JSONObject> out = new ArrayList<>();
        if (links.isEmpty()) return out;
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(8, links.size()), r -> {
            Thread t = new Thread(r, "sl2-check");
            t.setDaemon(true);
            return t;
        });
        try {
            List<Future<JSONObject>> fs = new ArrayList<>();
            for (Link l : links) fs.add(pool.submit(() -> check(l, timeoutMs, runId)));
            for (int i = 0; i < fs.size(); i++) {
                try {
                    out.add(fs.get(i).get());
                } catch (Exception e) { out.add(with(links.get(i).toJson(), "ok", false, "error", err(e))); }
            }
        } finally { pool.shutdownNow(); }
        return out;
    }

    // ---- setup ------------------------------------------------------------------------------

    public static void setLogSink(LogSink sink) { logSink = sink; }
    public static void setCaptchaPresenter(CaptchaPresenter presenter) { captchaPresenter = presenter; }
    public static void installProtector(SocketProtector p) { protector = p; }
    public static void setAppUidResolver(AppUidResolver resolver) { uidResolver = resolver; }
    public static void clearAppUidResolver() { uidResolver = null; }
    public static void forgetAppUids() { log("app uid data cleared"); }

    public static synchronized void setNameSiloDNS(boolean on, String a, String b) {
        with(settings, "namesilo_dns", on, "namesilo_a", a, "namesilo_b", b);
    }

    public static synchronized void setNativeCrashLogPath(String path) { with(settings, "crash_log", path); }
    public static synchronized void setGeoDataDir(String dir) { with(settings, "geo_dir", dir); }

    /** Empty clears the routing; anything else must be a JSON object or array. */
    public static synchronized void setRoutingConfig(String json) {
        if (json != null && !json.trim().isEmpty()) {
            Object v;
            try {
                v = new JSONTokener(json).nextValue();
            } catch (JSONException e) { throw new IllegalArgumentException("routing config: " + e.getMessage(), e); }
            if (!(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                throw new IllegalArgumentException("routing config: not a JSON object or array");
            }
        }
        with(settings, "routing", json == null ? "" : json);
    }

    public static synchronized void setDevRouteLog(boolean on) {
        with(settings, "dev_route_log", on);
        log("route log " + (on ? "on" : "off"));
    }

    public static void setCaptchaCooldownUntil(long untilMs) { captchaCooldownUntil = untilMs; }
    public static synchronized void importReconnectCreds(String text) { reconnectCreds = text == null ? "" : text; }

    /** The live VK lane's reconnect credentials (its server), or "" when it is not connected. */
    public static String exportReconnectCreds() {
        synchronized (VK) { return VK.state.equals("connected") ? obj("server", VK.server).toString() : ""; }
    }

    // ---- uplink facts -----------------------------------------------------------------------

    public static synchronized void setUplinkKind(String kind, String detail) {
        with(uplink, "kind", kind, "kind_detail", detail);
    }

    public static synchronized void setNonVPNUplinkPresent(long v) { with(uplink, "present", v == 1); }
    public static synchronized void setProtectedNetwork(String name) { with(uplink, "network", name); }

    public static synchronized void setSystemDNSServersForNetwork(String net, String dnsCsv) {
        JSONObject dns = uplink.optJSONObject("dns");
        with(uplink, "dns", with(dns != null ? dns : new JSONObject(), net, dnsCsv));
    }

    public static synchronized void setStdWirePath(long mtu, boolean hasIpv4) { with(uplink, "wire_mtu", mtu, "ipv4", hasIpv4); }

    /** The wire MTU last set (1280..1500), else 1500. */
    public static synchronized long tunMTU() {
        long mtu = uplink.optLong("wire_mtu", 0);
        return mtu >= 1280 && mtu <= 1500 ? mtu : 1500;
    }

    public static synchronized void notifyNetworkChanged() {
        networkChanges++;
        log("network changed");
    }

    // ---- engine -----------------------------------------------------------------------------

    static final class Lane {
        final String name;
        String state = "idle", lastErr = "", server = "", stage = "";
        long startedAt;
        Socket sock;
        AtomicLong rx = new AtomicLong();
        JSONObject info = new JSONObject();

        Lane(String name) { this.name = name; }
    }

    private static final Lane VK = new Lane("vk"), STD = new Lane("std");

    private static void start(Lane lane, InetSocketAddress target, long timeoutMs, JSONObject info) {
        stop(lane);
        synchronized (lane) {
            lane.state = "connecting"; lane.lastErr = ""; lane.stage = "dial"; lane.rx = new AtomicLong(); lane.info = info;
            lane.server = target == null ? "" : hp(target);
        }
        if (target == null) fail(lane, "no server in config");
        Socket s;
        try {
            s = open(target, timeoutMs);
        } catch (IOException | RuntimeException e) {
            fail(lane, "dial " + hp(target) + ": " + err(e));
            return;
        }
        AtomicLong rx = new AtomicLong();
        synchronized (lane) {
            lane.sock = s; lane.rx = rx; lane.state = "connected"; lane.stage = "ride";
            lane.startedAt = System.currentTimeMillis();
        }
        LocalProxy.spawn(() -> {
            byte[] buf = new byte[8192];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) rx.addAndGet(n);
            } catch (IOException ignored) { }
            // The server went away while this session was still the lane's: the engine has failed.
            synchronized (lane) {
                if (lane.sock == s) { lane.state = "failed"; lane.lastErr = "connection to " + lane.server + " lost"; }
            }
        }, "sl2-" + lane.name + "-rx");
        log(lane.name + ": connected to " + lane.server);
    }

    private static void fail(Lane lane, String msg) {
        synchronized (lane) {
            lane.state = "failed"; lane.lastErr = msg; lane.stage = "";
        }
        log(lane.name + ": " + msg);
        throw new IllegalStateException(msg);
    }

    private static void stop(Lane lane) {
        Socket s;
        synchronized (lane) {
            s = lane.sock; lane.sock = null; lane.state = "idle"; lane.stage = "";
        }
        if (s != null) {
            LocalProxy.quietClose(s);
            log(lane.name + ": disconnected from " + lane.server);
        }
    }

    private static String stats(Lane l) {
        JSONObject o;
        synchronized (l) {
            boolean up = l.state.equals("connected");
            o = obj("state", l.state, "lane", l.name, "server", l.server, "rx_bytes", l.rx.get(), "tx_bytes", 0,
                    "uptime_ms", up ? System.currentTimeMillis() - l.startedAt : 0, "last_err", l.lastErr,
                    "rx_stall_ms", 0, "vk_exit_fault", "", "vk_stage", l == VK ? l.stage : "");
            for (Iterator<String> it = l.info.keys(); it.hasNext(); ) {
                String k = it.next();
                with(o, k, l.info.opt(k));
            }
        }
        with(o, "protector", protector != null, "uid_resolver", uidResolver != null, "captcha_presenter", captchaPresenter != null);
        synchronized (Slcore.class) {
            return with(o, "uplink", uplink, "settings", settings, "network_changes", networkChanges, "reconnect_creds", !reconnectCreds.isEmpty()).toString();
        }
    }

    /** Starts the std lane: core 1 = link proxy, 2 = WireGuard-style; config is a link or JSON naming the server. */
    public static void connectStd(long core, String config, long tunFd, long mtu, String tunAddr, long flags, boolean ipv6) {
        if (core != 1 && core != 2) throw new IllegalArgumentException("unknown core " + core);
        start(STD, targetOf(config), 8000, obj("core", core, "tun_fd", tunFd, "mtu", mtu, "tun_addr", tunAddr, "ipv6", ipv6));
    }

    /** Starts the VK lane; the server is the first of the four text arguments that names one. */
    public static void connectT2T(long tunFd, long mtu, String a, String b, String c, String d, long x, long mode, long t,
                                  String e, SocketProtector p) {
        if (p != null) protector = p;
        InetSocketAddress target = null;
        for (String s : new String[]{a, b, c, d}) { if (target == null) target = targetOf(s); }
        start(VK, target, 8000, obj("tun_fd", tunFd, "mtu", mtu, "mode", mode));
    }

    /** Ends the VK lane session and the auth tunnel; the std lane is left alone. */
    public static void disconnect() {
        stop(VK);
        stopAuthTunnel();
    }

    public static void disconnectStd() { stop(STD); }
    public static String statsJSON() { return stats(VK); }
    public static String stdStatsJSON() { return stats(STD); }

    public static boolean slowVkRideHoldsBackground() {
        synchronized (VK) { return VK.state.equals("connected"); }
    }

    /** Token derivation: needs a parsable link and no captcha cooldown. */
    public static void deriveOnly(String link, String name, long n) {
        long left = captchaCooldownUntil - System.currentTimeMillis();
        if (left > 0) throw new IllegalStateException("captcha cooldown: " + (left + 999) / 1000 + " s left");
        Link l = parseLink(link);
        if (l == null) throw new IllegalArgumentException("invalid link");
        log("derive: " + n + " for " + (name == null || name.isEmpty() ? l.name : name));
    }

    /** The first egress (host[:port], default port that of the link) accepting a TCP connect, "" if none. */
    public static String probeEgresses(String link, String name, String egressCsv, String psk, long slot, long timeoutMs) {
        Link l = parseLink(link);
        int def = l != null ? l.port : 443;
        for (String e : egressCsv == null ? new String[0] : egressCsv.split(",")) {
            String t = e.trim();
            InetSocketAddress a = hostPort(t, def);
            if (a == null) continue;
            try {
                log("egress " + t + ": up in " + ping(a, timeoutMs) + " ms");
                return t;
            } catch (IOException | RuntimeException ex) { log("egress " + t + ": " + err(ex)); }
        }
        return "";
    }

    /** Host ids fill a /22: id n is 10.78.(n >> 8).(n & 255). */
    public static String tunAddrOfHostID(long hostId) {
        if (hostId < 0 || hostId > 1023) throw new IllegalArgumentException("host id out of range: " + hostId);
        return "10.78." + (hostId >> 8) + "." + (hostId & 255);
    }

    public static long hostIDRangeMin(boolean wide) { return HOST_ID_MIN; }
    public static long hostIDRangeMax(boolean wide) { return HOST_ID_MAX; }

    public static long slotHintFor(String key) {
        CRC32 crc = new CRC32();
        crc.update((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return HOST_ID_MIN + crc.getValue() % (HOST_ID_MAX - HOST_ID_MIN + 1);
    }

    // ---- checks, races, profiles ------------------------------------------------------------

    public static String parseProfilesJSON(String lines) {
        JSONArray out = new JSONArray();
        for (Link l : parseLines(lines)) out.put(l.toJson());
        return out.toString();
    }

    public static String serverCheckJSON(String linksNl, String runId) {
        try {
            return new JSONArray(checkAll(parseLines(linksNl), 3000, runId)).toString();
        } finally { stoppedRuns.remove(runId); }
    }

    /** Reachability only: a shorter timeout and no timings. */
    public static String serverCheckAvailabilityJSON(String linksNl, String runId) {
        try {
            JSONArray out = new JSONArray();
            for (JSONObject o : checkAll(parseLines(linksNl), 2000, runId)) {
                o.remove("ms");
                out.put(o);
            }
            return out.toString();
        } finally { stoppedRuns.remove(runId); }
    }

    /** Stops a server check run. */
    public static void serverCheckStop(String runId) { if (runId != null) stoppedRuns.add(runId); }
    public static void speedTestStop(String runId) { if (runId != null) stoppedSpeedTests.add(runId); }
    public static void warmupStop(String runId) { if (runId != null) stoppedRuns.add(runId); }

    /** Every entry with {core, config}; reachable ones first, fastest first; the first carries "winner". */
    private static String race(String lines, long timeoutMs, Set<String> skip) {
        List<Link> links = new ArrayList<>();
        for (Link l : parseLines(lines)) {
            if (!skip.contains(l.id()) && !skip.contains(l.name) && !skip.contains(l.raw)) links.add(l);
        }
        List<JSONObject> res = checkAll(links, timeoutMs, null);
        res.sort((x, y) -> x.optBoolean("ok") != y.optBoolean("ok") ? (x.optBoolean("ok") ? -1 : 1)
                : Long.compare(x.optLong("ms"), y.optLong("ms")));
        JSONArray out = new JSONArray();
        for (JSONObject o : res) {
            with(o, "core", coreOf(o.optString("scheme")), "config", o.optString("link"));
            out.put(o);
        }
        if (!res.isEmpty() && res.get(0).optBoolean("ok")) {
            with(res.get(0), "winner", true);
            log("race: " + res.get(0).optString("name") + " wins in " + res.get(0).optLong("ms") + " ms");
        } else { log("race: no reachable config among " + res.size()); }
        return out.toString();
    }

    public static String raceConfigsJSON(String lines, String hint, long timeoutMs, boolean ipv6) {
        return race(lines, timeoutMs, new HashSet<>());
    }

    public static String raceConfigsExcludingJSON(String lines, String hint, long timeoutMs, boolean ipv6, String skipJsonArray) {
        Set<String> skip = new HashSet<>();
        try {
            JSONArray a = new JSONArray(skipJsonArray == null || skipJsonArray.isEmpty() ? "[]" : skipJsonArray);
            for (int i = 0; i < a.length(); i++) skip.add(a.optString(i).trim());
        } catch (JSONException e) { throw new IllegalArgumentException("skip list: " + e.getMessage(), e); }
        return race(lines, timeoutMs, skip);
    }

    public static String raceAwgJSON(String lines, long timeoutMs) { return race(lines, timeoutMs, new HashSet<>()); }

    // ---- return proof / holds / speed ------------------------------------------------------

    public static String returnProofJSON(String link) {
        Link l = parseLink(link);
        if (l == null) return obj("ok", false, "error", "invalid link").toString();
        return with(check(l, 5000, null), "at", System.currentTimeMillis()).toString();
    }

    /** Opens a TCP connection to the link's server and keeps it under holdId. */
    public static String returnHoldOpenJSON(String link, String holdId) {
        returnHoldClose(holdId);
        Link l = parseLink(link);
        if (l == null) return obj("hold_id", holdId, "ok", false, "error", "invalid link").toString();
        long t0 = System.currentTimeMillis();
        try {
            Socket s = open(l.addr(), 5000);
            holds.put(holdId, new Object[]{s, System.currentTimeMillis(), hp(l.addr())});
            return obj("hold_id", holdId, "ok", true, "server", hp(l.addr()), "ms", System.currentTimeMillis() - t0).toString();
        } catch (IOException | RuntimeException e) {
            return obj("hold_id", holdId, "ok", false, "server", hp(l.addr()), "error", err(e)).toString();
        }
    }

    public static String returnHoldProbeJSON(String holdId) {
        Object[] h = holds.get(holdId);
        if (h == null) return obj("hold_id", holdId, "open", false, "error", "no such hold").toString();
        Socket s = (Socket) h[0];
        boolean open;
        try {
            s.setSoTimeout(1);
            open = s.getInputStream().read() >= 0;
        } catch (SocketTimeoutException e) {
            open = true;
        } catch (IOException e) { open = false; }
        return obj("hold_id", holdId, "open", open, "server", h[2], "age_ms", System.currentTimeMillis() - (Long) h[1]).toString();
    }

    public static void returnHoldClose(String holdId) {
        Object[] h = holdId == null ? null : holds.remove(holdId);
        if (h != null) LocalProxy.quietClose((Socket) h[0]);
    }

    /** Connects and counts what the server sends for up to 5 s (stoppable by runId). */
    public static String speedTestJSON(String link, String runId) {
        Link l = parseLink(link);
        if (l == null) return obj("run_id", runId, "ok", false, "error", "invalid link").toString();
        JSONObject o = with(l.toJson(), "run_id", runId);
        long t0 = System.currentTimeMillis();
        try (Socket s = open(l.addr(), 5000)) {
            long connected = System.currentTimeMillis();
            s.setSoTimeout(250);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[16384];
            long bytes = 0;
            while (System.currentTimeMillis() - connected < 5000 && !stoppedSpeedTests.contains(runId)) {
                try {
                    int n = in.read(buf);
                    if (n < 0) break;
                    bytes += n;
                } catch (SocketTimeoutException ignored) { }
            }
            long ms = Math.max(1, System.currentTimeMillis() - connected);
            return with(o, "ok", true, "connect_ms", connected - t0, "bytes", bytes, "ms", ms, "kbps", bytes * 8 / ms,
                    "stopped", stoppedSpeedTests.contains(runId)).toString();
        } catch (IOException | RuntimeException e) {
            return with(o, "ok", false, "error", err(e)).toString();
        } finally { stoppedSpeedTests.remove(runId); }
    }

    /** Three connects to the link's server (stoppable by runId); -1 marks a failed round. */
    public static String warmupJSON(String link, String runId) {
        Link l = parseLink(link);
        if (l == null) return obj("run_id", runId, "ok", false, "error", "invalid link").toString();
        JSONArray rounds = new JSONArray();
        boolean ok = false;
        String lastErr = "";
        try {
            for (int i = 0; i < 3 && !stoppedRuns.contains(runId); i++) {
                try {
                    rounds.put(ping(l.addr(), 3000));
                    ok = true;
                } catch (IOException | RuntimeException e) {
                    rounds.put(-1);
                    lastErr = err(e);
                }
            }
            return with(l.toJson(), "run_id", runId, "ok", ok, "rounds", rounds, "error", lastErr,
                    "stopped", stoppedRuns.contains(runId)).toString();
        } finally { stoppedRuns.remove(runId); }
    }

    // ---- block stats ------------------------------------------------------------------------

    /** Sites as a JSON array or a comma/space/newline separated list; counters start at zero. */
    public static synchronized void blockStatsSetSites(String sites) {
        List<String> list = new ArrayList<>();
        String t = sites == null ? "" : sites.trim();
        if (t.startsWith("[")) {
            try {
                JSONArray a = new JSONArray(t);
                for (int i = 0; i < a.length(); i++) list.add(a.optString(i).trim());
            } catch (JSONException e) { throw new IllegalArgumentException("sites: " + e.getMessage(), e); }
        } else { for (String s : t.split("[,\\s]+")) list.add(s.trim()); }
        blockSites.clear();
        for (String s : list) if (!s.isEmpty()) blockSites.put(s, newSite(s));
        blockSince = System.currentTimeMillis();
    }

    private static JSONObject newSite(String site) {
        return obj("site", site, "blocked", 0, "roads", new JSONObject(), "kinds", new JSONObject());
    }

    /** Counts a blocked host against the set site it belongs to (or the host itself), by road and kind. */
    public static synchronized void blockStatsReport(String host, String road, String kind) {
        if (host == null || host.trim().isEmpty()) throw new IllegalArgumentException("empty host");
        String h = host.trim().toLowerCase(Locale.ROOT), key = h;
        for (String site : blockSites.keySet()) { if (h.equals(site) || h.endsWith("." + site)) key = site; }
        JSONObject e = blockSites.get(key);
        if (e == null) blockSites.put(key, e = newSite(key));
        with(e, "blocked", e.optLong("blocked") + 1);
        for (String[] f : new String[][]{{"roads", road}, {"kinds", kind}}) {
            JSONObject m = e.optJSONObject(f[0]);
            String k = f[1] == null ? "" : f[1];
            with(m, k, m.optLong(k) + 1);
        }
    }

    public static synchronized String blockStatsSnapshot(boolean reset) {
        JSONArray sites = new JSONArray();
        for (Map.Entry<String, JSONObject> e : blockSites.entrySet()) {
            sites.put(e.getValue());
            if (reset) e.setValue(newSite(e.getKey()));
        }
        String out = obj("since_ms", blockSince, "sites", sites).toString();
        if (reset) blockSince = System.currentTimeMillis();
        return out;
    }

    // ---- RU hop roster ----------------------------------------------------------------------

    /** A JSON array of hops or an object with "hops"; false when it is not. */
    public static synchronized boolean installRuHopRosterJSON(String roster) {
        try {
            Object v = new JSONTokener(roster == null ? "" : roster).nextValue();
            JSONArray hops = v instanceof JSONArray ? (JSONArray) v
                    : v instanceof JSONObject ? ((JSONObject) v).optJSONArray("hops") : null;
            if (hops == null) return false;
            ruHops = hops;
            ruHopIndex = 0;
            log("ru hop roster: " + hops.length() + " hops");
            return true;
        } catch (JSONException e) { return false; }
    }

    private static String hopLabel(int i) {
        Object h = ruHops.opt(i);
        return h instanceof JSONObject ? ((JSONObject) h).optString("name", ((JSONObject) h).optString("host")) : String.valueOf(h);
    }

    public static synchronized String ruHopStatusJSON() {
        boolean on = ruHops != null && ruHops.length() > 0;
        return obj("installed", ruHops != null, "hops", ruHops == null ? 0 : ruHops.length(),
                "index", on ? ruHopIndex : -1, "active", on ? hopLabel(ruHopIndex) : "").toString();
    }

    public static synchronized void ruHopForget() {
        ruHops = null;
        ruHopIndex = 0;
    }

    /** Moves to the next hop of the roster and names it; "" without a roster. */
    public static synchronized String ruHopRepoint() {
        if (ruHops == null || ruHops.length() == 0) return "";
        ruHopIndex = (ruHopIndex + 1) % ruHops.length();
        return hopLabel(ruHopIndex);
    }

    // ---- local proxies ----------------------------------------------------------------------

    /** "host:port" of the local captcha proxy, "" when it cannot start. */
    public static synchronized String startCaptchaProxy() {
        if (captchaProxy == null) {
            try {
                captchaProxy = new LocalProxy("127.0.0.1");
            } catch (IOException e) {
                log("captcha proxy: " + err(e));
                return "";
            }
        }
        return captchaProxy.addr();
    }

    public static synchronized void stopCaptchaProxy() {
        if (captchaProxy != null) captchaProxy.close();
        captchaProxy = null;
    }

    /** Checks the link's server, then opens a local proxy for the sign-in WebView; returns its "host:port". */
    public static String startAuthTunnel(String link, String name) {
        Link l = parseLink(link);
        if (l == null) throw new IllegalArgumentException("invalid link");
        try {
            ping(l.addr(), 8000);
        } catch (IOException e) { throw new IllegalStateException("auth tunnel: " + hp(l.addr()) + ": " + err(e), e); }
        String addr;
        synchronized (Slcore.class) {
            stopAuthTunnel();
            try {
                authProxy = new LocalProxy("127.0.0.1");
            } catch (IOException e) { throw new IllegalStateException("auth tunnel: " + err(e), e); }
            addr = authProxy.addr();
        }
        log("auth tunnel for " + (name == null || name.isEmpty() ? l.name : name) + " on " + addr);
        return addr;
    }

    public static synchronized void stopAuthTunnel() {
        if (authProxy != null) authProxy.close();
        authProxy = null;
    }

    /** Binds the hotspot proxy on the LAN address (an IP literal); the same address resumes a parked proxy. */
    public static synchronized void startHotspotProxy(String lanIp) {
        if (lanIp == null || !(lanIp.matches("\\d{1,3}(\\.\\d{1,3}){3}") || lanIp.matches("[0-9A-Fa-f:]*:[0-9A-Fa-f:.]*"))) {
            throw new IllegalArgumentException("not an IP address: " + lanIp);
        }
        if (hotspotProxy != null && lanIp.equals(hotspotIp)) {
            hotspotProxy.paused = false;
            return;
        }
        LocalProxy bound;
        try {
            bound = new LocalProxy(lanIp);
        } catch (IOException e) { throw new IllegalStateException("hotspot proxy: cannot bind " + lanIp + ": " + err(e), e); }
        stopHotspotProxy();
        hotspotProxy = bound;
        hotspotIp = lanIp;
        log("hotspot proxy on " + hotspotProxy.addr());
    }

    public static synchronized void stopHotspotProxy() {
        if (hotspotProxy != null) hotspotProxy.close();
        hotspotProxy = null;
        hotspotIp = "";
    }

    /** Tunnel down: the address stays bound, new clients are refused. */
    public static synchronized void parkHotspotProxy() { if (hotspotProxy != null) hotspotProxy.paused = true; }
    public static synchronized boolean hotspotProxyRunning() { return hotspotProxy != null; }
    public static synchronized boolean hotspotProxyServing() { return hotspotProxy != null && !hotspotProxy.paused; }

    public static synchronized String hotspotProxyAddrsJSON() {
        String addr = hotspotProxy != null ? hotspotProxy.addr() : "";
        return obj("socks", addr, "page", addr.isEmpty() ? "" : "http://" + addr + "/").toString();
    }
}
