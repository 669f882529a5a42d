/*
 * Resets the native core and derives from a peer key over the current uplink, as a no-argument
 * Kotlin function. invoke drops any existing core session and installs the VPN service as the
 * socket protector. It then feeds the service's underlying network to the core and calls
 * deriveOnly with the stored key, returning Unit.
 */
package app.vpn;

import android.net.ConnectivityManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

public final class DeriveKeyTask implements Function0 {
   public final VlessVpnService vpnService;
   public final ConnectivityManager connectivityManager;
   public final String peerKey;

   public DeriveKeyTask(VlessVpnService vpnService, ConnectivityManager connectivityManager, String peerKey) {
      this.vpnService = vpnService;
      this.connectivityManager = connectivityManager;
      this.peerKey = peerKey;
   }

   @Override
   public final Object invoke() {
      VlessVpnService vpn = this.vpnService;
      ConnectivityManager connectivity = this.connectivityManager;
      String peerB64 = this.peerKey;
      try {
         // Disconnect errors are swallowed, including when nothing is connected, so the setup
         // steps after it still run.
         Slcore.disconnect();
      } catch (Throwable ignored) {
      }
      Slcore.installProtector(vpn);
      // Throws when the task was built without a ConnectivityManager, before any uplink is fed.
      Intrinsics.checkNotNull(connectivity);
      UplinkFeeder.feedUplink(vpn, connectivity, vpn.underlyingNetwork);
      Slcore.deriveOnly(peerB64, "", 1L);
      return Unit.INSTANCE;
   }
}
