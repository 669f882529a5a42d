/*
 * Sends one stall event for an episode to the current screen's channel, with the stall length in
 * milliseconds under "ms" in place of a detail. RxWatchdog posts this task to the main handler,
 * and the event is dropped when no channel is set.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class StallEventTask implements Runnable {
    public final long episode;
    public final long ms;

    public StallEventTask(long episode, long ms) {
        this.episode = episode;
        this.ms = ms;
    }

    @Override
    public final void run() {
        MethodChannel sink = VpnState.eventSink;
        if (sink != null) {
            Pair[] pairs = new Pair[3];
            pairs[0] = new Pair("kind", "stall");
            pairs[1] = new Pair("episode", episode);
            pairs[2] = new Pair("ms", ms);
            sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
        }
    }
}
