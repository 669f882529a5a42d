/*
 * Runs one connect attempt on a worker thread and hands its outcome back to the main thread. It
 * starts or reuses the VPN service and calls connectGuarded with the link, the routing, the app
 * split and a check that this screen still owns the VPN. A missing service or any thrown error
 * becomes a (false, message) pair. When the attempt failed, it also asks VpnService.prepare
 * whether consent is missing. It then posts the pair, the error code and the callback to the main
 * handler.
 */
package app.vpn;

import android.content.Context;
import android.net.VpnService;

import io.flutter.plugin.common.MethodChannel;

import app.webview.CallbackTask;
import xyz.telvotra.app.vless.VlessVpnService;

import kotlin.Pair;

public final class ConnectTask implements Runnable {
    public final Context context;
    public final String link;
    public final String routing;
    public final AppSplit split;
    public final long uiEpisode;
    public final String serverId;
    public final boolean silentCut;
    public final long supersedeAtCall;
    public final MethodChannel.Result callback;

    public ConnectTask(Context context, String link, String routing, AppSplit split, long uiEpisode, String serverId, boolean silentCut, long supersedeAtCall, MethodChannel.Result callback) {
        this.context = context;
        this.link = link;
        this.routing = routing;
        this.split = split;
        this.uiEpisode = uiEpisode;
        this.serverId = serverId;
        this.silentCut = silentCut;
        this.supersedeAtCall = supersedeAtCall;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String link = this.link;
        String routing = this.routing;
        AppSplit split = this.split;
        long uiEpisode = this.uiEpisode;
        String serverId = this.serverId;
        boolean silentCut = this.silentCut;
        long supersedeAtCall = this.supersedeAtCall;

        Pair result;
        try {
            // Blocks for up to about 3 seconds while it waits for the service instance; an
            // interrupt lands in the catch below as a failed attempt.
            VlessVpnService service = VpnState.startVpnServiceAndWait(context);
            if (service == null) {
                Boolean ok = Boolean.FALSE;
                result = new Pair(ok, "VPN-сервис не запустился");
            } else {
                // The check passed here is true only while supersedeCount still equals supersedeAtCall, so
                // it turns false once another screen takes over.
                result = VlessVpnService.connectGuarded(service, link, routing, split, uiEpisode, serverId, null, silentCut, new TunAddrCall(supersedeAtCall, 0), 32);
            }
        } catch (Throwable t) {
            Boolean ok = Boolean.FALSE;
            result = new Pair(ok, "ошибка подключения");
        }

        boolean connected = (Boolean) result.getFirst();
        String errorCode = "";

        // On failure, report whether the VPN consent is missing.
        if (!connected) {
            try {
                // prepare returns a non-null Intent only while the user has not granted VPN
                // consent, so a failure for that reason gets E_VPN_CONSENT_MISSING; an error from
                // this probe keeps the code empty.
                if (VpnService.prepare(context) != null) errorCode = "E_VPN_CONSENT_MISSING";
            } catch (Throwable ignored) {}
        }

        // The worker thread never answers the callback itself; the callback, pair and code go to
        // the main thread together.
        VpnState.mainHandler.post(new CallbackTask(callback, result, errorCode, 9));
    }
}
