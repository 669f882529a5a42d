/*
 * Drives the app's VPN method channel end to end under Robolectric, with one test per family of
 * methods; each test sends calls through a Dart helper and checks the JSON text or map replies.
 * Before each test, setUp opens two loopback ports. One is bound and then closed, so nothing
 * listens on it. The other is served by a daemon thread that writes 3000 zero bytes to each client
 * and then closes. open() and closed() build vless links to these two ports, named Open and
 * Closed. Some tests also shape the device with onlineDevice(), set static fields of app classes,
 * or install a default TLS socket factory. The cooldown field and the TLS factory are put back
 * after use, and tearDown closes the Dart helper and the server.
 */
package xyz.telvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.telvotra.app.Dart.args;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import androidx.webkit.ProxyController;
import app.vpn.CaptchaGate;
import app.vpn.FailureTracker;
import slcore.Slcore;

@RunWith(RobolectricTestRunner.class)
public class VpnChannelTest {
    private Dart dart;
    private ServerSocket server;
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket right away leaves a port
        // number with nothing listening on it.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closedPort = closed.getLocalPort();
        closed.close();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each client gets 3000 bytes, then the end of the stream.
        Thread t = new Thread(() -> {
            // Once tearDown closes the server, accept throws, the catch swallows the exception,
            // and isClosed ends the loop.
            while (!server.isClosed()) {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write(new byte[3000]);
                } catch (Exception ignored) { }
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
        dart = new Dart();
    }

    @After
    public void tearDown() throws Exception { dart.close(); server.close(); }

    /**
     * kv lists keys and values in turn, as in vpn("race", "links", links, "timeoutMs", 2000).
     */
    private Object vpn(String method, Object... kv) { return dart.call(Dart.VPN, method, args(kv)); }

    /**
     * The text after # is the profile name, which parseProfiles reports back as Open.
     */
    private String open() { return "vless://id@127.0.0.1:" + server.getLocalPort() + "#Open"; }

    private String closed() { return "vless://id@127.0.0.1:" + closedPort + "#Closed"; }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static ConnectivityManager cm() { return app().getSystemService(ConnectivityManager.class); }

    /** The device is on a validated Wi-Fi network with a default route. */
    private static void onlineDevice() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), caps);
        LinkProperties lp = new LinkProperties();
        lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), null, null, RouteInfo.RTN_UNICAST));
        shadowOf(cm()).setLinkProperties(cm().getActiveNetwork(), lp);
    }

    @Test
    public void uplinkIsTheValidatedWifiWithADefaultRoute() {
        onlineDevice();
        assertEquals(true, vpn("hasUplink"));
        assertEquals("ready", vpn("uplinkReady"));
        // With no networks left, hasUplink turns false and uplinkReady reports none.
        shadowOf(cm()).clearAllNetworks();
        assertEquals(false, vpn("hasUplink"));
        assertEquals("none", vpn("uplinkReady"));
    }

    @Test
    public void parseProfilesKeepsTheValidLinksOnly() throws Exception {
        // parseProfiles returns JSON text, and the junk line is dropped from it.
        JSONArray profiles = new JSONArray((String) vpn("parseProfiles", "links", Arrays.asList(open(), "junk line")));
        assertEquals(1, profiles.length());
        assertEquals("Open", profiles.getJSONObject(0).getString("name"));
    }

    @Test
    public void serverChecksTellTheListeningServerFromTheClosedOneUntilStopped() throws Exception {
        List<String> links = Arrays.asList(open(), closed());
        // Both check methods get the same list, and their results follow link order: index 0 is
        // the listening server and index 1 is the closed one.
        for (String method : new String[] {"serverCheck", "serverCheckAvailability"}) {
            JSONArray r = new JSONArray((String) vpn(method, "links", links, "runId", "r1"));
            assertTrue(method, r.getJSONObject(0).getBoolean("ok"));
            assertFalse(method, r.getJSONObject(1).getBoolean("ok"));
        }
        // Stopping runId r2 before any run with that id exists still takes effect: the later
        // serverCheck with r2 reports stopped for its first entry.
        assertNull(vpn("serverCheckStop", "runId", "r2"));
        JSONArray stopped = new JSONArray((String) vpn("serverCheck", "links", links, "runId", "r2"));
        assertEquals("stopped", stopped.getJSONObject(0).getString("error"));
    }

    @Test
    public void racesPickTheListeningServer() throws Exception {
        // The closed server is listed first, yet index 0 of the reply is the open one marked as
        // winner, so the winner leads the reply.
        List<String> links = Arrays.asList(closed(), open());
        for (String method : new String[] {"race", "raceAwg"}) {
            JSONArray r = new JSONArray((String) vpn(method, "links", links, "timeoutMs", 2000));
            assertEquals(method, open(), r.getJSONObject(0).getString("config"));
            assertTrue(method, r.getJSONObject(0).optBoolean("winner"));
        }
        // Skipping the listening one by name (trimmed) leaves no winner.
        JSONArray r = new JSONArray((String) vpn("race", "links", links, "skipNames", Arrays.asList(" Open ")));
        assertEquals(1, r.length());
        assertFalse(r.getJSONObject(0).optBoolean("winner"));
    }

    @Test
    public void returnHoldAndSpeedJobsReachTheServer() throws Exception {
        // A hold opened as h1 is found again by returnHoldProbe with the same server address until
        // returnHoldClose; after that, the probe returns the error no such hold.
        assertTrue(new JSONObject((String) vpn("returnProof", "link", open())).getBoolean("ok"));
        JSONObject hold = new JSONObject((String) vpn("returnHoldOpen", "link", open(), "holdId", "h1"));
        assertTrue(hold.getBoolean("ok"));
        assertEquals("127.0.0.1:" + server.getLocalPort(), hold.getString("server"));
        assertEquals(hold.getString("server"), new JSONObject((String) vpn("returnHoldProbe", "holdId", "h1")).getString("server"));
        assertNull(vpn("returnHoldClose", "holdId", "h1"));
        assertEquals("no such hold", new JSONObject((String) vpn("returnHoldProbe", "holdId", "h1")).getString("error"));
        // speedTest counts what the server sends, which is the 3000 bytes from setUp's thread;
        // stopping s2 before that run starts makes the run report stopped, the same stop-first
        // order as serverCheckStop.
        JSONObject speed = new JSONObject((String) vpn("speedTest", "link", open(), "runId", "s1"));
        assertEquals(3000, speed.getLong("bytes"));
        assertNull(vpn("speedTestStop", "runId", "s2"));
        assertTrue(new JSONObject((String) vpn("speedTest", "link", open(), "runId", "s2")).getBoolean("stopped"));
        // warmup against the closed port gives three rounds of -1.
        JSONObject warm = new JSONObject((String) vpn("warmup", "link", closed(), "runId", "w1"));
        assertEquals("[-1,-1,-1]", warm.getJSONArray("rounds").toString());
    }

    @Test
    public void statsAndLiveRoutingFollowTheConnection() throws Exception {
        // Before any connection exists, setRoutingConfig returns false even for well-formed JSON.
        assertEquals(false, vpn("setRoutingConfig", "routing", "{}"));
        // A server that keeps the tunnel's connection open.
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The held socket never calls accept, but its listen backlog still lets the tunnel's
            // TCP connect succeed; try-with-resources closes it when the test ends.
            Map<?, ?> reply = (Map<?, ?>) vpn("connect", "link", "vless://id@127.0.0.1:" + held.getLocalPort() + "#Held", "episode", 1);
            assertEquals(reply.toString(), true, reply.get("ok"));
            JSONObject stats = new JSONObject((String) vpn("stats"));
            assertEquals("connected", stats.getString("state"));
            assertEquals("127.0.0.1:" + held.getLocalPort(), stats.getString("server"));
            // While connected, JSON routing text is accepted and unparsable text is refused.
            assertEquals(true, vpn("setRoutingConfig", "routing", "{\"rules\":[]}"));
            assertEquals(false, vpn("setRoutingConfig", "routing", "{broken"));
        }
    }

    @Test
    public void blockStatsCountReportsPerSiteUntilReset() throws Exception {
        // Sites arrive as one comma-separated string; the report for cdn.example.org is counted
        // under example.org, so a subdomain falls under its site.
        assertEquals(true, vpn("blockSetSites", "sites", "example.org, test.net"));
        assertEquals(true, vpn("blockReport", "host", "cdn.example.org", "road", "direct", "kind", "rst"));
        // A report without a host is refused.
        assertEquals(false, vpn("blockReport", "road", "direct"));
        // reset true returns the counts and then zeroes them, so the next snapshot shows 0 blocked
        // for the same site.
        JSONObject site = new JSONObject((String) vpn("blockSnapshot", "reset", true)).getJSONArray("sites").getJSONObject(0);
        assertEquals("example.org", site.getString("site"));
        assertEquals(1, site.getInt("blocked"));
        assertEquals(1, site.getJSONObject("roads").getInt("direct"));
        assertEquals(0, new JSONObject((String) vpn("blockSnapshot")).getJSONArray("sites").getJSONObject(0).getInt("blocked"));
    }

    @Test
    public void ruHopRosterIsInstalledRepointedAndForgotten() throws Exception {
        // A blank roster is refused; a JSON list of hops is accepted, and the first name becomes
        // the active hop.
        assertEquals(false, vpn("ruHopInstall", "roster", " "));
        assertEquals(true, vpn("ruHopInstall", "roster", "[{\"name\":\"h1\"},{\"name\":\"h2\"}]"));
        assertEquals("h1", new JSONObject((String) vpn("ruHopStatus")).getString("active"));
        // Repoint moves the active hop on to h2; after ruHopForget, status reports not installed
        // and repoint returns an empty string.
        assertEquals("h2", vpn("ruHopRepoint"));
        assertNull(vpn("ruHopForget"));
        assertFalse(new JSONObject((String) vpn("ruHopStatus")).getBoolean("installed"));
        assertEquals("", vpn("ruHopRepoint"));
    }

    @Test
    public void cooldownAndCoreEventsAreReported() throws Exception {
        // cooldownUntil is a static time in epoch milliseconds. It is set 60 s ahead and reset to
        // 0 right after the call so later tests start clear, and the check allows up to 10 s to
        // pass during the call.
        CaptchaGate.cooldownUntil = System.currentTimeMillis() + 60000;
        long left = ((Number) vpn("backupCooldownLeftMs")).longValue();
        CaptchaGate.cooldownUntil = 0;
        assertTrue(String.valueOf(left), left > 50000 && left <= 60000);
        // Two failures are recorded, and asking for events since seq - 1 returns only the second
        // one, with its quotes escaped in the JSON; the call without since returns no events.
        FailureTracker.record("first");
        FailureTracker.record("say \"hi\"");
        long seq = FailureTracker.eventSeq;
        JSONObject events = new JSONObject((String) vpn("vkCoreEvents", "since", seq - 1));
        assertEquals(seq, events.getLong("seq"));
        assertEquals("[\"say \\\"hi\\\"\"]", events.getJSONArray("events").toString());
        assertEquals(0, new JSONObject((String) vpn("vkCoreEvents")).getJSONArray("events").length());
    }

    @Test
    public void plantedOldSubscriptionIsFound() {
        // There is no old subscription at first; once planted, it comes back as a map holding url
        // and body.
        assertNull(vpn("oldSubscription"));
        assertEquals(true, vpn("devPlantOldSubscription", "body", "B", "url", "https://sub.example/x"));
        assertEquals(args("url", "https://sub.example/x", "body", "B"), vpn("oldSubscription"));
    }

    @Test
    public void authTunnelPointsTheWebViewAtItsProxyUntilStopped() {
        assertEquals(false, ((Map<?, ?>) vpn("authTunnelStart", "link", closed(), "name", "Closed")).get("ok"));
        Map<?, ?> started = (Map<?, ?>) vpn("authTunnelStart", "link", open(), "name", "Open");
        assertEquals(started.toString(), true, started.get("ok"));
        ProxyController webView = ProxyController.getInstance();
        // The override may not be in place yet when the call returns, so the test waits for it
        // through Dart.idleUntil with a 5000 ms bound, and waits the same way for it to clear
        // after the stop.
        assertTrue(Dart.idleUntil(() -> webView.getProxyOverride() != null, 5000));
        assertEquals("http://" + started.get("detail"), webView.getProxyOverride().getProxyRules().get(0).getUrl());
        assertNull(vpn("authTunnelStop"));
        assertTrue(Dart.idleUntil(() -> webView.getProxyOverride() == null, 5000));
    }

    @Test
    public void deviceFactsAndRouteLog() throws Exception {
        // pssMb is only checked to be a non-negative number; geoDir names files/geo, and the two
        // geo data files there must match the bundled assets byte for byte.
        assertTrue(((Number) vpn("pssMb")).intValue() >= 0);
        assertEquals(new File(app().getFilesDir(), "geo").getAbsolutePath(), vpn("geoDir"));
        for (String name : new String[] {"geoip.dat", "geosite.dat"}) {
            assertTrue(Arrays.equals(app().getAssets().open("geo/" + name).readAllBytes(),
                    java.nio.file.Files.readAllBytes(new File(app().getFilesDir(), "geo/" + name).toPath())));
        }
        // Turning devRouteLog on shows up in the core's settings as dev_route_log true.
        assertEquals(true, vpn("devRouteLog", "on", true));
        assertTrue(new JSONObject(Slcore.stdStatsJSON()).getJSONObject("settings").getBoolean("dev_route_log"));
    }

    @Test
    public void uiStateAndProblemPostNotifications() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // claim is sent first. Notification 9033 carries its fixed error title when off is error,
        // not the T passed in, and it is removed when off is empty.
        vpn("claim");
        assertNull(vpn("uiState", "title", "T", "line", "L", "off", "error"));
        assertEquals("Ошибка подключения", shadowOf(nm).getNotification(9033).extras.getString(Notification.EXTRA_TITLE));
        assertNull(vpn("uiState", "off", ""));
        assertNull(shadowOf(nm).getNotification(9033));
        // The problem notification 9031 shows the given text, and an empty title removes it.
        vpn("problem", "title", "Нет сети", "text", "ждём");
        assertEquals("ждём", shadowOf(nm).getNotification(9031).extras.getString(Notification.EXTRA_TEXT));
        vpn("problem", "title", "");
        assertNull(shadowOf(nm).getNotification(9031));
    }
    /** A local HTTPS server with a new certificate for 127.0.0.1 that the device trusts. */
    private static HttpsServer httpsServer() throws Exception {
        File ks = new File(app().getCacheDir(), "k.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", ks.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        // The same keystore also serves as the trust store, so clients using this context accept
        // the self-signed certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This changes the JVM-wide default for HttpsURLConnection, so the caller saves the
        // previous factory and restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer hs = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hs.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The handler replies with the method, the Authorization header and the body joined by
        // spaces, and sets ETag e1, so the test can see exactly what the app sent.
        hs.createContext("/", x -> {
            byte[] b = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(x.getRequestBody().readAllBytes())).getBytes(); // echoes the request
            x.getResponseHeaders().add("ETag", "e1");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        hs.start();
        return hs;
    }

    @Test
    public void siteCheckFetchPostsOverTheUplinkAndRefusesPlainHttp() throws Exception {
        onlineDevice();
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsServer hs = httpsServer();
        try {
            // With auth tok and body q=1, the echo reads POST Bearer tok q=1: the app sent a POST
            // and passed auth as a Bearer token.
            Map<?, ?> r = (Map<?, ?>) vpn("siteCheckFetch", "url", "https://127.0.0.1:" + hs.getAddress().getPort() + "/",
                    "auth", "tok", "body", "q=1");
            assertEquals(r.toString(), 200, r.get("status"));
            assertEquals("POST Bearer tok q=1", r.get("body"));
            assertEquals("e1", r.get("etag"));
        } finally {
            hs.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
        // A plain http URL is refused with the error https only.
        assertEquals("https only", ((Map<?, ?>) vpn("siteCheckFetch", "url", "http://127.0.0.1/")).get("error"));
    }
}
