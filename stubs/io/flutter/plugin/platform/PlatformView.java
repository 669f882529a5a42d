// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.platform.PlatformView,
// an Android view shown inside the Flutter screen.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    /** The view to embed. */
    View getView();

    /** Called when the view is removed from the screen; releases what it holds. */
    void dispose();
}
