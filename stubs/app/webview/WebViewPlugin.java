// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * The plugin's entry point: registers the platform view "plugins.flutter.io/webview" and the
 * pigeon host handlers that create the WebView, its clients and listeners for Dart and act on
 * them.
 */
public final class WebViewPlugin {
    private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    private interface HostCall {
        Object call(List<Object> args) throws Exception;
    }

    private WebViewPlugin() {}

    /** Called once the engine is configured; context should be the activity that shows the views. */
    public static ProxyApiContext register(Context context, BinaryMessenger messenger, PlatformViewRegistry registry) {
        ProxyApiContext registrar = new ProxyApiContext(messenger, context);
        registry.registerViewFactory("plugins.flutter.io/webview", new PlatformViewRouter(registrar.instanceManager));
        setUp(registrar);
        return registrar;
    }

    /**
     * Only some of the plugin's host APIs are set up here, so a call on any other of its channels,
     * such as WebView.evaluateJavascript, finds no handler.
     */
    private static void setUp(ProxyApiContext registrar) {
        final InstanceManager instances = registrar.instanceManager;
        // All the ProxyApi kinds store the registrar the same way, so one serves every API.
        final PlatformViewFactory api = new PlatformViewFactory(registrar, 0);

        handle(registrar, "PigeonInternalInstanceManager.removeStrongReference", args -> {
            instances.remove(id(args.get(0)));
            return null;
        });
        handle(registrar, "PigeonInternalInstanceManager.clear", args -> {
            instances.clear();
            return null;
        });

        handle(registrar, "WebView.pigeon_defaultConstructor", args -> {
            instances.addDartCreatedInstance(api.create(), id(args.get(0)));
            return null;
        });
        handle(registrar, "WebView.settings", args -> {
            instances.addDartCreatedInstance(((WebView) args.get(0)).getSettings(), id(args.get(1)));
            return null;
        });
        handle(registrar, "WebView.loadUrl", args -> {
            ((WebView) args.get(0)).loadUrl((String) args.get(1), (Map<String, String>) args.get(2));
            return null;
        });
        handle(registrar, "WebView.setWebViewClient", args -> {
            ((WebView) args.get(0)).setWebViewClient((WebViewClient) args.get(1));
            return null;
        });
        handle(registrar, "WebView.setWebChromeClient", args -> {
            ((WebView) args.get(0)).setWebChromeClient((WebChromeClient) args.get(1));
            return null;
        });
        handle(registrar, "WebView.addJavaScriptChannel", args -> {
            JavaScriptChannel channel = (JavaScriptChannel) args.get(1);
            ((WebView) args.get(0)).addJavascriptInterface(channel, channel.channelName);
            return null;
        });
        handle(registrar, "WebView.removeJavaScriptChannel", args -> {
            ((WebView) args.get(0)).removeJavascriptInterface((String) args.get(1));
            return null;
        });
        handle(registrar, "WebView.setDownloadListener", args -> {
            ((WebView) args.get(0)).setDownloadListener((DownloadListener) args.get(1));
            return null;
        });
        handle(registrar, "WebView.destroy", args -> {
            ((WebView) args.get(0)).destroy();
            return null;
        });
        handle(registrar, "WebSettings.setJavaScriptEnabled", args -> {
            ((WebSettings) args.get(0)).setJavaScriptEnabled((Boolean) args.get(1));
            return null;
        });

        handle(registrar, "JavaScriptChannel.pigeon_defaultConstructor", args -> {
            instances.addDartCreatedInstance(new JavaScriptChannel((String) args.get(1), api), id(args.get(0)));
            return null;
        });
        handle(registrar, "DownloadListener.pigeon_defaultConstructor", args -> {
            instances.addDartCreatedInstance(new DownloadListenerAdapter(api), id(args.get(0)));
            return null;
        });
        handle(registrar, "WebViewClient.pigeon_defaultConstructor", args -> {
            instances.addDartCreatedInstance(new WebViewClientHost(api), id(args.get(0)));
            return null;
        });
        handle(registrar, "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading", args -> {
            ((WebViewClientHost) args.get(0)).returnValueForShouldOverrideUrlLoading = (Boolean) args.get(1);
            return null;
        });
        handle(registrar, "WebChromeClient.pigeon_defaultConstructor", args -> {
            instances.addDartCreatedInstance(new SecureWebChromeClient(), id(args.get(0)));
            return null;
        });

        handle(registrar, "ClientCertRequest.cancel", args -> {
            ((ClientCertRequest) args.get(0)).cancel();
            return null;
        });
        handle(registrar, "ClientCertRequest.ignore", args -> {
            ((ClientCertRequest) args.get(0)).ignore();
            return null;
        });
    }

    private static long id(Object value) {
        return ((Number) value).longValue();
    }

    /** One host handler: the reply is [result] on success and [code, message, details] on failure. */
    private static void handle(ProxyApiContext registrar, String method, HostCall hostCall) {
        BasicMessageChannel<Object> channel =
                new BasicMessageChannel<>(registrar.binaryMessenger, PREFIX + method, registrar.messageCodec());
        channel.setMessageHandler((message, reply) -> {
            List<Object> wrapped;
            try {
                wrapped = new ArrayList<>();
                wrapped.add(hostCall.call((List<Object>) message));
            } catch (PigeonError e) {
                wrapped = Arrays.asList(e.code, e.getMessage(), e.details);
            } catch (Throwable t) {
                Log.w("Sl2WebView", method + ": " + t);
                // The details hold only the cause, while the plugin's own error wrapping also
                // appends the stack trace to them, and it does not log the error as this stub
                // does.
                wrapped = Arrays.asList(t.getClass().getSimpleName(), t.toString(), "Cause: " + t.getCause());
            }
            reply.reply(wrapped);
        });
    }
}
