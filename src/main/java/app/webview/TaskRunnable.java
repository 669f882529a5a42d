/*
 * Runs one of several queued jobs chosen by kind, with first and second holding the objects that
 * job needs; the casts in each branch fix their types. Kind 0 forwards a JavaScript channel
 * message to Dart over a BasicMessageChannel. Kinds 2, 3, 7 and 8 answer a MethodChannel result.
 * Kind 5 starts the hotspot proxy and records the bound address, and kind 6 parses profile links
 * and posts the reply to the main handler. Every other kind reacts to a new network in the VPN
 * service.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import slcore.Slcore;

import app.exit.SlcoreTask;
import app.vpn.SlcoreBridge;
import app.vpn.VpnState;
import app.vpn.VpnUtil;
import xyz.telvotra.app.vless.VlessVpnService;

public final class TaskRunnable implements Runnable {
    /**
     * Kinds 1 and 4 have no branch of their own. They fall to the default branch, which casts
     * first to VlessVpnService.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JavaScriptChannel javaScriptChannel = (JavaScriptChannel) this.first;
                String message = (String) this.second;
                PlatformViewFactory platformViewFactory = javaScriptChannel.host;
                // A kind 0 dispatcher ignores whatever it is given and returns null.
                CallbackDispatcher callbackDispatcher = new CallbackDispatcher(0);
                Intrinsics.checkNotNullParameter(message, "messageArg");
                ProxyApiContext proxyApiContext = platformViewFactory.pigeonRegistrar;
                // Throws NullPointerException here if the host's registrar is null.
                proxyApiContext.getClass();
                InstanceManager instanceManager =
                        proxyApiContext.instanceManager;
                // A message for a channel that is no longer in the instance manager is not sent;
                // an error is reported through ErrorLogger.report instead.
                if (instanceManager.containsInstance(javaScriptChannel)) {
                    BinaryMessenger binaryMessenger =
                            proxyApiContext.binaryMessenger;
                    String channelName =
                            "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";
                    MessageCodec codec = proxyApiContext.messageCodec();
                    // The message is sent as a two-item list, the channel instance first and the
                    // text second, encoded with the registrar's codec.
                    new BasicMessageChannel(
                                    binaryMessenger,
                                    channelName,
                                    codec,
                                    null)
                            .send(
                                    CollectionsKt.listOf(javaScriptChannel, message),
                                    new ReplyCallback(6, callbackDispatcher));
                    break;
                } else {
                    ErrorLogger.report(
                            "missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                    break;
                }
            case 2:
                MethodChannel.Result methodResult = (MethodChannel.Result) this.first;
                // Kind 2 passes second to success unchanged, with no cast.
                methodResult.success(this.second);
                break;
            case 3:
                MethodChannel.Result iconsResult = (MethodChannel.Result) this.first;
                HashMap icons = (HashMap) this.second;
                // The HashMap cast throws ClassCastException before success runs if second has
                // another type.
                iconsResult.success(icons);
                break;
            case 5:
                String ip = (String) this.second;
                Context context = (Context) this.first;
                try {
                    // If startHotspotProxy throws, the preferences are left untouched and the
                    // failure is only logged with its message, so the caller gets no signal.
                    Slcore.startHotspotProxy(ip);
                    SharedPreferences sharedPreferences =
                            context.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE);
                    String lastIp = sharedPreferences.getString("hotspot_proxy_last_bound_ip", null);
                    // The stored addresses change only when ip differs from the last one, and the
                    // old last value moves to the prev key. Binding B after A stores prev A and
                    // last B. Binding B again writes nothing. On the first bind lastIp is null, so
                    // only last is written.
                    if (!Intrinsics.areEqual(lastIp, ip)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (lastIp != null) {
                            editor.putString("hotspot_proxy_prev_bound_ip", lastIp);
                        }
                        editor.putString("hotspot_proxy_last_bound_ip", ip);
                        // apply writes asynchronously, so the values may not be on disk yet when
                        // the log line runs.
                        editor.apply();
                    }
                    Log.i("Sl2Hotspot", "serving on ".concat(ip));
                } catch (Throwable t) {
                    Log.i("Sl2Hotspot", "start deferred: " + t.getMessage());
                }
                break;
            case 6:
                List links = (List) this.first;
                MethodChannel.Result profilesResult = (MethodChannel.Result) this.second;
                // On any failure profilesJson stays empty and is still posted, so the method result always
                // gets a reply.
                String profilesJson = "";
                try {
                    SlcoreBridge.init();
                    // The parsed links are joined with newlines into one string, with no prefix,
                    // no postfix and no length limit, and passed to parseProfilesJSON.
                    List<String> parsedLinks = VpnUtil.parseLinks(links);
                    profilesJson =
                            Slcore.parseProfilesJSON(
                                    CollectionsKt.joinToString(
                                            parsedLinks, "\n", "", "", -1, "...", null));
                } catch (Throwable unused) {
                }
                // The reply is posted to VpnState.mainHandler rather than sent from the thread
                // running this task.
                VpnState.mainHandler.post(new SlcoreTask(profilesResult, profilesJson, 22));
                break;
            case 7:
                MethodChannel.Result tunnelResult = (MethodChannel.Result) this.first;
                Pair[] pairs = new Pair[2];
                // element is read when the task runs, not when it was built, and by then it must
                // hold a Pair.
                Pair outcome = (Pair) ((Ref.ObjectRef) this.second).element;
                // The reply map holds "ok" and "detail", taken from the outcome's first and second.
                pairs[0] = new Pair("ok", outcome.getFirst());
                pairs[1] = new Pair("detail", outcome.getSecond());
                // mapOf keeps the order of its pairs, so ok comes before detail in the reply.
                tunnelResult.success(MapsKt.mapOf(pairs));
                break;
            case 8:
                MethodChannel.Result paramsResult = (MethodChannel.Result) this.first;
                Map subParams = (Map) this.second;
                // Kind 8 sends the map in second as the result unchanged.
                paramsResult.success(subParams);
                break;
            default:
                VlessVpnService vlessVpnService = (VlessVpnService) this.first;
                Network network = (Network) this.second;
                if (vlessVpnService.reviving) {
                    // elapsedRealtime is monotonic, so the 2000 ms and 15000 ms windows are
                    // unaffected by wall-clock changes.
                    long now = SystemClock.elapsedRealtime();
                    // add runs first and records the handle even if the time test fails. fresh is true
                    // only for a handle not seen before when the last health check is more than
                    // 2000 ms old.
                    boolean fresh = vlessVpnService.seenNetworkHandles.add(network.getNetworkHandle()) && now - vlessVpnService.lastHealthCheck > 2000L;
                    if (fresh) {
                        // commit writes synchronously on this thread, unlike the apply used in
                        // kind 5.
                        vlessVpnService.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("sl2_revive_attempts", 0)
                                .commit();
                    }
                    long reviveDelay = vlessVpnService.reviveDelay;
                    // A reviveDelay from 1 up to now means a retry is due, and the revive runs
                    // whatever fresh is. Otherwise a revive needs fresh and now at or past nextReviveAt, and
                    // it then blocks further revives for 15000 ms; a revive at 100000 sets
                    // nextReviveAt to 115000.
                    if (1 > reviveDelay || reviveDelay > now) {
                        if (fresh && now >= vlessVpnService.nextReviveAt) {
                            vlessVpnService.nextReviveAt = now + 15000;
                            vlessVpnService.scheduleRevive("new network");
                        }
                    } else {
                        // A due retry ignores nextReviveAt and leaves it unchanged.
                        vlessVpnService.scheduleRevive("network, try due");
                    }
                }
                break;
        }
    }

    /**
     * Builds a kind 5 task, with first holding the Context and second the address to bind.
     */
    public TaskRunnable(Context context, String ip) {
        this.kind = 5;
        this.second = ip;
        this.first = context;
    }
}
