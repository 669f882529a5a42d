package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.webkit.WebViewFeature;

import java.util.List;

import app.exit.SlcoreTask;
import app.webview.TaskRunnable;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

/**
 * Chosen by the constructor: kind 0 races AWG links, kind 1 starts the login (auth) tunnel and
 * points the WebView at it, kind 2 reports why the engine of an episode left "connected", stops it
 * and schedules a revive.
 */
public final class VpnTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long episode;
    public final Object first;
    public final Object second;
    public final MethodChannel.Result callback;

    public VpnTask(Activity activity, List<String> links, long timeoutMs, MethodChannel.Result callback) {
        this.kind = 0;
        this.owner = activity;
        this.episode = timeoutMs;
        this.first = links;
        this.second = null;
        this.callback = callback;
    }

    public VpnTask(Context context, long episode, StringLookup lookup, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.owner = context;
        this.episode = episode;
        this.first = lookup;
        this.second = null;
        this.callback = callback;
    }

    public VpnTask(VlessVpnService service, long episode, String lastErr, String vkExitFault, int kind) {
        this.kind = kind;
        this.owner = service;
        this.episode = episode;
        this.first = lastErr;
        this.second = vkExitFault;
        this.callback = null;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // episode holds the race timeout here.
                String json = "";
                try {
                    SlcoreBridge.init();
                    String lines = CollectionsKt.joinToString(VpnUtil.parseLinks((List<String>) first), "\n", "", "", -1, "...", null);
                    json = Slcore.raceAwgJSON(lines, episode);
                    if (json == null) json = "";
                } catch (Throwable ignored) {
                }
                VpnState.mainHandler.post(new SlcoreTask(callback, json, 20));
                return;
            }
            case 1: {
                StringLookup lookup = (StringLookup) first;
                Ref.ObjectRef outcome = new Ref.ObjectRef();
                try {
                    // authTunnelStop, or a newer start, moves the counter past this episode.
                    if (VpnState.authTunnelEpoch.get() != episode) {
                        outcome.element = new Pair(false, "вход отменён");
                    } else if (VpnState.startVpnServiceAndWait((Context) owner) == null) {
                        // The tunnel lives in the service: authTunnelStop ends it through the live service.
                        outcome.element = new Pair(false, "VPN-сервис не запустился");
                    } else {
                        SlcoreBridge.init();
                        String hostPort = Slcore.startAuthTunnel((String) lookup.invoke("link"), (String) lookup.invoke("name"));
                        if (VpnState.authTunnelEpoch.get() != episode) {
                            outcome.element = new Pair(false, "вход отменён");
                        } else if (hostPort == null || hostPort.length() == 0) {
                            outcome.element = new Pair(false, "туннель входа не поднялся");
                        } else {
                            // The WebView goes through the tunnel where the proxy override exists;
                            // authProxyActive keeps the captcha code off the override meanwhile.
                            if (WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
                                VpnState.authProxyActive = true;
                                VpnState.mainHandler.post(new ConnectRequestTask(hostPort, 1));
                            }
                            outcome.element = new Pair(true, hostPort);
                        }
                    }
                } catch (Throwable t) {
                    String message = t.getMessage();
                    Log.w("Sl2Vless", "auth tunnel: " + message);
                    outcome.element = new Pair(false, message != null ? message : t.getClass().getSimpleName());
                }
                VpnState.mainHandler.post(new TaskRunnable(7, callback, outcome));
                return;
            }
            default: {
                VlessVpnService service = (VlessVpnService) owner;
                // A stop, a user disconnect or a newer connect came first: nothing to report.
                if (service.connectEpoch != episode || !service.engineRunning) return;
                String lastErr = (String) first;
                String vkExitFault = (String) second;
                Log.w("Sl2Vless", "engine left connected, episode " + episode + ": " + lastErr
                        + (vkExitFault.length() > 0 ? ", vk_exit_fault " + vkExitFault : ""));
                // An exit fault wins; otherwise a VK lane that never received data is vkNoRx,
                // and anything else died.
                int fault;
                if (vkExitFault.length() > 0) {
                    fault = 0;
                } else if (service.usingVkLane && !service.monitorRunning) {
                    fault = 2;
                } else {
                    fault = 1;
                }
                VpnState.mainHandler.post(new FaultEventTask(episode, fault));
                service.stopEngine();
                service.scheduleRevive("engine left connected");
                return;
            }
        }
    }
}
