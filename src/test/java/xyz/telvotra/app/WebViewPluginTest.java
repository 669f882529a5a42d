/*
 * Drives the app's webview platform plugin over pigeon message channels the way the Dart
 * webview_flutter_android plugin does, with a codec that sends object instances as identifiers.
 * Calls from Java back to Dart are answered by handlers that record them in toDart, in arrival
 * order. Further tests cover CaptchaHost's shared WebView proxy override, whose acquire and
 * release run on a thread other than the main thread while the main looper is idled. They also
 * cover the sign-in tunnel from authTunnelStart, checking the ProxyController override and whether
 * its local port accepts. Each test ends by stopping the auth tunnel and closing the screen.
 */
package xyz.telvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.CaptchaHost;
import app.webview.JavaScriptChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import slcore.Slcore;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    /**
     * Prefix of every pigeon channel name; the method part, such as "WebView.loadUrl", is
     * appended.
     */
    private static final String PIGEON = "dev.flutter.pigeon.webview_flutter_android.";
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own screen and toDart
     * list.
     */
    private final Dart dart = new Dart();
    private final List<String> toDart = new ArrayList<>();
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that never started the tunnel.
        dart.call(Dart.VPN, "authTunnelStop", null);
        dart.close();
        if (server != null) server.close();
    }

    /** An instance as Dart refers to it: its identifier. */
    static final class Id {
        final long id;
        Id(long id) { this.id = id; }
        @Override public String toString() { return "#" + id; }
    }

    /** Dart's end of the pigeon codec: instances travel as their identifier under type 128. */
    static final StandardMessageCodec CODEC = new StandardMessageCodec() {
        @Override protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (!(value instanceof Id)) { super.writeValue(stream, value); return; }
            stream.write(128);
            super.writeValue(stream, ((Id) value).id);
        }
        @Override protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // The identifier is read as any Number and widened to long, because the standard codec
            // may decode small values as Integer.
            return type == (byte) 128 ? new Id(((Number) readValue(buffer)).longValue()) : super.readValueOfType(type, buffer);
        }
    };

    /** Calls a host API as the Dart plugin does; the reply is [result] or [code, message, details]. */
    private void host(String method, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // The reply is read right after send, so this relies on the handler answering before send
        // returns. A one-element list means success; a three-element error list fails the
        // assertion and shows the error.
        new BasicMessageChannel<>(dart.messenger, PIGEON + method, CODEC).send(Arrays.asList(args), reply::set);
        assertEquals(method + " " + reply.get(), 1, ((List<?>) reply.get()).size());
    }

    /** Answers a Flutter API callback as Dart does and records what it got. */
    private void listen(String method) {
        // Replying with an empty list is how a void callback reports success to the caller.
        new BasicMessageChannel<>(dart.messenger, PIGEON + method, CODEC).setMessageHandler((message, reply) -> {
            toDart.add(method + " " + message);
            reply.reply(Collections.emptyList());
        });
    }

    private WebView viewOf(int identifier) {
        PlatformViewFactory views =
                dart.activity.getFlutterEngine().getPlatformViewsController().getRegistry().getFactory("plugins.flutter.io/webview");
        // The creation argument is the identifier of a WebView that Dart already created. An
        // unknown identifier throws IllegalStateException, as the viewOf(99) check shows.
        PlatformView view = views.create(dart.activity, 0, identifier);
        return (WebView) view.getView();
    }

    @Test
    public void dartCreatesAWebViewThatTheViewFactoryShowsAndLoadsTheUrl() {
        host("WebView.pigeon_defaultConstructor", 1);
        host("WebView.loadUrl", new Id(1), "https://example.org/a", Collections.emptyMap());
        WebView web = viewOf(1);
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        assertThrows(IllegalStateException.class, () -> viewOf(99));

        // The page asks for another URL: Dart learns of the request before requestLoading names it.
        listen("WebResourceRequest.pigeon_newInstance");
        listen("WebViewClient.requestLoading");
        host("WebViewClient.pigeon_defaultConstructor", 2);
        host("WebView.setWebViewClient", new Id(1), new Id(2));
        // The shown client receives a main-frame GET for /b with a gesture.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://example.org/b"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
        });
        // Waits up to 2 s for both callbacks; the exact list assertion below checks them.
        Dart.idleUntil(() -> toDart.size() == 2, 2000);
        // The request is sent to Dart as a new instance before requestLoading refers to it. Its
        // identifier, 65536, is the one the host assigned to it, and it is listed after the client
        // #2 and the WebView #1.
        assertEquals(Arrays.asList(
                "WebResourceRequest.pigeon_newInstance [65536, https://example.org/b, true, false, true, GET, {Accept=text/html}]",
                "WebViewClient.requestLoading [#2, #1, #65536]"), toDart);
    }

    @Test
    public void pageMessagesAndDownloadsReachDartUntilDartDropsTheChannel() {
        listen("JavaScriptChannel.postMessage");
        listen("DownloadListener.onDownloadStart");
        host("WebView.pigeon_defaultConstructor", 1);
        // "Bridge" is the name under which the channel is added as the page's JavaScript
        // interface.
        host("JavaScriptChannel.pigeon_defaultConstructor", 2, "Bridge");
        host("WebView.addJavaScriptChannel", new Id(1), new Id(2));
        host("DownloadListener.pigeon_defaultConstructor", 3);
        host("WebView.setDownloadListener", new Id(1), new Id(3));
        WebView web = viewOf(1);

        ((JavaScriptChannel) shadowOf(web).getJavascriptInterface("Bridge")).postMessage("solved");
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.org/f.apk", "UA", "attachment", "application/zip", 42L);
        Dart.idleUntil(() -> toDart.size() == 2, 2000);
        assertEquals(Arrays.asList(
                "JavaScriptChannel.postMessage [#2, solved]",
                "DownloadListener.onDownloadStart [#3, https://example.org/f.apk, UA, attachment, application/zip, 42]"), toDart);

        // After Dart drops its reference to channel #2, later page messages are no longer
        // forwarded. The zero-timeout idle lets queued work run before the size stays at 2.
        host("PigeonInternalInstanceManager.removeStrongReference", 2);
        ((JavaScriptChannel) shadowOf(web).getJavascriptInterface("Bridge")).postMessage("late");
        Dart.idleUntil(() -> false, 0);
        assertEquals(2, toDart.size());
    }

    /** The core calls the presenter from its own thread while the screen's main looper runs. */
    private static boolean fromCore(Callable<Boolean> call) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        assertTrue(Dart.idleUntil(task::isDone, 5000));
        return task.get();
    }

    private static String override() {
        ProxyConfig config = ProxyController.getInstance().getProxyOverride();
        // The URL of the first proxy rule, or null when no override is set.
        return config == null ? null : config.getProxyRules().get(0).getUrl();
    }

    private static boolean listening(String url) {
        String[] hostPort = url.substring("http://".length()).split(":");
        try (Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void captchaProxyHoldsTheWebViewUntilTheLastRelease() throws Exception {
        CaptchaHost core = CaptchaHost.INSTANCE;
        // Two captchas ask at once: the second asks while the first waits for the main thread.
        FutureTask<Boolean> first = new FutureTask<>(core::acquireCaptchaProxy);
        Thread firstThread = new Thread(first);
        firstThread.start();
        // Polls up to 500 × 10 ms for the first acquire to block in a timed wait. The second
        // acquire then runs while the first is still pending, and both succeed.
        for (int i = 0; i < 500 && firstThread.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
        assertTrue(fromCore(core::acquireCaptchaProxy));
        assertTrue(first.get());
        String proxy = override();
        assertTrue(proxy, proxy.startsWith("http://127.0.0.1:") && listening(proxy));
        // Two acquires need two releases. The first release leaves the same override and a
        // listening proxy; only the second clears it and closes the port.
        fromCore(() -> { core.releaseCaptchaProxy(); return true; });
        assertEquals(proxy, override());
        assertTrue(listening(proxy));
        fromCore(() -> { core.releaseCaptchaProxy(); return true; });
        assertNull(override());
        assertFalse(listening(proxy));
    }

    @Test
    public void signInTunnelTakesTheWebViewAndKeepsTheCaptchaProxyOff() throws Exception {
        server = new ServerSocket(0);
        Map<?, ?> reply = (Map<?, ?>) dart.call(Dart.VPN, "authTunnelStart",
                Map.of("link", "vless://id@127.0.0.1:" + server.getLocalPort() + "#Home", "name", "Home"));
        assertEquals(reply.toString(), true, reply.get("ok"));
        // The reply's detail is the host:port of the tunnel's local proxy, which becomes the
        // WebView override.
        String proxy = "http://" + reply.get("detail");
        assertEquals(proxy, override());
        // While the tunnel holds the override, a captcha acquire returns false and leaves the
        // override untouched.
        assertFalse(fromCore(CaptchaHost.INSTANCE::acquireCaptchaProxy));
        assertEquals(proxy, override());
        dart.call(Dart.VPN, "authTunnelStop", null);
        assertNull(override());
    }

    @Test
    public void firstCoreCallSetsTheCrashLogAndGeoDirUnderTheDataDir() throws Exception {
        server = new ServerSocket(0);
        // Any first core call will do; here the link has no name fragment and the name is empty.
        dart.call(Dart.VPN, "authTunnelStart",
                Map.of("link", "vless://id@127.0.0.1:" + server.getLocalPort(), "name", ""));
        JSONObject stats = new JSONObject(Slcore.statsJSON());
        JSONObject settings = stats.getJSONObject("settings");
        File crashLog = new File(settings.getString("crash_log"));
        // Set once for the process, on the data dir the first screen gave: a file beside the geo dir.
        assertEquals("native_crash.log", crashLog.getName());
        assertTrue(new File(crashLog.getParentFile(), "geo").isDirectory());
        // The first core call also registered the captcha presenter, which the stats report.
        assertTrue(stats.getBoolean("captcha_presenter"));
    }
}
