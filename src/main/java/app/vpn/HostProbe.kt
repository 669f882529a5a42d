/*
 * Checks whether one host answers on port 443, optionally finishing a TLS handshake and hostname
 * check. It returns null on success or a text reason on failure, and reasons starting with
 * NOT_MEASURED mean nothing was learned about reachability. The name lookup runs on NetworkProbe's
 * DNS pool under its own short budget, then a socket, bound to the given network when one is set,
 * connects to the chosen address.
 */
package app.vpn

import android.net.Network
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class HostProbe(val network: Network?, val host: String, val timeoutMs: Int, val useTls: Boolean, val preferIpv4: Boolean) : Callable<String?> {

    override fun call(): String? {
        var sock: Socket? = null
        var ssl: SSLSocket? = null
        // Only failures from the TLS stage are classified; earlier ones report their own message
        var tlsStage = false
        try {
            // Lookup budget is timeoutMs clamped to 250..1500 ms: 3000 gives 1500, and 100 gives
            // 250.
            val resolveBudget = minOf(1500L, maxOf(timeoutMs.toLong(), 250L))
            var addrs: Array<InetAddress>? = null
            val fut = NetworkProbe.dnsExecutor.submit(DnsLookupTask(network, host))
            try {
                addrs = fut.get(resolveBudget, TimeUnit.MILLISECONDS)
            } catch (ee: ExecutionException) {
                // The lookup's own error is rethrown so the outer catch reports its message.
                throw ee.cause ?: ee
            } catch (_: TimeoutException) {
                // A lookup that overruns is cancelled and leaves addrs null.
                fut.cancel(true)
            }
            if (addrs == null) return "NOT_MEASURED: name did not resolve in time"
            if (addrs.isEmpty()) return "no address"
            var addr: InetAddress? = null
            if (preferIpv4) {
                for (a in addrs) if (a is Inet4Address) { addr = a; break }
            }
            // Falls back to the first address when IPv4 is not preferred or no IPv4 address was
            // found.
            addr = addr ?: addrs[0]
            val s = if (network != null) network.socketFactory.createSocket() else Socket()
            sock = s
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(addr, 443), timeoutMs)
            if (useTls) {
                tlsStage = true
                val f = SSLSocketFactory.getDefault() as SSLSocketFactory
                // Layers TLS over the already connected socket; autoClose true means closing the
                // SSL socket also closes s.
                val so = f.createSocket(s, host, 443, true) as SSLSocket
                ssl = so
                so.soTimeout = timeoutMs
                so.startHandshake()
                // SSLSocket does not check the hostname by itself, so the certificate is matched
                // against host after the handshake.
                val v = HttpsURLConnection.getDefaultHostnameVerifier()
                if (!v.verify(host, so.session)) return "NOT_MEASURED: certificate not for $host"
            }
            return null
        } catch (t: Throwable) {
            return if (tlsStage) NetworkProbe.describeFailure(t) else t.message ?: t.javaClass.simpleName
        } finally {
            if (ssl != null) try { ssl.close() } catch (_: Throwable) {}
            if (sock != null) try { sock.close() } catch (_: Throwable) {}
        }
    }
}
