// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.common.FlutterException,
// the error envelope of a method call.
package io.flutter.plugin.common;

/** Thrown by decodeEnvelope for an error envelope. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
