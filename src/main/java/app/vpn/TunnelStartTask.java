package app.vpn;

import android.net.ConnectivityManager;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

// Two blocking Slcore tasks in one class, chosen by the mode: token derivation only, or the
// reconnect preamble (disconnect, socket protector, uplink, saved credential import).
public final class TunnelStartTask implements Function0 {
    // 0 = deriveOnly on two strings; anything else = the reconnect preamble
    public final int mode;

    // mode 0: first deriveOnly argument; otherwise the VlessVpnService
    public final Object first;

    // mode 0: second deriveOnly argument; otherwise the ConnectivityManager
    public final Object second;

    public TunnelStartTask(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                // The mode must match the argument types: a mode other than 0 with String
                // arguments, or mode 0 with the service, throws ClassCastException.
                String firstValue = (String) this.first;
                String secondValue = (String) this.second;
                Slcore.deriveOnly(firstValue, secondValue, 1L);
                return Unit.INSTANCE;
            }
            default: {
                final VlessVpnService vlessVpnService = (VlessVpnService) this.first;
                final ConnectivityManager connectivityManager = (ConnectivityManager) this.second;
                // A disconnect failure is ignored so the protector, uplink and credential import
                // still run even when no session was open.
                try {
                    Slcore.disconnect();
                }
                catch (Throwable ignored) {
                }
                Slcore.installProtector(vlessVpnService);
                UplinkFeeder.feedUplink(vlessVpnService, connectivityManager, vlessVpnService.underlyingNetwork);
                // Restore the saved reconnect credentials, if any; an import failure is only logged.
                String savedCreds = LastConnectionStore.INSTANCE.readSealedFile(vlessVpnService, "sl2_vk_pool.bin");
                // Returns null only when there is no saved credential file. An import that
                // succeeds and one that throws both return the same value, so callers cannot tell
                // them apart.
                if (savedCreds != null) {
                    try {
                        Slcore.importReconnectCreds(savedCreds);
                        return Unit.INSTANCE;
                    }
                    catch (Throwable error) {
                        Log.d("Sl2Swallow", "VlessVpnService:importReconnectCreds: ".concat(error.getClass().getSimpleName()));
                        return Unit.INSTANCE;
                    }
                }
                return null;
            }
        }
    }
}
