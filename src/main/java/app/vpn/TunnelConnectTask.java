package app.vpn;

import android.net.ConnectivityManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import slcore.Slcore;

import xyz.telvotra.app.vless.VlessVpnService;

// Tunnel connect: feeds the uplink (`feedUplink`), applies the routing config (`applyRouting`),
// installs the socket protector, registers the UID resolver, then starts the tunnel with `Slcore.connectStd(…)`.
public final class TunnelConnectTask implements Function0 {

    public final VlessVpnService service;
    public final String routing;
    public final JSONObject config;
    public final int tunFd;
    public final boolean useIpv6;

    public TunnelConnectTask(VlessVpnService service, String routing, JSONObject config, int tunFd, boolean useIpv6) {
        this.service = service;
        this.routing = routing;
        this.config = config;
        this.tunFd = tunFd;
        this.useIpv6 = useIpv6;
    }

    @Override
    public final Object invoke() {
        VlessVpnService service = this.service;
        String routing = this.routing;
        JSONObject config = this.config;
        int tunFd = this.tunFd;
        boolean useIpv6 = this.useIpv6;

        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        UplinkFeeder.feedUplink(service, connectivity, service.underlyingNetwork);
        GeoDataInstaller.applyRouting(service, routing);

        Slcore.installProtector(service);
        // The UID resolver is registered before connectStd is called.
        UidResolverSlot.register(service, (ConnectivityUidResolver) service.uidResolver.getValue());

        Slcore.connectStd(config.optLong("core"), config.optString("config"), tunFd, VpnHelper.getTunMtu(), "10.77.0.2/32", 0L, useIpv6);

        // The protector is installed again after connectStd, in addition to the install before it.
        Slcore.installProtector(service);
        return Unit.INSTANCE;
    }
}
