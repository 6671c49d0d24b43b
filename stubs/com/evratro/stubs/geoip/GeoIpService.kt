// Stand-in for the GeoIP web service (ip-api.com's JSON API), which can't be reached here. It is a
// small HTTP server on 127.0.0.1 answering `GET /json/<ip>` the way that service does, from its own
// table of address ranges below. Point the app's lookup at it with the setting
// sentryx.geoip.url = the URL start() returns (system property, or env SENTRYX_GEOIP_URL).
package com.evratro.stubs.geoip

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

object GeoIpService {
    private class Range(cidr: String, val country: String, val countryCode: String, val org: String) {
        private val base = ipv4(cidr.substringBefore('/'))!!
        private val bits = cidr.substringAfter('/').toInt()
        fun contains(ip: Long) = (ip xor base) shr (32 - bits) == 0L
    }

    // Loopback and the three documentation ranges (RFC 5737), each given a country of this table.
    private val TABLE = listOf(
        Range("127.0.0.0/8", "Netherlands", "NL", "Loopback Net"),
        Range("192.0.2.0/24", "United States", "US", "TEST-NET-1"),
        Range("198.51.100.0/24", "Germany", "DE", "TEST-NET-2"),
        Range("203.0.113.0/24", "Japan", "JP", "TEST-NET-3"),
    )

    private fun ipv4(text: String): Long? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        return parts.fold(0L) { acc, p -> acc shl 8 or (p.toIntOrNull()?.takeIf { it in 0..255 } ?: return null).toLong() }
    }

    /** Starts the server on a free 127.0.0.1 port; returns it and the base URL to set. */
    fun start(): Pair<HttpServer, String> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/json/") { ex ->
            val query = ex.requestURI.path.removePrefix("/json/")
            val ip = ipv4(query)
            val range = ip?.let { n -> TABLE.firstOrNull { it.contains(n) } }
            val json = JSONObject().put("query", query)
            if (range == null) {
                json.put("status", "fail").put("message", if (ip == null) "invalid query" else "reserved range")
            } else {
                json.put("status", "success").put("country", range.country).put("countryCode", range.countryCode)
                    .put("isp", range.org).put("org", range.org)
            }
            val bytes = json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server to "http://127.0.0.1:${server.address.port}/json/"
    }
}
