// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.embedding.android.FlutterActivity,
// the Activity that hosts the Flutter screens, reduced to the life of its engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Creates its FlutterEngine in onCreate, shows a FlutterView and hands the engine to
 * configureFlutterEngine, where a subclass registers its channels; onDestroy hands it to
 * cleanUpFlutterEngine and destroys it.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        setContentView(new FlutterView(this));
        configureFlutterEngine(flutterEngine);
    }

    /** The engine of this activity; null before onCreate and after onDestroy. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlutterEngine engine = flutterEngine;
        if (engine != null) {
            cleanUpFlutterEngine(engine);
            engine.destroy();
            flutterEngine = null;
        }
    }
}
