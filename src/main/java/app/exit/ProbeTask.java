package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Debug;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

import app.vpn.SlcoreBridge;
import app.vpn.VpnState;

import calls.ConstantSupplier;

// Status probes: kinds 1 to 5 do their work off the UI thread and post the answer back
// through VpnState.mainHandler; kinds 0, 6 and 7 answer null.
public final class ProbeTask implements Runnable {
    public final int kind;
    public final Result callback;

    public ProbeTask(Result methodResult, int i) {
        this.kind = i;
        this.callback = methodResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int totalPss;
        switch (kind) {
            case 0:
                Result methodResult = this.callback;
                methodResult.success(null);
                return;
            case 1:
                Result methodResult2 = this.callback;
                try {
                    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(memoryInfo);
                    // getTotalPss reports kilobytes; the reply is whole megabytes.
                    totalPss = memoryInfo.getTotalPss() / 1024;
                } catch (Throwable unused) {
                    // On failure 0 is answered.
                    totalPss = 0;
                }
                VpnState.mainHandler.post(new ResultPoster(methodResult2, totalPss, 1));
                return;
            case 2:
                Result methodResult3 = this.callback;
                String str = "";
                try {
                    // If the call throws or times out, the empty string is answered. Kind 21
                    // passes it on.
                    str = (String) SlcoreBridge.callWithTimeout(10000L, new ConstantSupplier(3));
                } catch (Throwable unused2) {
                }
                VpnState.mainHandler.post(new SlcoreTask(methodResult3, str, 21));
                return;
            case 3:
                Result methodResult4 = this.callback;
                String str3 = "";
                try {
                    // This call runs without a timeout, unlike kinds 2 and 4.
                    str3 = Slcore.ruHopStatusJSON();
                } catch (Throwable unused3) {
                }
                VpnState.mainHandler.post(new SlcoreTask(methodResult4, str3, 9));
                return;
            case 4:
                Result methodResult5 = this.callback;
                try {
                    // The outcome is ignored. ProbeTask kind 7 answers null either way.
                    SlcoreBridge.callWithTimeout(5000L, new ConstantSupplier(2));
                } catch (Throwable unused4) {
                }
                VpnState.mainHandler.post(new ProbeTask(methodResult5, 7));
                return;
            case 5:
                Result methodResult6 = this.callback;
                String str4 = "";
                VlessVpnService vlessVpnService = VlessVpnService.instance;
                if (vlessVpnService != null) {
                    // No service instance, or a null from statsJson, answers an empty string.
                    str4 = SlcoreBridge.statsJson(vlessVpnService.usingVkLane);
                    if (str4 == null) {
                        str4 = "";
                    }
                }
                VpnState.mainHandler.post(new SlcoreTask(methodResult6, str4, 19));
                return;
            case 6:
                Result methodResult7 = this.callback;
                methodResult7.success(null);
                return;
            default:
                Result methodResult8 = this.callback;
                methodResult8.success(null);
                return;
        }
    }
}
