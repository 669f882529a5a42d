package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import android.content.ContextWrapper;
import android.util.Log;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.vless.VlessVpnService;

import app.vpn.HotspotProxy;
import app.vpn.LastConnectionStore;
import app.vpn.ReviveWatchTask;

// Kind 0 switches the hotspot proxy off the UI thread and then answers the result;
// otherwise it logs a revive attempt of the VPN service and schedules another one
// while the VPN is still wanted.
public final class ReviveTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final boolean force;
    public final Object reason;

    public ReviveTask(ContextWrapper contextWrapper, boolean z, Object obj, int i) {
        this.kind = i;
        this.context = contextWrapper;
        this.force = z;
        this.reason = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.context;
                boolean z = this.force;
                Result methodResult = (Result) this.reason;
                try {
                    // A failure is ignored and the result is still answered.
                    HotspotProxy.setEnabled(mainActivity, z);
                } catch (Throwable unused) {
                }
                // ProbeTask kind 0 answers null, so the caller learns only that the call finished,
                // not whether it took effect.
                mainActivity.runOnUiThread(new ProbeTask(methodResult, 0));
                return;
            default:
                VlessVpnService vlessVpnService = (VlessVpnService) this.context;
                boolean z2 = this.force;
                String str = (String) this.reason;
                // When force is set this only logs and schedules nothing.
                if (z2) {
                    Log.i("Sl2Vless", "revive: up");
                    return;
                } else if (!LastConnectionStore.wantsVpnOn(vlessVpnService) || VlessVpnService.connectSuppressed) {
                    return;
                } else {
                    // The attempt counter is read from the stored prefs and written back, one
                    // higher for each failed try.
                    int prefInt = LastConnectionStore.prefs(vlessVpnService).getInt("sl2_revive_attempts", 0) + 1;
                    LastConnectionStore.setReviveAttempts(vlessVpnService, prefInt);
                    Log.i("Sl2Vless", "revive try " + prefInt + " failed: " + str);
                    // Only every 200th try (200, 400, ...) warns, which keeps the log short during
                    // a long outage.
                    if (prefInt % 200 == 0) {
                        Log.w("Sl2Vless", "revive: " + prefInt + " tries without a tunnel, still trying");
                    }
                    // Each failure schedules another attempt, so the loop stops only through the
                    // checks above.
                    vlessVpnService.workerHandler.post(new ReviveWatchTask(vlessVpnService, false, false, "retry"));
                    return;
                }
        }
    }
}
