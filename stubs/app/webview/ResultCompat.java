// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import java.lang.reflect.Method;

import kotlin.ResultKt;

/**
 * Boxes a value or an error as a kotlin.Result, the argument the plugin's callbacks take. The box
 * method's name cannot be written in Java, so it is looked up once.
 */
final class ResultCompat {
    private static final Method BOX;

    static {
        try {
            BOX = kotlin.Result.class.getMethod("box-impl", Object.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ResultCompat() {}

    static Object success(Object value) {
        return box(value);
    }

    static Object failure(Throwable error) {
        return box(ResultKt.createFailure(error));
    }

    private static Object box(Object value) {
        try {
            return BOX.invoke(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
