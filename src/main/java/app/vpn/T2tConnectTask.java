/*
 * Connects the native core over a T2T link for a VPN service, as a no-argument Kotlin function.
 * invoke applies an empty routing string and installs the service as the protector. It then calls
 * connectT2T with the stored handle, endpoint, psk, keyId and write time plus the tunnel MTU, and
 * installs the protector again after that call returns.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

public final class T2tConnectTask implements Function0 {
   public final VlessVpnService vpnService;
   public final int handle;
   public final String dataEndpoint;
   public final String psk;
   public final String keyId;
   public final long writtenAt;

   public T2tConnectTask(VlessVpnService vpnService, int handle, String dataEndpoint, String psk, String keyId, long writtenAt) {
      this.vpnService = vpnService;
      this.handle = handle;
      this.dataEndpoint = dataEndpoint;
      this.psk = psk;
      this.keyId = keyId;
      this.writtenAt = writtenAt;
   }

   @Override
   public final Object invoke() {
      VlessVpnService vpn = this.vpnService;
      GeoDataInstaller.applyRouting(vpn, "");
      Slcore.installProtector(vpn);
      Slcore.connectT2T(this.handle, VpnHelper.getTunMtu(),
            this.dataEndpoint, "", this.psk, this.keyId,
            3L, 2L, this.writtenAt, "", vpn
      );
      Slcore.installProtector(vpn);
      return Unit.INSTANCE;
   }
}
