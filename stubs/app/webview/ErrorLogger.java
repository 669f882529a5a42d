// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.util.Log;

/**
 * The failure of a callback to Dart that could not be sent (its native instance is not in the
 * instance manager). The callbacks ignore it, so it is logged and handed back as a failed Result.
 */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static Object report(String code, String message, String details) {
        PigeonError error = new PigeonError(code, message, details);
        Log.w("Sl2WebView", code + ": " + message);
        return ResultCompat.failure(error);
    }
}
