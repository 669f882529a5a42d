package app.vpn;

import android.content.Context;
import android.net.VpnService;

import io.flutter.plugin.common.MethodChannel;

import app.webview.CallbackTask;
import xyz.telvotra.app.vless.VlessVpnService;

import kotlin.Pair;

/**
 * Runs one connect attempt on a worker thread, then hands the result to the callback on the main
 * thread.
 */
public final class ConnectTask implements Runnable {
    public final Context context;
    public final String profile;
    public final String callLink;
    public final AppSplit split;
    public final long timeoutMs;
    public final String sessionTag;
    public final boolean useVk;
    public final long episode;
    public final MethodChannel.Result callback;

    public ConnectTask(Context context, String profile, String callLink, AppSplit split, long timeoutMs, String sessionTag, boolean useVk, long episode, MethodChannel.Result callback) {
        this.context = context;
        this.profile = profile;
        this.callLink = callLink;
        this.split = split;
        this.timeoutMs = timeoutMs;
        this.sessionTag = sessionTag;
        this.useVk = useVk;
        this.episode = episode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String profile = this.profile;
        String callLink = this.callLink;
        AppSplit split = this.split;
        long timeoutMs = this.timeoutMs;
        String sessionTag = this.sessionTag;
        boolean useVk = this.useVk;
        long episode = this.episode;

        Pair result;
        try {
            VlessVpnService service = VpnState.startVpnServiceAndWait(context);
            if (service == null) {
                Boolean ok = Boolean.FALSE;
                result = new Pair(ok, "VPN-сервис не запустился");
            } else {
                // The check passed here is true only while supersedeCount still equals episode, so
                // it turns false once another screen takes over.
                result = VlessVpnService.connectGuarded(service, profile, callLink, split, timeoutMs, sessionTag, null, useVk, new TunAddrCall(episode, 0), 32);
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
                // A non-null intent from prepare means consent is not yet given; if prepare
                // throws, errorCode stays empty.
                if (VpnService.prepare(context) != null) errorCode = "E_VPN_CONSENT_MISSING";
            } catch (Throwable ignored) {}
        }

        // Posted to the main handler, so the callback always runs on the main thread.
        VpnState.mainHandler.post(new CallbackTask(callback, result, errorCode, 9));
    }
}
