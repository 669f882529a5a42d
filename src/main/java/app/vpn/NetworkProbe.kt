/*
 * Measures which hosts are reachable over one leg, either directly over a non-VPN uplink or
 * through the VPN, and fetches HTTPS resources over the non-VPN uplink. measureLeg fans HostProbe
 * tasks out on a pool created for each call and waits on them against one pass deadline. It packs
 * the outcomes into a JSON string, and errorJson builds the same shape for early refusals.
 * describeFailure turns TLS-stage exceptions into either a transport message or a NOT_MEASURED
 * reason.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.events.ProbeListener
import app.logging.ProbeLogger
import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException
import org.json.JSONObject

object NetworkProbe {

    /**
     * Handler on the main looper, for posting work to the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    var logger: ProbeLogger? = null
    var listener: ProbeListener? = null

    val probeExecutor = Executors.newCachedThreadPool(NamedThreadFactory(0))

    /**
     * Shared by every HostProbe for name lookups, so a slow lookup can be abandoned after its
     * budget without holding up the probe.
     */
    val dnsExecutor = Executors.newCachedThreadPool(NamedThreadFactory(1))

    /**
     * Null when the connectivity service is unavailable; otherwise the choice is left to
     * VpnHelper.pickUplinkNetwork.
     */
    fun findNonVpnNetwork(ctx: Context): Network? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return VpnHelper.pickUplinkNetwork(cm)
    }

    /**
     * Walks the cause chain twice, at most 8 links each time. The first walk looks for certificate
     * trouble, matched by type, by class name or by a message mentioning a trust anchor or
     * certificate. The second looks for transport trouble such as timeouts, socket errors, end of
     * stream or a reset. A certificate match wins even when a transport error sits higher in the
     * chain. A transport match returns the outer exception's message, and anything else is
     * reported as not measured.
     */
    fun describeFailure(t: Throwable): String {
        var n = 0
        var c: Throwable? = t
        while (c != null && n++ < 8) {
            if (c is CertificateException ||
                c is CertPathValidatorException ||
                c is SSLPeerUnverifiedException ||
                c.javaClass.name.contains("Certificate") ||
                c.javaClass.name.contains("CertPath")) {
                return "NOT_MEASURED: certificate check failed"
            }
            val m = c.message?.lowercase()
            if (m != null && (m.contains("trust anchor") || m.contains("certificat"))) {
                return "NOT_MEASURED: certificate check failed"
            }
            c = c.cause
        }
        n = 0
        c = t
        var isTransport = false
        while (c != null && n++ < 8) {
            if (c is SocketTimeoutException || c is SocketException || c is EOFException) { isTransport = true; break }
            val m = c.message?.lowercase() ?: ""
            if (m.contains("reset") || m.contains("broken pipe") || m.contains("connection abort") ||
                m.contains("closed by peer") || m.contains("end of stream") ||
                m.contains("timed out") || m.contains("timeout")) { isTransport = true; break }
            c = c.cause
        }
        if (isTransport) return t.message ?: t.javaClass.simpleName
        return "NOT_MEASURED: handshake failed, cause unknown"
    }

    @Throws(IOException::class)
    @JvmStatic
    fun fetchHttp(ctx: Context, url: String, auth: String, headers: Map<String, String>, body: String?): Map<String, Any?> {
        val u = URL(url)
        // Only https URLs are fetched; other schemes and a missing uplink give status 0 with an
        // error entry instead of throwing.
        if (u.protocol != "https") return mapOf("status" to 0, "error" to "https only")
        val net = findNonVpnNetwork(ctx) ?: return mapOf("status" to 0, "error" to "no non-VPN network")
        // The connection is opened on the non-VPN network, so the request bypasses the tunnel.
        val conn = net.openConnection(u) as HttpsURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = if (body == null) "GET" else "POST"
            if (auth.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $auth")
            // Caller headers are set after the bearer token, so an Authorization entry in headers
            // replaces it.
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                val b = body.toByteArray(Charsets.UTF_8)
                conn.outputStream.use { it.write(b) }
            }
            val status = conn.responseCode
            // Non-2xx bodies come from the error stream, which can be null; that case yields an
            // empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The body is cut to 1 shl 20 = 1,048,576 characters, and missing Retry-After or ETag
            // headers become empty strings.
            return mapOf("status" to status, "body" to text.take(1 shl 20), "retryAfter" to (conn.getHeaderField("Retry-After") ?: ""), "etag" to (conn.getHeaderField("ETag") ?: ""))
        } finally {
            conn.disconnect()
        }
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun measureLeg(ctx: Context, hosts: List<String>, leg: String, timeoutMs: Int): String {
        val t0 = SystemClock.elapsedRealtime()
        val isDirect = leg == "direct"
        var net: Network? = null

        if (isDirect) {
            net = findNonVpnNetwork(ctx)
            if (net == null) return errorJson(leg, "no non-VPN network")
        } else {
            // The VPN leg needs some network with a VPN transport; without a connectivity service
            // the check is skipped and up stays true.
            var up = true
            try {
                val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (cm != null) {
                    up = false
                    for (n in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(n)
                        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { up = true; break }
                    }
                }
            } catch (_: Throwable) {
                // A failed lookup does not block the measurement
                up = true
            }
            if (!up) return errorJson(leg, "no VPN transport up")
        }

        // Duplicate hosts are probed once, since results and errs are keyed by host name.
        val uniq = hosts.distinct()
        val results = JSONObject()
        val errs = JSONObject()

        if (uniq.isEmpty()) {
            return JSONObject().put("leg", leg).put("ms", 0).put("net", UplinkFeeder.networkName(net)).put("results", results).put("errs", errs).toString()
        }

        // At most 32 probes run at once, and fewer for short lists.
        val exec = Executors.newFixedThreadPool(minOf(32, uniq.size))
        try {
            // Only the direct leg does the TLS handshake and prefers IPv4. The VPN leg passes a
            // null network, so its probes use plain sockets and test only the TCP connect.
            val futs = uniq.map { h -> Pair(h, exec.submit(HostProbe(net, h, timeoutMs, isDirect, preferIpv4 = isDirect))) }

            // The direct leg gets twice the per-host timeout for the whole pass
            val passBudgetMs = timeoutMs.toLong() * (if (isDirect) 2 else 1)
            // One deadline covers every wait, counted from the start of measureLeg and including
            // the network check: a direct leg with timeoutMs 3000 ends at t0 + 6000 + 1500 = t0 +
            // 7500 ms.
            val deadline = t0 + passBudgetMs + 1500L

            for (nv in futs) {
                val h = nv.first
                val f = nv.second
                // This default stands when the future was already cancelled and get throws
                // CancellationException.
                var r: String? = "NOT_MEASURED: cancelled"
                // Later hosts get whatever time the earlier waits left; once it is spent,
                // unfinished probes are cancelled rather than waited on.
                val left = deadline - SystemClock.elapsedRealtime()
                try {
                    r = if (left <= 0 && !f.isDone) { f.cancel(true); "NOT_MEASURED: pass budget spent" }
                        else f.get(maxOf(0L, left), TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    f.cancel(true)
                    r = "NOT_MEASURED: no answer within ${timeoutMs} ms"
                } catch (_: InterruptedException) {
                    f.cancel(true)
                    r = "NOT_MEASURED: interrupted"
                } catch (_: CancellationException) {
                } catch (t: Throwable) {
                    f.cancel(true)
                    r = t.message ?: t.javaClass.simpleName
                }
                // results maps a host to true on success and false on a measured failure.
                // NOT_MEASURED outcomes stay out of results but, like every failure, go into errs
                // with their reason.
                if (r == null || !r.startsWith("NOT_MEASURED")) results.put(h, r == null)
                if (r != null) errs.put(h, r)
            }
        } catch (t: Throwable) {
            // A failure outside the per-host waits is recorded under the reserved key "_", keeping
            // any host results gathered so far.
            if (!errs.has("_")) errs.put("_", "pass failed: " + (t.message ?: t.javaClass.simpleName))
        } finally {
            // Interrupts probes still running and drops any not yet started.
            exec.shutdownNow()
        }

        return JSONObject().put("leg", leg).put("ms", SystemClock.elapsedRealtime() - t0).put("net", UplinkFeeder.networkName(net)).put("results", results).put("errs", errs).toString()
    }

    @Throws(JSONException::class)
    fun errorJson(leg: String, msg: String): String {
        // Same keys as a measureLeg result, with ms 0, an empty net and results, and the reason
        // under "_" in errs.
        return JSONObject().put("leg", leg).put("ms", 0).put("net", "").put("results", JSONObject()).put("errs", JSONObject().put("_", msg)).toString()
    }

}
