/*
 * Calls into the slcore core for Flutter and answers the result, in two steps for kinds 2 to 7.
 * Each worker kind catches failures and keeps a default (empty JSON, ok true, applied false). It
 * then posts a follow-up to VpnState.mainHandler: a pass-through SlcoreTask, a ProbeTask that
 * answers null, or a BackgroundTask carrying a boolean. Every kind outside 2 to 7 answers the
 * payload unchanged, and ProbeTask and BackgroundFetch reuse these kinds to deliver strings.
 */
package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import android.util.Log;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

import app.vpn.BackgroundTask;
import app.vpn.LastConnectionStore;
import app.vpn.SlcoreBridge;
import app.vpn.SlcoreCall;
import app.vpn.VpnState;
import app.vpn.VpnUtil;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

// Kinds 2 to 7 run slcore work off the UI thread and post their answer back through
// VpnState.mainHandler; every other kind answers the payload.
public final class SlcoreTask implements Runnable {
    public final int kind;
    public final Result callback;
    /**
     * Input for worker kinds (a hold id, site list, roster, routing config or link) and the answer
     * itself for pass-through kinds.
     */
    public final String payload;

    public SlcoreTask(Result callback, String payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String json = "";
        // ok starts true and is cleared on failure. applied starts false and is set only on success.
        boolean ok = true;
        boolean applied = false;
        switch (kind) {
            case 0:
                this.callback.success(this.payload);
                return;
            case 1:
                this.callback.success(this.payload);
                return;
            case 2:
                String probeHoldId = this.payload;
                Result probeResult = this.callback;
                try {
                    // A failed probe answers the empty string rather than an error.
                    json = Slcore.returnHoldProbeJSON(probeHoldId);
                } catch (Throwable unused) {
                }
                VpnState.mainHandler.post(new SlcoreTask(probeResult, json, 12));
                return;
            case 3:
                String closeHoldId = this.payload;
                Result closeResult = this.callback;
                try {
                    Slcore.returnHoldClose(closeHoldId);
                } catch (Throwable unused2) {
                }
                // ProbeTask kind 6 answers null whether or not the close worked.
                VpnState.mainHandler.post(new ProbeTask(closeResult, 6));
                return;
            case 4:
                String sites = this.payload;
                Result sitesResult = this.callback;
                try {
                    // The bridge is initialised first; a throw from either call reports false.
                    SlcoreBridge.init();
                    Slcore.blockStatsSetSites(sites);
                } catch (Throwable unused3) {
                    ok = false;
                }
                VpnState.mainHandler.post(new BackgroundTask(sitesResult, ok, 4));
                return;
            case 5:
                String roster = this.payload;
                Result rosterResult = this.callback;
                try {
                    // A blank roster skips the core call and reports false without waiting.
                    if (!StringsKt.isBlank(roster)) {
                        // The core call is bounded at 5 seconds; its Boolean becomes the answer,
                        // and any throw leaves false.
                        applied = ((Boolean) SlcoreBridge.callWithTimeout(5000L, new SlcoreCall(roster, 0))).booleanValue();
                    }
                } catch (Throwable unused4) {
                }
                VpnState.mainHandler.post(new BackgroundTask(rosterResult, applied, 3));
                return;
            case 6:
                String routingConfig = this.payload;
                Result routingResult = this.callback;
                try {
                    // With no service instance, applied stays false.
                    VlessVpnService service = VlessVpnService.instance;
                    if (service != null) {
                        // A live change is only tried while the engine runs; a stopped engine
                        // reports false.
                        if (service.engineRunning) {
                            try {
                                SlcoreCall slcoreCall = new SlcoreCall(routingConfig, 2);
                                SlcoreBridge.callWithTimeout(5000L, slcoreCall);
                                // The config is stored only after the core call returned without
                                // throwing, so a refused config is not kept.
                                LastConnectionStore.INSTANCE.replaceRoutingConfig(service, routingConfig);
                            } catch (Throwable unused5) {
                                Log.w("Sl2Vless", "live routing refused");
                                ok = false;
                            }
                        } else {
                            ok = false;
                        }
                        // applied takes ok's value only on the path where a service exists.
                        applied = ok;
                    }
                } catch (Throwable unused6) {
                }
                VpnState.mainHandler.post(new BackgroundTask(routingResult, applied, 2));
                return;
            case 7:
                String link = this.payload;
                Result proofResult = this.callback;
                try {
                    SlcoreBridge.init();
                    // Only the first link parsed from the payload is used; if none parses, the
                    // core receives an empty string.
                    String firstLink = CollectionsKt.firstOrNull(VpnUtil.parseLinks(CollectionsKt.listOf(link)));
                    json = Slcore.returnProofJSON(firstLink != null ? firstLink : "");
                } catch (Throwable unused7) {
                }
                // Kind 18 answers the proof JSON, or the empty string after a failure.
                VpnState.mainHandler.post(new SlcoreTask(proofResult, json, 18));
                return;
            case 8:
                this.callback.success(this.payload);
                return;
            case 9:
                this.callback.success(this.payload);
                return;
            case 10:
                this.callback.success(this.payload);
                return;
            case 11:
                this.callback.success(this.payload);
                return;
            case 12:
                this.callback.success(this.payload);
                return;
            case 13:
                this.callback.success(this.payload);
                return;
            case 14:
                this.callback.success(this.payload);
                return;
            case 15:
                this.callback.success(this.payload);
                return;
            case 16:
                this.callback.success(this.payload);
                return;
            case 17:
                this.callback.success(this.payload);
                return;
            case 18:
                this.callback.success(this.payload);
                return;
            case 19:
                this.callback.success(this.payload);
                return;
            case 20:
                this.callback.success(this.payload);
                return;
            case 21:
                this.callback.success(this.payload);
                return;
            default:
                // Unknown kinds, negative ones included, also pass the payload through.
                this.callback.success(this.payload);
                return;
        }
    }

    /**
     * Same fields with the payload first; run behaves the same for either constructor.
     */
    public SlcoreTask(String payload, Result callback, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.callback = callback;
    }
}
