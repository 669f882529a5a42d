package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import slcore.Slcore;

import app.exit.ResultForwarder;
import app.exit.SlcoreTask;
import app.vpn.HotspotProxy;
import app.vpn.SlcoreBridge;
import app.vpn.VpnState;
import app.vpn.VpnUtil;
import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.vless.VlessVpnService;

/**
 * The work is chosen by kind. first and second hold that case's arguments, and each case has its
 * own fixed types for them.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JavaScriptChannel javaScriptChannel = (JavaScriptChannel) this.first;
                String str = (String) this.second;
                PlatformViewFactory platformViewFactory = javaScriptChannel.host;
                CallbackDispatcher callbackDispatcher = new CallbackDispatcher(0);
                e1.g_2.e(str, "messageArg");
                ProxyApiContext proxyApiContext = platformViewFactory.pigeonRegistrar;
                proxyApiContext.getClass();
                InstanceManager instanceManager =
                        (InstanceManager) (proxyApiContext).instanceManager;
                // A message for a channel that is no longer in the instance manager is not sent;
                // an error is reported through A0.k_2.r instead.
                if (instanceManager.containsInstance(javaScriptChannel)) {
                    L0.f_2 binaryMessenger =
                            (L0.f_2) (proxyApiContext).binaryMessenger;
                    String str2 =
                            "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";
                    L0.j_2 messageCodecMessageCodec = (proxyApiContext).messageCodec();
                    new F.n_2(
                                    binaryMessenger,
                                    str2,
                                    messageCodecMessageCodec,
                                    null)
                            .s(
                                    U0.i_2.U(javaScriptChannel, str),
                                    new B0.j_2(6, callbackDispatcher));
                    break;
                } else {
                    A0.k_2.r(
                            "missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                    break;
                }
            case 1:
                ((h.t_2) this.first).b((Typeface) this.second);
                break;
            case 2:
                K0.l_2 methodResult = (K0.l_2) this.first;
                Object obj = this.second;
                ((K0.l_2) methodResult.b).d(obj);
                break;
            case 3:
                K0.l_2 methodResult2 = (K0.l_2) this.first;
                HashMap results = (HashMap) this.second;
                Boolean bool = MainActivity.resumed;
                methodResult2.d(results);
                break;
            case 4:
                ((ResultForwarder) this.first)
                        .invoke(i.c_2.b((Activity) this.second));
                break;
            case 5:
                String str3 = (String) this.second;
                Context context = (Context) this.first;
                // Any failure to start the proxy is only logged. The preferences stay unchanged,
                // because they are written only after startHotspotProxy returns.
                try {
                    Slcore.startHotspotProxy(str3);
                    HotspotProxy hotspotProxy = HotspotProxy.INSTANCE;
                    SharedPreferences sharedPreferences =
                            context.getSharedPreferences("sl_prefs", 0);
                    String string = sharedPreferences.getString("hotspot_proxy_last_bound_ip", null);
                    // Writes only when the bound IP changed. The old value is saved as the
                    // previous IP, unless there was none.
                    if (!e1.g_2.a(string, str3)) {
                        SharedPreferences.Editor editorEdit = sharedPreferences.edit();
                        if (string != null) {
                            editorEdit.putString("hotspot_proxy_prev_bound_ip", string);
                        }
                        editorEdit.putString("hotspot_proxy_last_bound_ip", str3);
                        editorEdit.apply();
                    }
                    Log.i("Sl2Hotspot", "serving on ".concat(str3));
                } catch (Throwable th) {
                    Log.i("Sl2Hotspot", "start deferred: " + th.getMessage());
                }
                break;
            case 6:
                List list = (List) this.first;
                K0.l_2 methodResult3 = (K0.l_2) this.second;
                // On any failure str4 stays empty and is still posted, so the method result always
                // gets a reply.
                String str4 = "";
                try {
                    SlcoreBridge.init();
                    List<String> listParseLinks = VpnUtil.parseLinks(list);
                    str4 =
                            Slcore.parseProfilesJSON(
                                    U0.h_2.a0(
                                            listParseLinks, "\n", null, null, null, 62));
                } catch (Throwable unused) {
                }
                VpnState.mainHandler.post(new SlcoreTask(methodResult3, str4, 22));
                break;
            case 7:
                K0.l_2 methodResult4 = (K0.l_2) this.first;
                T0.b_2[] pairs = new T0.b_2[2];
                T0.b_2 outcome = (T0.b_2) ((e1.o_2) this.second).e;
                // The reply map holds "ok" and "detail", taken from the outcome's e and f.
                pairs[0] = new T0.b_2("ok", outcome.e);
                pairs[1] = new T0.b_2("detail", outcome.f);
                methodResult4.d(U0.u_2.N(pairs));
                break;
            case 8:
                K0.l_2 methodResult5 = (K0.l_2) this.first;
                Map map = (Map) this.second;
                methodResult5.d(map);
                break;
            default:
                VlessVpnService vlessVpnService = (VlessVpnService) this.first;
                Network network = (Network) this.second;
                if (vlessVpnService.reviving) {
                    long jElapsedRealtime = SystemClock.elapsedRealtime();
                    // add runs first and records the handle even if the time test fails. z is true
                    // only for a handle not seen before when the last health check is more than
                    // 2000 ms old.
                    boolean z = vlessVpnService.activeSet.add(network.getNetworkHandle()) && jElapsedRealtime - vlessVpnService.lastHealthCheck > 2000L;
                    if (z) {
                        // The attempt counter is reset with commit, so the write finishes before
                        // the revive is scheduled.
                        vlessVpnService.getSharedPreferences("sl2_vpn", 0)
                                .edit()
                                .putInt("sl2_revive_attempts", 0)
                                .commit();
                    }
                    long j2 = vlessVpnService.reviveDelay;
                    // A reviveDelay from 1 up to now means a retry is due, and the revive runs
                    // whatever z is. Otherwise a revive needs z and now at or past lastRevive, and
                    // it then blocks further revives for 15000 ms; a revive at 100000 sets
                    // lastRevive to 115000.
                    if (1 > j2 || j2 > jElapsedRealtime) {
                        if (z && jElapsedRealtime >= vlessVpnService.lastRevive) {
                            vlessVpnService.lastRevive = jElapsedRealtime + 15000;
                            vlessVpnService.scheduleRevive("new network");
                        }
                    } else {
                        vlessVpnService.scheduleRevive("network, try due");
                    }
                }
                break;
        }
    }

    /**
     * Shortcut for kind 5, with context as first and the IP string as second.
     */
    public TaskRunnable(Context context, String str) {
        this.kind = 5;
        this.second = str;
        this.first = context;
    }
}
