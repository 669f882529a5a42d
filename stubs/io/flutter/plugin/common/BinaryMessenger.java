// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.common.BinaryMessenger,
// the byte-level channel between the app and the Dart side.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Sends binary messages to the other side on a named channel and receives the ones sent to this side.
 * As in Flutter, the bytes of a sent ByteBuffer are those from 0 to its position (a codec leaves the
 * position at the end of what it wrote).
 */
public interface BinaryMessenger {

    /** Marker of the queue a handler runs on; the stand-in runs every handler on the sending thread. */
    interface TaskQueue {}

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Registers the handler for messages from the other side on the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        /** The reply of the other side, or null when it has no handler or answered nothing. */
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
