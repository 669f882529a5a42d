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
    public final String payload;

    public SlcoreTask(Result methodResult, String str, int i) {
        this.kind = i;
        this.callback = methodResult;
        this.payload = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String str = "";
        // z starts true and is cleared on failure. z2 starts false and is set only on success.
        boolean z = true;
        boolean z2 = false;
        switch (kind) {
            case 0:
                Result methodResult = this.callback;
                String str2 = this.payload;
                methodResult.success(str2);
                return;
            case 1:
                this.callback.success(this.payload);
                return;
            case 2:
                String str3 = this.payload;
                Result methodResult3 = this.callback;
                try {
                    // If the call throws, the empty string is answered.
                    str = Slcore.returnHoldProbeJSON(str3);
                } catch (Throwable unused) {
                }
                // Kind 12 answers the text on the main thread.
                VpnState.mainHandler.post(new SlcoreTask(methodResult3, str, 12));
                return;
            case 3:
                String str4 = this.payload;
                Result methodResult4 = this.callback;
                try {
                    Slcore.returnHoldClose(str4);
                } catch (Throwable unused2) {
                }
                // ProbeTask kind 6 answers null whether or not the close worked.
                VpnState.mainHandler.post(new ProbeTask(methodResult4, 6));
                return;
            case 4:
                String str5 = this.payload;
                Result methodResult5 = this.callback;
                try {
                    // The bridge is initialised before the sites are set. A throw from either
                    // makes the answer false.
                    SlcoreBridge.init();
                    Slcore.blockStatsSetSites(str5);
                } catch (Throwable unused3) {
                    z = false;
                }
                VpnState.mainHandler.post(new BackgroundTask(methodResult5, z, 4));
                return;
            case 5:
                String str6 = this.payload;
                Result methodResult6 = this.callback;
                try {
                    // A blank payload skips the call and answers false. A throw from the call also
                    // leaves false.
                    if (!StringsKt.isBlank(str6)) {
                        z2 = ((Boolean) SlcoreBridge.callWithTimeout(5000L, new SlcoreCall(str6, 0))).booleanValue();
                    }
                } catch (Throwable unused4) {
                }
                VpnState.mainHandler.post(new BackgroundTask(methodResult6, z2, 3));
                return;
            case 6:
                String str7 = this.payload;
                Result methodResult7 = this.callback;
                try {
                    // With no service instance, or with the engine stopped, the answer is false
                    // and routing is left untouched.
                    VlessVpnService vlessVpnService = VlessVpnService.instance;
                    if (vlessVpnService != null) {
                        if (vlessVpnService.engineRunning) {
                            try {
                                SlcoreCall slcoreCall = new SlcoreCall(str7, 2);
                                SlcoreBridge.callWithTimeout(5000L, slcoreCall);
                                // The stored routing is replaced only after the live call returns,
                                // so a refused config is never saved.
                                LastConnectionStore.INSTANCE.replaceRoutingConfig(vlessVpnService, str7);
                            } catch (Throwable unused5) {
                                Log.w("Sl2Vless", "live routing refused");
                                z = false;
                            }
                        } else {
                            z = false;
                        }
                        z2 = z;
                    }
                } catch (Throwable unused6) {
                }
                VpnState.mainHandler.post(new BackgroundTask(methodResult7, z2, 2));
                return;
            case 7:
                String str8 = this.payload;
                Result methodResult8 = this.callback;
                try {
                    SlcoreBridge.init();
                    // Only the first parsed link is used. With none, the empty string is sent.
                    String firstLink = (String) CollectionsKt.firstOrNull(VpnUtil.parseLinks(CollectionsKt.listOf(str8)));
                    str = Slcore.returnProofJSON(firstLink != null ? firstLink : "");
                } catch (Throwable unused7) {
                }
                // Kind 18 answers the JSON on the main thread.
                VpnState.mainHandler.post(new SlcoreTask(methodResult8, str, 18));
                return;
            // Kinds 8 to 21 and the default all answer the payload unchanged. They serve as return
            // targets for the background kinds.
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
                this.callback.success(this.payload);
                return;
        }
    }

    /**
     * Same fields as the other constructor, with the first two arguments in the opposite order.
     */
    public SlcoreTask(String str, Result methodResult, int i) {
        this.kind = i;
        this.payload = str;
        this.callback = methodResult;
    }
}
