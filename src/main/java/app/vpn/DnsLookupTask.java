package app.vpn;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

// Resolves a host name, on the given network when one is set, otherwise with the default resolver.
public final class DnsLookupTask implements Callable<InetAddress[]> {

    // Network to resolve on; null uses InetAddress directly.
    public final Network network;

    public final String host;

    public DnsLookupTask(Network network, String host) {
        this.network = network;
        this.host = host;
    }

    @Override
    public InetAddress[] call() throws UnknownHostException {
        // Network.getAllByName resolves through that network's own DNS, so the answer does not
        // depend on which network is currently the default.
        if (this.network != null) {
            return this.network.getAllByName(this.host);
        }
        return InetAddress.getAllByName(this.host);
    }
}
