package app.vpn;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import slcore.Slcore;

// Off the UI thread, answered true/false on the main thread: kind 6 reports a blocked host to
// the core's block stats (host, road, kind); kind 7 plants an old subscription (context or null,
// body, url) for the oldSubscription check.
public final class RecordTask implements Runnable {
    public final int kind;
    public final Object first;
    public final String second;
    public final String third;
    public final MethodChannel.Result callback;

    public RecordTask(Object first, String second, String third, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean ok = false;
        switch (kind) {
            case 6:
                try {
                    SlcoreBridge.init();
                    Slcore.blockStatsReport((String) first, second, third);
                    ok = true;
                } catch (Throwable ignored) {
                }
                VpnState.mainHandler.post(new BackgroundTask(callback, ok, 6));
                return;
            default:
                // No screen, no context: nothing is planted.
                Context context = (Context) first;
                if (context != null) {
                    try {
                        LastConnectionStore.plantOldSubscription(context, second, third);
                        ok = true;
                    } catch (Throwable ignored) {
                    }
                }
                VpnState.mainHandler.post(new BackgroundTask(callback, ok, 7));
                return;
        }
    }
}
