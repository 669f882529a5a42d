/*
 * Runs itself as a JUnit test under Robolectric so the app's Android classes can load, then plays
 * the Dart end of the Flutter method channels from standard input. main hands control to
 * JUnitCore, which runs run(). run registers a handler that prints each call arriving on the VPN
 * channel, then loops over input lines. For each line it turns the JSON argument text into plain
 * maps, lists and values with fromJson, sends the call through the Dart helper, and prints the
 * reply with toJson. The exit code is 0 only when the test passed.
 */
package xyz.telvotra.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodChannel;

/**
 * The README's start: runs MainActivity under Robolectric, then acts as the Dart side. Reads lines
 * "CHANNEL METHOD JSON-ARGUMENTS" on standard input, sends each, prints the reply ("<-") and every
 * call the app makes to Dart on the VPN channel ("->").
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    /**
     * The class goes through JUnit instead of calling run() directly, because the Robolectric
     * runner is what sets up the Android environment; stack traces of failures go to standard
     * error.
     */
    public static void main(String[] a) {
        org.junit.runner.Result r = JUnitCore.runClasses(StartMain.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Dart dart = new Dart();
        // Every call the app makes toward Dart on the VPN channel is printed and answered with
        // success(null), so the app side gets a reply for each one.
        new MethodChannel(dart.messenger, Dart.VPN).setMethodCallHandler((call, result) -> {
            System.out.println("-> dart: " + call.method + " " + toJson(call.arguments));
            result.success(null);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reads until end of input.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits at most three ways, so the JSON keeps its own spaces: "vpn stats" gives two
            // parts and a null argument, while "vpn race {"a": 1}" keeps the whole object as the
            // third part.
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2) {
                System.out.println("?? expected: CHANNEL METHOD JSON-ARGUMENTS");
                continue;
            }
            String head = "<- " + parts[0] + " " + parts[1] + " ";
            String reply;
            try {
                Object args = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                Object o = dart.call(parts[0], parts[1], args);
                // A Failed reply whose code is notImplemented prints just that word; any other
                // failure prints through its toString.
                if (!(o instanceof Dart.Failed)) {
                    reply = toJson(o);
                } else if ("notImplemented".equals(((Dart.Failed) o).code)) {
                    reply = "notImplemented";
                } else {
                    reply = o.toString();
                }
            } catch (AssertionError e) {
                reply = "no reply within 20 s";
            } catch (Exception e) {
                reply = "not sent: " + e;
            }
            System.out.println(head + reply);
            System.out.flush();
        }
    }

    /**
     * Converts org.json values into plain Java types for the channel: objects become HashMaps (key
     * order is lost), arrays become ArrayLists, JSONObject.NULL becomes null, and strings, numbers
     * and booleans pass through unchanged.
     */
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

    /**
     * JSONObject.wrap turns maps, collections and arrays into org.json types whose toString is
     * JSON text, but it returns a bare string as itself, so strings are quoted here; for example,
     * hi prints as "hi".
     */
    static String toJson(Object o) {
        if (o == null) return "null";
        Object w = JSONObject.wrap(o);
        if (w instanceof String) return JSONObject.quote((String) w);
        return String.valueOf(w);
    }
}
