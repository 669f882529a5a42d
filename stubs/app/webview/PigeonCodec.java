// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * The codec of the pigeon channels: the standard types as they are, the two enums by their raw
 * value, and every other object as the identifier it has in the instance manager. A request that
 * this side made and Dart has not seen is first introduced with its class's pigeon_newInstance.
 */
final class PigeonCodec extends StandardMessageCodec {
    private static final byte INSTANCE_TYPE = (byte) 128;
    private static final byte FILE_CHOOSER_MODE_TYPE = (byte) 129;
    private static final byte INSETS_TYPE_TYPE = (byte) 130;

    private final InstanceManager instanceManager;
    private final BinaryMessenger messenger;

    PigeonCodec(InstanceManager instanceManager, BinaryMessenger messenger) {
        this.instanceManager = instanceManager;
        this.messenger = messenger;
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof FileChooserMode) {
            stream.write(FILE_CHOOSER_MODE_TYPE);
            writeValue(stream, ((FileChooserMode) value).value);
        } else if (value instanceof InsetsType) {
            stream.write(INSETS_TYPE_TYPE);
            writeValue(stream, ((InsetsType) value).value);
        } else if (value == null
                || value instanceof Boolean
                || value instanceof Number
                || value instanceof CharSequence
                || value instanceof List
                || value instanceof Map
                || value.getClass().isArray()) {
            super.writeValue(stream, value);
        } else {
            boolean known = this.instanceManager.containsInstance(value);
            long identifier = this.instanceManager.addHostCreatedInstance(value);
            if (!known) newInstance(value, identifier);
            stream.write(INSTANCE_TYPE);
            writeValue(stream, identifier);
        }
    }

    /** Sent at once, so Dart has the instance before the message being encoded names it. */
    private void newInstance(Object value, long identifier) {
        List<Object> args = Arrays.asList(identifier);
        String api = "ClientCertRequest";
        if (value instanceof WebResourceRequest) {
            WebResourceRequest request = (WebResourceRequest) value;
            api = "WebResourceRequest";
            args = Arrays.asList(identifier, request.getUrl().toString(), request.isForMainFrame(),
                    request.isRedirect(), request.hasGesture(), request.getMethod(), request.getRequestHeaders());
        } else if (!(value instanceof ClientCertRequest)) {
            return;
        }
        new BasicMessageChannel<>(this.messenger,
                "dev.flutter.pigeon.webview_flutter_android." + api + ".pigeon_newInstance", this).send(args);
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case INSTANCE_TYPE:
                return this.instanceManager.getInstance(((Number) readValue(buffer)).longValue());
            case FILE_CHOOSER_MODE_TYPE: {
                Object raw = readValue(buffer);
                return raw == null ? null : FileChooserMode.ALL_MODES.ofRaw(((Number) raw).intValue());
            }
            case INSETS_TYPE_TYPE: {
                Object raw = readValue(buffer);
                return raw == null ? null : InsetsType.ALL_TYPES.ofRaw(((Number) raw).intValue());
            }
            default:
                return super.readValueOfType(type, buffer);
        }
    }
}
