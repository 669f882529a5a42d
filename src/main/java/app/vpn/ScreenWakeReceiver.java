/*
 * On every broadcast, whatever its action, posts a VpnWatchdog for the service onto the service's
 * worker handler. The check therefore runs on that handler's thread, not in onReceive.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import xyz.telvotra.app.vless.VlessVpnService;

public final class ScreenWakeReceiver extends BroadcastReceiver {
    public final VlessVpnService service;

    public ScreenWakeReceiver(VlessVpnService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(intent, "i");
        service.workerHandler.post(new VpnWatchdog(service, 7));
    }
}
