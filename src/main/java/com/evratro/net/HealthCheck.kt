package com.evratro.net

import com.evratro.model.HealthCheckResult
import com.evratro.model.PortResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.net.URL

/** Checks a host: DNS, one HTTP(S) request, and a TCP connect to each of a list of ports. */
object HealthCheck {
    private const val HTTP_TIMEOUT_MS = 5_000
    private const val PORT_TIMEOUT_MS = 800

    /** Probed by default; isSecurity marks remote shells, remote desktop and databases. */
    val COMMON_PORTS = listOf(
        PortResult(21, "FTP", open = false, isSecurity = false),
        PortResult(22, "SSH", open = false, isSecurity = true),
        PortResult(23, "Telnet", open = false, isSecurity = true),
        PortResult(25, "SMTP", open = false, isSecurity = false),
        PortResult(53, "DNS", open = false, isSecurity = false),
        PortResult(80, "HTTP", open = false, isSecurity = false),
        PortResult(443, "HTTPS", open = false, isSecurity = false),
        PortResult(3306, "MySQL", open = false, isSecurity = true),
        PortResult(3389, "RDP", open = false, isSecurity = true),
        PortResult(5432, "PostgreSQL", open = false, isSecurity = true),
        PortResult(6379, "Redis", open = false, isSecurity = true),
        PortResult(8080, "HTTP-alt", open = false, isSecurity = false),
        PortResult(27017, "MongoDB", open = false, isSecurity = true),
    )

    /**
     * Runs on Dispatchers.IO. The HTTP request goes to [port] (https for 443, http otherwise); each
     * of [ports] comes back with `open` set. A name that does not resolve ends the check there.
     */
    suspend fun run(host: String, port: Int, ports: List<PortResult> = COMMON_PORTS): HealthCheckResult =
        withContext(Dispatchers.IO) {
            val isRawIp = ':' in host || host.all { it.isDigit() || it == '.' }
            val dnsStart = System.nanoTime()
            val address = try {
                InetAddress.getByName(host)
            } catch (e: Exception) {
                return@withContext HealthCheckResult(
                    null, null, null, null, null, null, isUp = false,
                    dnsError = e.message ?: "DNS lookup failed", httpError = null, isRawIp = isRawIp,
                )
            }
            val dnsMs = (System.nanoTime() - dnsStart) / 1_000_000
            val probes = ports.map { p -> async { p.copy(open = isOpen(address, p.port)) } }

            var status: Int? = null
            var httpMs: Long? = null
            var server: String? = null
            var contentType: String? = null
            var httpError: String? = null
            val scheme = if (port == 443) "https" else "http"
            val urlHost = if (':' in host) "[$host]" else host
            val httpStart = System.nanoTime()
            try {
                val conn = URL("$scheme://$urlHost:$port/").openConnection() as HttpURLConnection
                conn.connectTimeout = HTTP_TIMEOUT_MS
                conn.readTimeout = HTTP_TIMEOUT_MS
                conn.instanceFollowRedirects = false
                try {
                    // -1: the reply isn't HTTP, which is no answer, as Android's client reports it.
                    status = conn.responseCode.also { if (it < 0) throw ProtocolException("Not an HTTP response") }
                    httpMs = (System.nanoTime() - httpStart) / 1_000_000
                    server = conn.getHeaderField("Server")
                    contentType = conn.contentType
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                httpError = e.message ?: e.javaClass.simpleName
            }

            HealthCheckResult(
                resolvedIp = address.hostAddress,
                dnsLatencyMs = dnsMs,
                httpStatus = status,
                httpLatencyMs = httpMs,
                serverHeader = server,
                contentType = contentType,
                // Any answer below 500 means the host serves; 5xx or no answer counts as down.
                isUp = status != null && status < 500,
                dnsError = null,
                httpError = httpError,
                isRawIp = isRawIp,
                openPorts = probes.awaitAll(),
            )
        }

    private fun isOpen(address: InetAddress, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(address, port), PORT_TIMEOUT_MS) }
        true
    } catch (e: Exception) {
        false
    }
}
