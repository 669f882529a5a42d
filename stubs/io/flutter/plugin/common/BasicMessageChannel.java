// Stand-in for Flutter's embedding (not served by a reachable registry): io.flutter.plugin.common.BasicMessageChannel,
// codec-typed messages over a BinaryMessenger (the channel kind pigeon uses).
package io.flutter.plugin.common;

import android.util.Log;
import java.nio.ByteBuffer;

/** Sends messages of type T to the other side and answers the ones it sends on this channel. */
public final class BasicMessageChannel<T> {
    private static final String TAG = "BasicMessageChannel#";
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    /** The task queue is accepted for the real signature; handlers run on the sending thread. */
    public BasicMessageChannel(
            BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    /** The callback gets the other side's answer, or null when nothing handles the channel. */
    public void send(T message, final Reply<T> callback) {
        messenger.send(
                name,
                codec.encodeMessage(message),
                callback == null ? null : new IncomingReplyHandler(callback));
    }

    /** Answers the other side's messages on this channel with the handler; null removes it. */
    public void setMessageHandler(final MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingMessageHandler(handler));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    private final class IncomingReplyHandler implements BinaryMessenger.BinaryReply {
        private final Reply<T> callback;

        IncomingReplyHandler(Reply<T> callback) {
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            try {
                callback.reply(codec.decodeMessage(reply));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message reply", e);
            }
        }
    }

    private final class IncomingMessageHandler implements BinaryMessenger.BinaryMessageHandler {
        private final MessageHandler<T> handler;

        IncomingMessageHandler(MessageHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply callback) {
            try {
                handler.onMessage(
                        codec.decodeMessage(message),
                        new Reply<T>() {
                            @Override
                            public void reply(T reply) {
                                callback.reply(codec.encodeMessage(reply));
                            }
                        });
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message", e);
                callback.reply(null);
            }
        }
    }
}
