/*
 * Whatever happens inside the try, including a throw from SlcoreBridge.init or the race, exactly
 * one SlcoreTask of kind 17 is posted to VpnState.mainHandler, so the Flutter result is completed
 * on the main thread.
 */
package app.vpn;

import android.app.Activity;

import java.util.List;

import app.exit.SlcoreTask;

import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

// Races the given links off the UI thread, skipping the named ids, and answers the core's race
// JSON ("" on failure) on the main thread.
public final class RaceTask implements Runnable {
    public final Activity activity;
    public final List<String> links;
    public final long timeoutMs;
    public final List<String> skipNames;
    public final MethodChannel.Result callback;

    public RaceTask(Activity activity, List<String> links, long timeoutMs, List<String> skipNames, MethodChannel.Result callback) {
        this.activity = activity;
        this.links = links;
        this.timeoutMs = timeoutMs;
        this.skipNames = skipNames;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String json = "";
        try {
            SlcoreBridge.init();
            // The parsed links are joined one per line, with limit -1 so none is cut off.
            String lines = CollectionsKt.joinToString(VpnUtil.parseLinks(links), "\n", "", "", -1, "...", null);
            json = VpnUtil.buildRaceConfig(lines, timeoutMs, skipNames, new NoopSignal(), new NoopSignalAlt());
            if (json == null) json = "";
        } catch (Throwable ignored) {
        }
        // Posted outside the try, so a failure still answers, with "".
        VpnState.mainHandler.post(new SlcoreTask(callback, json, 17));
    }
}
