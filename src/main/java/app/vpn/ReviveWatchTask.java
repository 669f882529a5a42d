/*
 * Arms a delayed reconnect for the VPN service and registers watchers while the reconnect waits.
 * It returns early unless the service is active, the user still wants the VPN on, connecting is
 * not suppressed, and no engine run or connect is in progress. Otherwise it reads the persisted
 * attempt count, picks a delay and reposts service.reviveTask on the worker handler. Under the
 * service lock it registers a NetworkWatcher and a ScreenWakeReceiver, each only if its field is
 * still null. The first time it is armed, it also schedules recheckTask two minutes out.
 */
package app.vpn;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import xyz.telvotra.app.vless.VlessVpnService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ReviveWatchTask implements Runnable {
    public final VlessVpnService service;
    public final boolean immediate;
    public final boolean fastFirst;
    public final String reason;

    public ReviveWatchTask(VlessVpnService service, boolean immediate, boolean fastFirst, String reason) {
        this.service = service;
        this.immediate = immediate;
        this.fastFirst = fastFirst;
        this.reason = reason;
    }

    // Schedules a reconnect with backoff and watches network and screen events meanwhile.
    @Override
    public final void run() {
        long delayMs;
        VlessVpnService service = this.service;
        boolean immediate = this.immediate;
        boolean fastFirst = this.fastFirst;
        String reason = this.reason;
        if (!service.serviceActive) {
            return;
        }
        if (!LastConnectionStore.wantsVpnOn(service) || VlessVpnService.connectSuppressed || service.engineRunning || service.connecting) {
            return;
        }
        boolean vkLane = Intrinsics.areEqual(LastConnectionStore.getReviveLane(service), "vk");
        int attempts = LastConnectionStore.prefs(service).getInt("sl2_revive_attempts", 0);
        if (immediate) {
            delayMs = 0;
        } else {
            long[] backoff = VpnUtil.BACKOFF_DELAYS_MS;
            // With immediate set, the delay is 0. With fastFirst and no attempts yet, the vk lane
            // uses BACKOFF_DELAYS_MS[0] and any other lane uses 1000 ms. Otherwise the attempt
            // count is clamped to 0..4 and used as the index, so attempt 7 uses backoff[4]. The
            // table therefore needs at least five entries.
            delayMs = (fastFirst && attempts <= 0) ? vkLane ? backoff[0] : 1000L : backoff[RangesKt.coerceIn(attempts, 0, 4)];
        }
        // Removing the pending task first leaves at most one reviveTask queued, so arming again
        // restarts the timer instead of stacking runs.
        service.workerHandler.removeCallbacks(service.reviveTask);
        service.reviving = true;
        // The absolute deadline is stored on the monotonic clock. For example, now = 50000 plus a
        // 1000 ms delay stores 51000, unaffected by wall-clock changes.
        service.reviveDelay = SystemClock.elapsedRealtime() + delayMs;
        service.workerHandler.postDelayed(service.reviveTask, delayMs);
        // The lock and the null checks make each registration happen once across repeated arms. A
        // register call that throws leaves its field null, so a later run tries again.
        synchronized (service) {
            if (service.reviveNetworkCallback == null) {
                ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
                NetworkWatcher callback = new NetworkWatcher(1, service);
                try {
                    service.lastHealthCheck = SystemClock.elapsedRealtime();
                    if (connectivity != null) {
                        // The request asks only for non-VPN networks with internet, so the
                        // service's own tunnel does not match it.
                        connectivity.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), callback);
                    }
                    service.reviveNetworkCallback = callback;
                } catch (Throwable error) {
                    Log.d("Sl2Swallow", "VlessVpnService:watchForRevive network: " + error.getClass().getSimpleName());
                }
            }
            if (service.networkReceiver == null) {
                ScreenWakeReceiver receiver = new ScreenWakeReceiver(service);
                IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
                intentFilter.addAction("android.intent.action.USER_PRESENT");
                try {
                    // From Android 13 the export flag can be passed explicitly.
                    // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        service.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        service.registerReceiver(receiver, intentFilter);
                    }
                    service.networkReceiver = receiver;
                } catch (Throwable error) {
                    Log.d("Sl2Swallow", "VlessVpnService:watchForRevive screen: " + error.getClass().getSimpleName());
                }
            }
        }
        service.setNotificationText("\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026", "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026");
        // A zero lastCheckAt means no recheck has been scheduled yet. Stamping it before posting
        // stops later arms from posting a second recheckTask.
        if (service.lastCheckAt == 0) {
            service.lastCheckAt = SystemClock.elapsedRealtime();
            service.workerHandler.postDelayed(service.recheckTask, 120000L);
        }
        // attempts + 1 is the number of this try. The delay is shown in whole seconds by integer
        // division, so 1500 ms logs as 1 s.
        Log.i("Sl2Vless", "revive armed (" + reason + "): try " + (attempts + 1) + " in " + delayMs / 1000 + " s");
    }
}
