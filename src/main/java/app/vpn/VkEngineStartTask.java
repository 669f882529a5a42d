package app.vpn;

import kotlin.jvm.functions.Function0;
import slcore.Slcore;
import kotlin.Unit;

import xyz.telvotra.app.vless.VlessVpnService;

/**
 * Function0 task that applies routing for the session, installs the protector and registers the
 * UID resolver before starting the connection through Slcore.connectT2T.
 */
public final class VkEngineStartTask implements Function0 {
    public final VlessVpnService service;
    public final String routing;
    public final int tunFd;
    public final String link;
    public final String name;
    public final String dataEndpoint;
    public final String psk;
    public final long slotId;

    public VkEngineStartTask(VlessVpnService service, String routing, int tunFd,
                             String link, String name, String dataEndpoint,
                             String psk, long slotId) {
        this.service = service;
        this.routing = routing;
        this.tunFd = tunFd;
        this.link = link;
        this.name = name;
        this.dataEndpoint = dataEndpoint;
        this.psk = psk;
        this.slotId = slotId;
    }

    @Override
    public Object invoke() {
        VlessVpnService svc = this.service;

        GeoDataInstaller.applyRouting(svc, routing);

        Slcore.installProtector(svc);
        // uidResolver must hold a ConnectivityUidResolver at this point; anything else fails the
        // cast.
        UidResolverSlot.register(svc, (ConnectivityUidResolver) svc.uidResolver.getValue());

        // The MTU is read when the task runs, not when it is built. The 3L, 4L and empty-string
        // arguments are always passed as fixed values.
        Slcore.connectT2T(tunFd, VpnHelper.getTunMtu(), link, name, dataEndpoint,
                psk, 3L, 4L, slotId, "", svc);

        // Install the protector again once the connect call has returned.
        Slcore.installProtector(svc);

        return Unit.INSTANCE;
    }
}
