/*
 * Exercises the VPN method channel as the Flutter side would, through a Dart test double under
 * Robolectric, against a local ServerSocket that plays the VLESS server. Tests cover connect and
 * disconnect, self-reconnect after the server drops the tunnel, the reserve (VK) lane and its
 * saved credentials, failures for a closed port or missing consent, restart on boot and tile tap,
 * and which of two screens may drive the VPN. The wish to be connected lives under
 * sl2_wants_vpn_on in the "sl2_vpn" preferences. VlessVpnService.instance shows whether the
 * service exists. Waits go through Dart.idleUntil with a timeout.
 */
package xyz.telvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.telvotra.app.Dart.args;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.LastConnectionStore;
import app.vpn.VkSavedProfile;
import io.flutter.plugin.common.MethodChannel;
import slcore.Slcore;
import xyz.telvotra.app.vless.TileConnectActivity;
import xyz.telvotra.app.vless.VlessVpnService;
import xyz.telvotra.telvotra.TelvotraTileService;

@RunWith(RobolectricTestRunner.class)
public class VpnLifecycleTest {
    /**
     * The screen whose calls drive the VPN; other is a second screen, opened only by
     * onlyTheScreenInFrontDrivesTheVpn.
     */
    private Dart dart;
    private Dart other;
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Tests that close a screen themselves set its field to null, so it is not closed a second
        // time here.
        if (other != null) other.close();
        if (dart != null) dart.close();
        if (server != null) server.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("sl2_vpn", 0);
    }

    /**
     * The null check matters because instance becomes null once the service has stopped.
     */
    private static boolean up() {
        VlessVpnService s = VlessVpnService.instance;
        return s != null && s.engineRunning;
    }

    private Map<?, ?> connect(int port) {
        String link = "vless://id@127.0.0.1:" + port + "#Home";
        return (Map<?, ?>) dart.call(Dart.VPN, "connect", args("link", link, "episode", 1));
    }

    /** The user gave VPN consent, and the device is on a validated Wi-Fi network. */
    private static void consentedOnlineDevice() {
        // A null prepare result means consent is already given; a non-null intent means it is
        // still missing.
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Android delivers BOOT_COMPLETED to the manifest's receiver; returns once its thread is done. */
    private static void boot() {
        // setPackage limits the broadcast to this app's receivers. The receiver works on a thread
        // named "sl2-boot", so the wait lasts until no live thread has that name, failing after 15
        // s.
        app().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setPackage(app().getPackageName()));
        assertTrue(Dart.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("sl2-boot")), 15000));
    }

    @Test
    public void connectBringsTheTunnelUpAndDisconnectTakesItDown() throws Exception {
        // Port 0 picks a free port. The OS queues incoming connections in the backlog, so connect
        // succeeds even though this test never calls accept.
        server = new ServerSocket(0);
        dart = new Dart();
        Map<?, ?> reply = connect(server.getLocalPort());
        assertEquals(reply.toString(), true, reply.get("ok"));
        assertEquals(true, dart.call(Dart.VPN, "isUp", null));
        dart.call(Dart.VPN, "disconnect", null);
        // disconnect returns before the engine has stopped, so the test polls for up to 10 s.
        assertTrue(Dart.idleUntil(() -> !VlessVpnService.instance.engineRunning, 10000));
        assertEquals(false, dart.call(Dart.VPN, "isUp", null));
    }

    @Test
    public void serverDroppingTheTunnelIsReportedAsDied() throws Exception {
        // Consent and a validated network are set up here because the revive runs without any
        // screen asking for it.
        consentedOnlineDevice();
        server = new ServerSocket(0);
        dart = new Dart();
        // Marking the VPN wanted is what makes the service reconnect by itself after the tunnel
        // dies.
        dart.call(Dart.VPN, "setWanted", args("on", true));
        assertEquals(true, connect(server.getLocalPort()).get("ok"));
        // Each accept fails with a timeout after 10 s instead of hanging the test.
        server.setSoTimeout(10000);
        server.accept().close(); // the race's probe
        server.accept().close(); // the tunnel
        assertTrue(Dart.idleUntil(() -> died() == 1, 15000));
        // No screen owns the connection and the VPN is wanted: the service reconnects by itself.
        server.accept(); // the revive's race probe
        // The revived tunnel is kept open, so up() can see the engine running.
        java.net.Socket tunnel = server.accept();
        assertTrue(Dart.idleUntil(VpnLifecycleTest::up, 15000));
        dart.call(Dart.VPN, "disconnect", null);
        tunnel.close();
        // The condition never holds, so this waits the full 2.5 s, giving any extra died event
        // time to arrive. The count stays at 1, showing that a user disconnect followed by the
        // socket closing is not reported as a death.
        Dart.idleUntil(() -> false, 2500);
        assertEquals(false, dart.call(Dart.VPN, "isUp", null));
        assertEquals(dart.events.toString(), 1, died());
    }

    /**
     * Counts event entries whose text contains kind=died, holding the list's monitor while
     * streaming it.
     */
    private long died() {
        synchronized (dart.events) {
            return dart.events.stream().filter(e -> e.startsWith("event") && e.contains("kind=died")).count();
        }
    }

    @Test
    public void reserveLaneConnectsThroughTheLiveExitAndReportsItsZone() throws Exception {
        server = new ServerSocket(0);
        dart = new Dart();
        String exit = "127.0.0.1:" + server.getLocalPort();
        // dataEndpoint and the link both point at the local server. zones maps that address to
        // "ru1", which is then reported as the session's zone and saved zone.
        Map<?, ?> reply = (Map<?, ?>) dart.call(Dart.VPN, "connectVk", args("link", "vless://id@" + exit + "#VK",
                "dataEndpoint", exit, "psk", "k", "keyId", "1", "name", "VK", "serverId", "s1", "episode", 3,
                "zones", args(exit, "ru1")));
        assertEquals(reply.toString(), true, reply.get("ok"));
        assertEquals(exit, reply.get("egress"));
        assertTrue(VlessVpnService.instance.usingVkLane);
        Map<?, ?> session = (Map<?, ?>) dart.call(Dart.VPN, "vkSession", null);
        assertEquals("ru1", session.get("zone"));
        assertEquals("ru1", session.get("savedZone"));
        assertTrue((String) dart.call(Dart.VPN, "vkCoreEvents", args("since", 0)), ((String) dart.call(Dart.VPN,
                "vkCoreEvents", args("since", 0))).contains("vk: connected to " + exit));
        // The lane's reconnect credentials are saved, imported by the next reserve start, and forgotten on request.
        java.io.File pool = new java.io.File(app().getNoBackupFilesDir(), "sl2_vk_pool.bin");
        assertTrue(pool.isFile());
        // After the first start, the credentials are on disk but not yet in the core. The second
        // start (episode 4, no zones) imports them, so reconnect_creds turns true. forgetCaches
        // then deletes the file.
        assertFalse(new JSONObject(Slcore.statsJSON()).getBoolean("reconnect_creds"));
        assertEquals(true, ((Map<?, ?>) dart.call(Dart.VPN, "connectVk", args("link", "vless://id@" + exit + "#VK",
                "dataEndpoint", exit, "psk", "k", "keyId", "1", "name", "VK", "serverId", "s1", "episode", 4))).get("ok"));
        assertTrue(new JSONObject(Slcore.statsJSON()).getBoolean("reconnect_creds"));
        dart.call(Dart.VPN, "forgetCaches", null);
        assertFalse(pool.exists());
    }

    @Test
    public void connectToAClosedPortFailsAndUserStopRetractsTheWish() throws Exception {
        // Closing the socket at once frees a port that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        server = new ServerSocket(0);
        dart = new Dart();
        Map<?, ?> failed = connect(closed.getLocalPort());
        assertEquals(false, failed.get("ok"));
        assertEquals("сервер не отвечает", failed.get("detail"));
        // An unreachable server gives an empty code, unlike missing consent, which gives
        // E_VPN_CONSENT_MISSING.
        assertEquals("", failed.get("code"));
        assertEquals(false, dart.call(Dart.VPN, "isUp", null));
        // Without the user's consent there is no tunnel, and the failure says so.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        failed = connect(server.getLocalPort());
        assertEquals("нет разрешения на VPN", failed.get("detail"));
        assertEquals("E_VPN_CONSENT_MISSING", failed.get("code"));
        ShadowVpnService.setPrepareResult(null);

        dart.call(Dart.VPN, "setWanted", args("on", true));
        assertEquals(true, connect(server.getLocalPort()).get("ok"));
        dart.call(Dart.VPN, "userStop", null);
        assertTrue(Dart.idleUntil(() -> VlessVpnService.instance == null, 10000));
        assertFalse(up());
        // The default is true, so false proves userStop wrote the wish off, not just that the key
        // is absent.
        assertFalse(prefs().getBoolean("sl2_wants_vpn_on", true));
    }

    @Test
    public void savedConnectionComesBackOnBootAndTileTapUntilForgotten() throws Exception {
        consentedOnlineDevice();
        server = new ServerSocket(0);
        dart = new Dart();
        dart.call(Dart.VPN, "setWanted", args("on", true));
        assertEquals(true, connect(server.getLocalPort()).get("ok"));
        // The only screen closes; closing it also ends the service, while the stored wish stays
        // on.
        dart.close();
        dart = null;
        assertNull(VlessVpnService.instance);

        boot();
        assertTrue(Dart.idleUntil(VpnLifecycleTest::up, 15000));

        // A screen comes and goes; Dart.close also ends the service, as Android would.
        dart = new Dart();
        dart.close();
        dart = null;
        assertNull(VlessVpnService.instance);
        // Setting up TileConnectActivity with no screen open brings the saved connection back.
        Robolectric.buildActivity(TileConnectActivity.class).setup();
        assertTrue(Dart.idleUntil(VpnLifecycleTest::up, 15000));

        dart = new Dart();
        // forgetLast drops the saved connection, so the next boot has nothing to restore.
        dart.call(Dart.VPN, "forgetLast", null);
        dart.close();
        dart = null;
        boot();
        assertNull(VlessVpnService.instance);
        // No startService was queued, so the boot receiver did not even try to start the service.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void tileClickWhileConnectedStopsTheVpn() throws Exception {
        server = new ServerSocket(0);
        dart = new Dart();
        dart.call(Dart.VPN, "setWanted", args("on", true));
        assertEquals(true, connect(server.getLocalPort()).get("ok"));
        // Tapping the tile while connected stops the service and clears the wish. The from=tile
        // event credits the tile with the stop.
        Robolectric.buildService(TelvotraTileService.class).create().get().onClick();
        assertTrue(Dart.idleUntil(() -> VlessVpnService.instance == null, 10000));
        assertFalse(up());
        assertFalse(prefs().getBoolean("sl2_wants_vpn_on", true));
        assertTrue(dart.events.toString(), dart.events.toString().contains("from=tile"));
    }

    @Test
    public void onlyTheScreenInFrontDrivesTheVpn() {
        dart = new Dart();
        // The screen opened last is in front; the earlier one is refused with code "superseded"
        // and also gets a superseded event.
        other = new Dart();
        Object refused = dart.call(Dart.VPN, "setWanted", args("on", true));
        // On error, dart.call yields a Dart.Failed, whose code is compared; any other value is
        // compared as is, so the failure message shows it.
        assertEquals("superseded", refused instanceof Dart.Failed ? ((Dart.Failed) refused).code : refused);
        assertTrue(dart.events.toString(), dart.events.toString().contains("kind=superseded"));
        assertEquals(false, dart.call(Dart.VPN, "isUp", null));
        assertNull(other.call(Dart.VPN, "setWanted", args("on", true)));
        // The default is false, so true proves the front screen's setWanted was stored.
        assertTrue(prefs().getBoolean("sl2_wants_vpn_on", false));
        // The screen in front goes away: the one below drives the VPN again.
        other.close();
        other = null;
        assertNull(dart.call(Dart.VPN, "setWanted", args("on", false)));
        assertFalse(prefs().getBoolean("sl2_wants_vpn_on", true));
    }

    @Test
    public void consentRequestIsAnsweredByTheActivityResult() {
        dart = new Dart();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        AtomicReference<Object> reply = new AtomicReference<>();
        // A raw MethodChannel is used so the Result can be checked both before and after the
        // activity answers.
        new MethodChannel(dart.messenger, Dart.VPN).invokeMethod("requestConsent", null, new MethodChannel.Result() {
            @Override public void success(Object o) { reply.set(o); }
            @Override public void error(String code, String message, Object details) { reply.set(code); }
            @Override public void notImplemented() { reply.set("notImplemented"); }
        });
        Dart.idleUntil(() -> true, 0);
        ShadowActivity screen = shadowOf(dart.activity);
        ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
        // The consent intent is started for result with request code 1001, and the reply waits for
        // that result.
        assertEquals(1001, asked.requestCode);
        assertNull(reply.get());
        // Cancelling the consent screen is reported to Dart as outcome "denied".
        screen.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Dart.idleUntil(() -> reply.get() != null, 5000));
        assertEquals("denied", ((Map<?, ?>) reply.get()).get("outcome"));
    }

    @Test
    public void vkForgetSavedDropsOnlyTheBackupOfThatZone() {
        dart = new Dart();
        // One backup saved for zone "ru1". vkForgetSaved returns true only when it removed that
        // zone's backup: false for "ru2", true for "ru1", then false because the backup is gone.
        LastConnectionStore.saveVkBackup(app(), new VkSavedProfile("vless://id@127.0.0.1:1#Vk", "127.0.0.1:2", "psk", "k1",
                "Vk", "", null, "s1", System.currentTimeMillis(), "ru1"));
        assertEquals(false, dart.call(Dart.VPN, "vkForgetSaved", args("zone", "ru2")));
        assertEquals(true, dart.call(Dart.VPN, "vkForgetSaved", args("zone", "ru1")));
        assertEquals(false, dart.call(Dart.VPN, "vkForgetSaved", args("zone", "ru1")));
    }
}
