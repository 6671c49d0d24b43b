package com.evratro.net

import com.evratro.model.GeoResult
import com.evratro.model.countryCodeToFlag
import com.evratro.repository.GeoIpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Fills [GeoIpRepository] from a GeoIP web service that answers `GET <base><ip>` with ip-api.com's
 * JSON (status, country, countryCode, org, isp). The base URL is the setting `sentryx.geoip.url`
 * (Java system property, or environment variable SENTRYX_GEOIP_URL), by default the real service.
 */
object GeoIpLookup {
    private const val DEFAULT_URL = "http://ip-api.com/json/"
    private const val TIMEOUT_MS = 5_000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Hosts whose lookup runs or failed. A failed host is not asked again, so the TLD fallback
    // stays; a found one leaves the set because has() answers for it from then on.
    private val asked = ConcurrentHashMap.newKeySet<String>()

    /** Looks [host] up off the main thread unless it is known or already asked. */
    fun lookup(host: String) {
        if (GeoIpRepository.has(host) || !asked.add(host)) return
        scope.launch {
            val geo = runCatching { fetch(host) }.getOrNull() ?: return@launch
            GeoIpRepository.put(host, geo)
            asked.remove(host)
        }
    }

    private fun fetch(host: String): GeoResult? {
        val ip = InetAddress.getByName(host).hostAddress ?: return null
        val base = System.getProperty("sentryx.geoip.url") ?: System.getenv("SENTRYX_GEOIP_URL") ?: DEFAULT_URL
        val conn = URL(base + ip).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        val json = try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
        if (json.optString("status") != "success") return null
        val code = json.optString("countryCode")
        return GeoResult(
            ip = ip,
            country = json.optString("country"),
            countryCode = code,
            flag = countryCodeToFlag(code),
            org = json.optString("org").ifEmpty { json.optString("isp") },
        )
    }
}
