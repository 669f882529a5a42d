/*
 * Sends one of three fault events for a connect episode to the current screen's channel, chosen by
 * kind. Kind 0 sends vkExitFault, kind 1 sends died with a detail saying the core stopped passing
 * data, and any other kind sends vkNoRx with an empty detail. Each event is a map of kind, episode
 * and detail, passed to the channel's "event" method with no result handler. Nothing is sent while
 * no screen channel is set.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class FaultEventTask implements Runnable {
    public final int kind;
    public final long episode;

    /**
     * The arguments come as episode, then kind, the reverse of the field order.
     */
    public FaultEventTask(long episode, int kind) {
        this.kind = kind;
        this.episode = episode;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MethodChannel sink = VpnState.eventSink;
                if (sink != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("kind", "vkExitFault");
                    pairs[1] = new Pair("episode", episode);
                    pairs[2] = new Pair("detail", "437 серия");
                    sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
                }
                return;
            }
            case 1: {
                MethodChannel sink = VpnState.eventSink;
                if (sink != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("kind", "died");
                    pairs[1] = new Pair("episode", episode);
                    pairs[2] = new Pair("detail", "ядро перестало передавать данные");
                    sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
                }
                return;
            }
            default: {
                MethodChannel sink = VpnState.eventSink;
                if (sink != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("kind", "vkNoRx");
                    pairs[1] = new Pair("episode", episode);
                    pairs[2] = new Pair("detail", "");
                    sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
                }
                return;
            }
        }
    }
}
