/*
 * Status probes behind Flutter method calls, selected by kind. Worker kinds catch every Throwable,
 * fall back to 0 or an empty string, and post a follow-up task that answers the result. Kind 4's
 * follow-up is a ProbeTask of kind 7, which answers null.
 */
package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Debug;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

import app.vpn.SlcoreBridge;
import app.vpn.VpnState;

import calls.CoreCall;

// Status probes: kinds 1 to 5 do their work off the UI thread and post the answer back
// through VpnState.mainHandler; kinds 0, 6 and 7 answer null.
public final class ProbeTask implements Runnable {
    public final int kind;
    public final Result callback;

    public ProbeTask(Result callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int pssMb;
        switch (kind) {
            case 0:
                // Kind 0 answers calls that return nothing, such as the hotspot switch in
                // ReviveTask.
                this.callback.success(null);
                return;
            case 1:
                Result pssResult = this.callback;
                try {
                    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(memoryInfo);
                    // getTotalPss reports kilobytes; the reply is whole megabytes.
                    pssMb = memoryInfo.getTotalPss() / 1024;
                } catch (Throwable unused) {
                    pssMb = 0;
                }
                // ResultPoster answers the Integer as is, e.g. 153600 kB of PSS is sent as 150; a
                // failure sends 0.
                VpnState.mainHandler.post(new ResultPoster(pssResult, pssMb, 1));
                return;
            case 2:
                Result repointResult = this.callback;
                String repointAnswer = "";
                try {
                    // The core call is bounded at 10 seconds; if it throws for any reason, the
                    // answer stays the empty string.
                    repointAnswer = (String) SlcoreBridge.callWithTimeout(10000L, new CoreCall(3));
                } catch (Throwable unused2) {
                }
                VpnState.mainHandler.post(new SlcoreTask(repointResult, repointAnswer, 21));
                return;
            case 3:
                Result hopStatusResult = this.callback;
                String hopStatus = "";
                try {
                    hopStatus = Slcore.ruHopStatusJSON();
                } catch (Throwable unused3) {
                }
                VpnState.mainHandler.post(new SlcoreTask(hopStatusResult, hopStatus, 9));
                return;
            case 4:
                Result forgetResult = this.callback;
                try {
                    // The call's return value is ignored, and the follow-up answers null whether
                    // it succeeded or not.
                    SlcoreBridge.callWithTimeout(5000L, new CoreCall(2));
                } catch (Throwable unused4) {
                }
                VpnState.mainHandler.post(new ProbeTask(forgetResult, 7));
                return;
            case 5:
                Result statsResult = this.callback;
                String stats = "";
                // With no service instance the stats answer stays empty; a null from statsJson is
                // also turned into an empty string.
                VlessVpnService service = VlessVpnService.instance;
                if (service != null) {
                    stats = SlcoreBridge.statsJson(service.usingVkLane);
                    if (stats == null) {
                        stats = "";
                    }
                }
                VpnState.mainHandler.post(new SlcoreTask(statsResult, stats, 19));
                return;
            case 6:
                this.callback.success(null);
                return;
            default:
                // Kind 7, and any other unknown kind, answers null.
                this.callback.success(null);
                return;
        }
    }
}
