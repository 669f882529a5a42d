/*
 * Holds the proxy API registrar and builds FlutterWebView instances with it. create snapshots the
 * display listeners registered on the DisplayManager before and after constructing the WebView.
 * Any listener that appeared in between is unregistered and placed behind a single
 * DisplayListenerForwarder, so those listeners still get display events through one registration.
 */
package app.webview;

import android.content.Context;
import android.hardware.display.DisplayManager;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class PlatformViewFactory {
    /**
     * Shared by everything built from this factory. FlutterWebView, DownloadListenerAdapter and
     * JavaScriptChannel all reach the context or post tasks through it.
     */
    public final ProxyApiContext pigeonRegistrar;

    /**
     * Every value of kind takes the same path: the registrar is checked under the name
     * "pigeonRegistrar" and then stored, so kind never changes the result.
     */
    public PlatformViewFactory(ProxyApiContext pigeonRegistrar, int kind) {
        // checkNotNullParameter throws before the field is assigned, so no factory is ever built
        // with a null registrar.
        switch (kind) {
            case 1:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 2:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 3:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 4:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 5:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 6:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 7:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 8:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 9:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 10:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 11:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 12:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 13:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            case 14:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
            default:
                Intrinsics.checkNotNullParameter(pigeonRegistrar, "pigeonRegistrar");
                this.pigeonRegistrar = pigeonRegistrar;
                return;
        }
    }

    public FlutterWebView create() {
        DisplayManager displayManager = (DisplayManager)
                this.pigeonRegistrar.context
                        .getSystemService(Context.DISPLAY_SERVICE);
        // The first snapshot is taken before the WebView exists, so the difference computed below
        // holds only listeners registered during its construction. If the first snapshot holds A
        // and B and the second holds A, B and C, only C is moved. removeAll drops every element
        // equal to one in the first snapshot, duplicates included.
        ArrayList<DisplayManager.DisplayListener> listenersBefore =
                DisplayListenerProxy.yoinkDisplayListeners(displayManager);
        FlutterWebView flutterWebView = new FlutterWebView(this);
        ArrayList<DisplayManager.DisplayListener> webViewListeners =
                DisplayListenerProxy.yoinkDisplayListeners(displayManager);
        webViewListeners.removeAll(listenersBefore);
        // Listeners added while creating the WebView are moved behind a forwarder.
        if (!webViewListeners.isEmpty()) {
            // The forwarder is registered with a null handler, so its events arrive on the looper
            // of the thread that called create.
            Iterator<DisplayManager.DisplayListener> it = webViewListeners.iterator();
            while (it.hasNext()) {
                // Every moved listener is unregistered before the forwarder is registered, so none
                // of them gets an event both directly and through the forwarder.
                displayManager.unregisterDisplayListener(it.next());
            }
            // A mode 0 forwarder passes added and removed events to every listener in
            // webViewListeners. It passes changed events only while getDisplay still returns
            // the display.
            displayManager.registerDisplayListener(
                    new DisplayListenerForwarder(webViewListeners, displayManager, 0),
                    null);
        }
        // When no new listener appeared, no forwarder is added. The WebView is returned either
        // way.
        return flutterWebView;
    }
}
