package app.vpn;

import kotlin.jvm.functions.Function0;
import slcore.Slcore;
import kotlin.Unit;

import xyz.telvotra.app.vless.VlessVpnService;

/**
 * Function0 task that applies routing for the endpoint, installs the protector and registers the
 * UID resolver before starting the connection through Slcore.connectT2T.
 */
public final class ConnectTask2 implements Function0 {
    public final VlessVpnService service;
    public final String endpoint;
    public final int port;
    public final String sessionId;
    public final String transport;
    public final String path;
    public final String hostHeader;
    public final long timeoutMs;

    public ConnectTask2(VlessVpnService service, String endpoint, int port,
                        String sessionId, String transport, String path,
                        String hostHeader, long timeoutMs) {
        this.service = service;
        this.endpoint = endpoint;
        this.port = port;
        this.sessionId = sessionId;
        this.transport = transport;
        this.path = path;
        this.hostHeader = hostHeader;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Object invoke() {
        VlessVpnService svc = this.service;

        GeoDataInstaller.applyRouting(svc, endpoint);

        Slcore.installProtector(svc);
        // tunnelController must hold a ConnectivityUidResolver at this point; anything else fails the
        // cast.
        UidResolverSlot.register(svc, (ConnectivityUidResolver) svc.tunnelController.getValue());

        // The MTU is read when the task runs, not when it is built. The 3L, 4L and empty-string
        // arguments are always passed as fixed values.
        Slcore.connectT2T(port, VpnHelper.getTunMtu(), sessionId, transport, path,
                hostHeader, 3L, 4L, timeoutMs, "", svc);

        // Install the protector again once the connect call has returned.
        Slcore.installProtector(svc);

        return Unit.INSTANCE;
    }
}
