package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.model.GeoResult
import com.evratro.model.InterceptedRequest
import com.evratro.model.countryCodeToFlag
import com.evratro.net.GeoIpLookup
import com.evratro.repository.GeoIpRepository
import com.evratro.ui.components.DomainConfidence
import com.evratro.ui.components.DomainTypeBadge
import com.evratro.ui.components.GeoChip
import com.evratro.ui.components.PillButton
import com.evratro.ui.components.PillVariant
import com.evratro.ui.theme.SentryxMonitorColors
import java.util.Locale
import com.evratro.ui.components.DomainType as BadgeType

private val API_HOST = Regex("""(^|[.-])(api|graphql|gateway)\d*([.-]|$)""")
private val API_PATH = Regex("""^/(api|graphql|rest|v\d+)(/|$)""")

@Composable
fun DomainPortalScreen(requests: List<InterceptedRequest>, onClear: () -> Unit, onDomainSelected: (String, String) -> Unit) {
    val geo by GeoIpRepository.cache.collectAsState()
    val domains = remember(requests, geo) { domainEntries(requests, geo) }
    val hosts = domains.map { it.host }
    LaunchedEffect(hosts) { hosts.forEach(GeoIpLookup::lookup) }

    Column(Modifier.fillMaxSize().background(SentryxMonitorColors.bg)) {
        if (domains.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
                Text("No domains captured yet", color = SentryxMonitorColors.textMuted, fontSize = 13.sp)
            }
            return@Column
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${domains.size} domains · ${requests.size} requests",
                color = SentryxMonitorColors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
            PillButton(label = "Clear", onClick = onClear, variant = PillVariant.Ghost)
        }
        HorizontalDivider(color = SentryxMonitorColors.border, thickness = 0.5.dp)
        LazyColumn(Modifier.fillMaxSize()) {
            items(domains, key = { it.host }) { entry ->
                DomainRow(entry) {
                    // The app of the newest request to this host that names one.
                    val app = requests.firstOrNull { it.host == entry.host && !it.appName.isNullOrBlank() }?.appName
                    onDomainSelected(entry.host, app ?: "")
                }
                HorizontalDivider(color = SentryxMonitorColors.border, thickness = 0.5.dp)
            }
        }
    }
}

@Composable
private fun DomainRow(entry: DomainEntry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                entry.host, color = SentryxMonitorColors.text, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            DomainGeo(entry)
            Text(
                "ports ${entry.ports.sorted().joinToString(", ")} · ${entry.methods.sorted().joinToString(" ")}",
                color = SentryxMonitorColors.textDim, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            DomainBadge(entry)
            Text("${entry.requestCount} req", color = SentryxMonitorColors.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** Flag, country and org of a domain; nothing for a host with neither geo nor a country TLD. */
@Composable
internal fun DomainGeo(entry: DomainEntry) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (entry.displayCountry.isNotEmpty()) GeoChip(entry.displayFlag, entry.displayCountry)
        entry.displayOrg?.let { Text(it, color = SentryxMonitorColors.textDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** The type badge with its reason; the badge takes the components' names for the same values. */
@Composable
internal fun DomainBadge(entry: DomainEntry) {
    val confidence = when (entry.confidence) {
        Confidence.CONFIRMED -> DomainConfidence.Confirmed
        Confidence.INFERRED -> DomainConfidence.Inferred
        Confidence.UNKNOWN -> DomainConfidence.Unknown
    }
    DomainTypeBadge(BadgeType.valueOf(entry.type.name), confidence)
    Text(entry.typeReason, color = SentryxMonitorColors.textDim, fontSize = 10.sp)
}

/** One entry per non-blank host, in the order the hosts were last seen (newest first). */
internal fun domainEntries(requests: List<InterceptedRequest>, geo: Map<String, GeoResult>): List<DomainEntry> =
    requests.filter { it.host.isNotBlank() }.groupBy { it.host }.map { (host, reqs) ->
        val kind = classify(host, reqs)
        val tld = host.substringAfterLast('.', "").uppercase()
        // A two-letter TLD names a country (ISO code, except the UK's); java.util.Locale knows its
        // name. Other TLDs, IP literals and codes Locale doesn't know leave the fallback empty.
        val code = if (tld == "UK") "GB" else tld
        val country = if (code.length == 2 && code.all { it in 'A'..'Z' }) Locale("", code).getDisplayCountry(Locale.ENGLISH) else ""
        val known = country.isNotEmpty() && country != code
        DomainEntry(
            host = host,
            ports = reqs.map { it.port }.toSet(),
            type = kind.type,
            typeReason = kind.reason,
            confidence = kind.confidence,
            requestCount = reqs.size,
            methods = reqs.map { it.method }.toSet(),
            geo = geo[host],
            tldCountry = if (known) country else "",
            tldFlag = if (known) countryCodeToFlag(code) else "",
        )
    }

/** A JSON or HTML response confirms API or WEB; an api-like host or path only suggests API. */
internal fun classify(host: String, requests: List<InterceptedRequest>): ClassifyResult {
    val types = requests.mapNotNull { r ->
        r.response?.headers?.entries?.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value?.lowercase()
    }
    return when {
        types.any { "json" in it } -> ClassifyResult(DomainType.API, "JSON responses", Confidence.CONFIRMED)
        types.any { "html" in it } -> ClassifyResult(DomainType.WEB, "HTML responses", Confidence.CONFIRMED)
        API_HOST.containsMatchIn(host.lowercase()) -> ClassifyResult(DomainType.API, "API-like host name", Confidence.INFERRED)
        requests.any { API_PATH.containsMatchIn(it.path.lowercase()) } -> ClassifyResult(DomainType.API, "API-like path", Confidence.INFERRED)
        requests.all { it.method == "CONNECT" } -> ClassifyResult(DomainType.UNKNOWN, "Tunnel only", Confidence.UNKNOWN)
        else -> ClassifyResult(DomainType.UNKNOWN, "No typed response", Confidence.UNKNOWN)
    }
}
