package app.vpn;

import app.exit.SlcoreTask;

import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import slcore.Slcore;

// Off the UI thread: kind 0 opens a return hold, kind 1 runs a speed test, kind 2 warms a link up.
// The core's JSON, or "" on failure, is answered on the main thread.
public final class NativeCallTask implements Runnable {
    public final int kind;
    public final String link;
    public final String id;
    public final MethodChannel.Result callback;

    public NativeCallTask(String link, String id, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.link = link;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String json = "";
        try {
            SlcoreBridge.init();
            // Only the first parsed link is used, as in returnProof.
            String first = CollectionsKt.firstOrNull(VpnUtil.parseLinks(CollectionsKt.listOf(link)));
            if (first == null) first = "";
            switch (kind) {
                case 0:
                    json = Slcore.returnHoldOpenJSON(first, id);
                    break;
                case 1:
                    json = Slcore.speedTestJSON(first, id);
                    break;
                default:
                    json = Slcore.warmupJSON(first, id);
                    break;
            }
            if (json == null) json = "";
        } catch (Throwable ignored) {
        }
        VpnState.mainHandler.post(new SlcoreTask(callback, json, kind == 0 ? 13 : kind == 1 ? 15 : 16));
    }
}
