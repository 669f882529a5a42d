// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.view.View;

import io.flutter.plugin.platform.PlatformView;

/** Shows a plain View as a platform view; the View's owner disposes of it. */
public final class ViewWrapper implements PlatformView {
    private final View view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public void dispose() {}
}
