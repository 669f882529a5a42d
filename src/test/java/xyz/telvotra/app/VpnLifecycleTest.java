package xyz.telvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.telvotra.app.vless.VlessVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnLifecycleTest {
    private Dart dart;
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        if (dart != null) dart.close();
        if (server != null) server.close();
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void connectBringsTheTunnelUpAndDisconnectTakesItDown() throws Exception {
        server = new ServerSocket(0);
        dart = new Dart();
        String link = "vless://id@127.0.0.1:" + server.getLocalPort() + "#Home";
        Map<?, ?> reply = (Map<?, ?>) dart.call(Dart.VPN, "connect", args("link", link, "episode", 1));
        assertEquals(reply.toString(), true, reply.get("ok"));
        assertEquals(true, dart.call(Dart.VPN, "isUp", null));
        dart.call(Dart.VPN, "disconnect", null);
        assertTrue(Dart.idleUntil(() -> !VlessVpnService.instance.engineRunning, 10000));
        assertEquals(false, dart.call(Dart.VPN, "isUp", null));
    }
}
