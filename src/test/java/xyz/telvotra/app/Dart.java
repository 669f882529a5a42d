package xyz.telvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import xyz.telvotra.app.vless.VlessVpnService;

/** Plays the Dart side for the tests: starts MainActivity and calls its channels as the screens do. */
final class Dart {
    static final String VPN = "xyz.telvotra.app/vpn";
    static final String PLATFORM = "xyz.telvotra.app/platform";
    static final String LAUNCH = "xyz.telvotra.app/launch";

    /** What an error reply or notImplemented answered. */
    static final class Failed {
        final String code;
        final String message;
        Failed(String code, String message) { this.code = code; this.message = message; }
        @Override public String toString() { return "error " + code + ": " + message; }
    }

    final ActivityController<MainActivity> screen;
    final MainActivity activity;
    final BinaryMessenger messenger;
    /** Calls the app made to Dart on the VPN channel, as "method args". */
    final List<String> events = new ArrayList<>();

    Dart() {
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    Dart(ActivityController<MainActivity> screen) {
        this.screen = screen;
        this.activity = screen.get();
        // The user gave the app VPN consent earlier; a test that needs otherwise says so.
        ShadowVpnService.setPrepareResult(null);
        this.messenger = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        new MethodChannel(messenger, VPN).setMethodCallHandler((call, result) -> {
            synchronized (events) { events.add(call.method + " " + call.arguments); }
            result.success(null);
        });
    }

    /** Ends what the test started, as Android would: the screen goes away, then the service. */
    void close() {
        screen.pause().stop().destroy();
        if (vpnService != null) {
            vpnService.destroy();
            vpnService = null;
        }
        idleUntil(() -> true, 0);
    }

    /** Call arguments from key, value pairs. */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Sends one call and idles the main looper until its reply arrives (20 s at most). */
    Object call(String channel, String method, Object args) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        new MethodChannel(messenger, channel).invokeMethod(method, args, new MethodChannel.Result() {
            @Override public void success(Object o) { reply.set(new Object[] {o}); }
            @Override public void error(String code, String message, Object details) {
                reply.set(new Object[] {new Failed(code, message)});
            }
            @Override public void notImplemented() { reply.set(new Object[] {new Failed("notImplemented", null)}); }
        });
        idleUntil(() -> reply.get() != null, 20000);
        if (reply.get() == null) throw new AssertionError("no reply to " + method);
        return reply.get()[0];
    }

    /** Android's part: brings up the services the app started (once each), hands them each start, ends stopped ones. */
    static void serveStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (!VlessVpnService.class.getName().equals(name)) continue;
            if (vpnService == null || VlessVpnService.instance == null) {
                vpnService = Robolectric.buildService(VlessVpnService.class, intent).create();
            }
            vpnService.withIntent(intent).startCommand(0, ++startId);
        }
        // A service that stopped itself is destroyed, as Android does.
        if (vpnService != null && shadowOf(vpnService.get()).isStoppedBySelf()) {
            vpnService.destroy();
            vpnService = null;
        }
    }

    private static ServiceController<VlessVpnService> vpnService;
    private static int startId;

    static boolean idleUntil(java.util.function.BooleanSupplier done, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            serveStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }
}
