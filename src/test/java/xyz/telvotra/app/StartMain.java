package xyz.telvotra.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * The README's start: runs MainActivity under Robolectric, then acts as the Dart side. Reads lines
 * "CHANNEL METHOD JSON-ARGUMENTS" on standard input, sends each, prints the reply ("<-") and every
 * call the app makes to Dart on the VPN channel ("->").
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    public static void main(String[] a) {
        org.junit.runner.Result r = JUnitCore.runClasses(StartMain.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The user gave the app VPN consent earlier.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getDartMessenger();
        new MethodChannel(dart, "xyz.telvotra.app/vpn").setMethodCallHandler((call, result) -> {
            System.out.println("-> dart: " + call.method + " " + toJson(call.arguments));
            result.success(null);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2) {
                System.out.println("?? expected: CHANNEL METHOD JSON-ARGUMENTS");
                continue;
            }
            String head = "<- " + parts[0] + " " + parts[1] + " ";
            AtomicReference<String> reply = new AtomicReference<>();
            try {
                Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                new MethodChannel(dart, parts[0]).invokeMethod(parts[1], args, new MethodChannel.Result() {
                    @Override public void success(Object o) { reply.set(head + toJson(o)); }
                    @Override public void error(String code, String message, Object details) {
                        reply.set(head + "error " + code + ": " + message);
                    }
                    @Override public void notImplemented() { reply.set(head + "notImplemented"); }
                });
            } catch (Exception e) {
                reply.set(head + "not sent: " + e);
            }
            Dart.idleUntil(() -> reply.get() != null, 20000);
            System.out.println(reply.get() != null ? reply.get() : head + "no reply within 20 s");
            System.out.flush();
        }
    }

    static Object fromJson(Object v) throws Exception {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) l.add(fromJson(arr.get(i)));
            return l;
        }
        return v;
    }

    static String toJson(Object o) {
        if (o == null) return "null";
        Object w = JSONObject.wrap(o);
        if (w instanceof String) return JSONObject.quote((String) w);
        return String.valueOf(w);
    }
}
