// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.embedding.android.FlutterView,
// the view that shows the Flutter screens and holds the platform views as children.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {

    public FlutterView(Context context) {
        super(context);
    }
}
