/*
 * Two unrelated jobs share one Runnable, picked by kind. For kind 0, context is the MainActivity
 * and reason is the Flutter result. For other kinds, context is the VPN service, on says whether
 * the tunnel came up, and reason is a failure text. The retry path counts attempts in
 * LastConnectionStore and hands off to ReviveWatchTask on the service's worker handler.
 */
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
    public final boolean on;
    public final Object reason;

    public ReviveTask(ContextWrapper context, boolean on, Object reason, int kind) {
        this.kind = kind;
        this.context = context;
        this.on = on;
        this.reason = reason;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.context;
                boolean enable = this.on;
                Result methodResult = (Result) this.reason;
                try {
                    // A failure to switch the proxy is swallowed; the result is still answered
                    // with null through ProbeTask kind 0.
                    HotspotProxy.setEnabled(mainActivity, enable);
                } catch (Throwable unused) {
                }
                mainActivity.runOnUiThread(new ProbeTask(methodResult, 0));
                return;
            default:
                VlessVpnService service = (VlessVpnService) this.context;
                boolean revived = this.on;
                String failure = (String) this.reason;
                // When revived is set this only logs and schedules nothing.
                if (revived) {
                    Log.i("Sl2Vless", "revive: up");
                    return;
                } else if (!LastConnectionStore.wantsVpnOn(service) || VlessVpnService.connectSuppressed) {
                    return;
                } else {
                    // The stored counter is read and incremented here before it is saved, so the
                    // first failed try logs 1.
                    int attempts = LastConnectionStore.prefs(service).getInt("sl2_revive_attempts", 0) + 1;
                    LastConnectionStore.setReviveAttempts(service, attempts);
                    Log.i("Sl2Vless", "revive try " + attempts + " failed: " + failure);
                    // Every 200th attempt, such as 200, 400 or 600, also logs a warning.
                    if (attempts % 200 == 0) {
                        Log.w("Sl2Vless", "revive: " + attempts + " tries without a tunnel, still trying");
                    }
                    // Each retry is posted as a separate worker-handler message instead of running
                    // inline.
                    service.workerHandler.post(new ReviveWatchTask(service, false, false, "retry"));
                    return;
                }
        }
    }
}
