// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.embedding.engine.dart.DartExecutor,
// here an in-process messenger with two ends, the app's (this object) and the Dart side's (getDartMessenger()).
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The engine's messenger. A message sent on one end to a channel goes to the handler registered
 * under that channel on the other end, on the calling thread, and that handler's reply goes back
 * to the sender's BinaryReply; with no handler there the reply is null at once. As in Flutter, the
 * bytes of a sent buffer are those from 0 to its position, and the receiver gets them in a direct
 * buffer at position 0.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final End appEnd = new End();
    private final End dartEnd = new End();

    public DartExecutor() {
        appEnd.peer = dartEnd;
        dartEnd.peer = appEnd;
    }

    /** The messenger of the app side: this object. */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Stand-in only: the Dart side's end, for a host or a test that plays the Dart app. */
    public BinaryMessenger getDartMessenger() {
        return dartEnd;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        appEnd.send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        appEnd.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        appEnd.setMessageHandler(channel, handler);
    }

    /** Drops the handlers of both ends, as the engine does when it is destroyed. */
    public void onDetachedFromJNI() {
        appEnd.clearHandlers();
        dartEnd.clearHandlers();
    }

    private static ByteBuffer copyOf(ByteBuffer sent) {
        if (sent == null) {
            return null;
        }
        final int size = sent.position();
        final ByteBuffer received = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            received.put(i, sent.get(i));
        }
        return received;
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End peer;

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, final BinaryReply callback) {
            final BinaryMessageHandler handler;
            synchronized (peer.handlers) {
                handler = peer.handlers.get(channel);
            }
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            final Reply reply = new Reply(callback);
            try {
                handler.onMessage(copyOf(message), reply);
            } catch (Exception ex) {
                Log.e(TAG, "Uncaught exception in binary message listener", ex);
                if (!reply.done.get()) {
                    reply.reply(null);
                }
            }
        }

        private void clearHandlers() {
            synchronized (handlers) {
                handlers.clear();
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            synchronized (handlers) {
                if (handler == null) {
                    handlers.remove(channel);
                } else {
                    handlers.put(channel, handler);
                }
            }
        }
    }

    /** Passes one reply back to the sender; a second reply throws, as in Flutter. */
    private static final class Reply implements BinaryReply {
        private final BinaryReply callback;
        private final AtomicBoolean done = new AtomicBoolean(false);

        Reply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (callback != null) {
                callback.reply(copyOf(reply));
            }
        }
    }
}
