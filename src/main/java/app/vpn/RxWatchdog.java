/*
 * Runnable with two roles chosen by constructor. The (episode, phase) form sends a phase event
 * with the phase text to the screen channel. The (service, episode) form polls the engine's status
 * JSON once per second for one connect episode. Once any bytes have arrived, the poll marks the
 * monitor as running and posts stall events to the main thread. If the state is no longer
 * connected, it hands the last error and the exit-fault field to the service's worker as a VpnTask
 * and stops. It also stops when the engine stops, when connectEpoch moves to another episode, or
 * on interrupt.
 */
package app.vpn;

import org.json.JSONObject;

import xyz.telvotra.app.vless.VlessVpnService;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RxWatchdog implements Runnable {
    public final int kind;
    public final long episode;
    public final Object payload;

    public RxWatchdog(long episode, String phase) {
        this.kind = 0;
        this.episode = episode;
        this.payload = phase;
    }

    public RxWatchdog(VlessVpnService service, long episode) {
        this.kind = 1;
        this.payload = service;
        this.episode = episode;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                long episode = this.episode;
                String detail = (String) this.payload;
                MethodChannel sink = VpnState.eventSink;
                if (sink != null) {
                    Pair[] pairs = new Pair[3];
                    pairs[0] = new Pair("kind", "phase");
                    pairs[1] = new Pair("episode", episode);
                    pairs[2] = new Pair("detail", detail);
                    sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
                }
                return;
            }
            default: {
                // Polls the engine status once a second while this episode is current.
                VlessVpnService service = (VlessVpnService) this.payload;
                long episode = this.episode;
                try {
                    boolean zeroStall = false;
                    // The condition is checked before each sleep, so after connectEpoch changes
                    // (to -1 on a takeover, for example) the loop ends at the next check, after at
                    // most one more status read.
                    while (service.engineRunning && service.connectEpoch == episode) {
                        Thread.sleep(1000L);
                        JSONObject status = service.readStatusJson();
                        // A missing status skips this round and leaves zeroStall as it was.
                        if (status == null) continue;
                        if (status.optLong("rx_bytes", 0) > 0) {
                            // monitorRunning is only ever set here, never cleared.
                            service.monitorRunning = true;
                        }
                        if (!Intrinsics.areEqual(status.optString("state"), "connected")) {
                            String lastErr = status.optString("last_err");
                            String vkExitFault = status.optString("vk_exit_fault");
                            service.workerHandler.post(new VpnTask(service, episode, lastErr, vkExitFault, 2));
                            return;
                        }
                        long stallMs = status.optLong("rx_stall_ms", 0);
                        // zeroStall holds whether the previous round saw a stall, so one extra
                        // event with ms 0 marks the end of a stall. Example: stall values 0, 1500,
                        // 0, 0 post events for 1500 and for the first 0 only.
                        if (stallMs > 0 || zeroStall) {
                            VpnState.mainHandler.post(new StallEventTask(episode, stallMs));
                        }
                        zeroStall = stallMs > 0;
                    }
                } catch (InterruptedException ignored) {
                }
                return;
            }
        }
    }
}
