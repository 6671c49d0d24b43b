package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.model.HealthCheckResult
import com.evratro.model.InterceptedRequest
import com.evratro.net.GeoIpLookup
import com.evratro.net.HealthCheck
import com.evratro.repository.GeoIpRepository
import com.evratro.ui.components.AppAvatar
import com.evratro.ui.components.DotState
import com.evratro.ui.components.SectionLabel
import com.evratro.ui.components.StatusDot
import com.evratro.ui.theme.SentryxMonitorColors

@Composable
fun DomainDetailScreen(host: String, appName: String, requests: List<InterceptedRequest>, onRequestSelected: (InterceptedRequest) -> Unit) {
    val geo by GeoIpRepository.cache.collectAsState()
    val hostRequests = remember(requests, host) { requests.filter { it.host == host } }
    val entry = remember(hostRequests, geo) { domainEntries(hostRequests, geo).firstOrNull() }
    var health by remember(host) { mutableStateOf<HealthCheckResult?>(null) }
    LaunchedEffect(host) {
        GeoIpLookup.lookup(host)
        // The port the host's newest request used; a host seen only in tunnels was reached on 443.
        health = HealthCheck.run(host, hostRequests.firstOrNull()?.port ?: 443)
    }

    LazyColumn(
        Modifier.fillMaxSize().background(SentryxMonitorColors.bg),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppAvatar(appName.ifEmpty { null }, appAvatarColor(appName.ifEmpty { null }), 28.dp)
                        Column {
                            Text(host, color = SentryxMonitorColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(appName.ifEmpty { "Unknown app" }, color = SentryxMonitorColors.textMuted, fontSize = 11.sp)
                        }
                    }
                    if (entry != null) {
                        DomainGeo(entry)
                        DomainBadge(entry)
                    }
                }
                SectionLabel("HEALTH CHECK")
                HealthCard(health)
                SectionLabel("REQUESTS (${hostRequests.size})")
            }
        }
        items(hostRequests, key = { it.id }) { req ->
            RequestRow(req, { onRequestSelected(req) }, isLast = req == hostRequests.last())
        }
    }
}

@Composable
private fun HealthCard(health: HealthCheckResult?) {
    DetailCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusDot(
                when {
                    health == null -> DotState.Idle
                    health.isUp -> DotState.Up
                    else -> DotState.Down
                },
                pulse = health == null,
            )
            Text(
                when {
                    health == null -> "Checking…"
                    health.isUp -> "Up"
                    else -> "Down"
                },
                color = SentryxMonitorColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            if (health?.isRawIp == true) Text("raw IP", color = SentryxMonitorColors.warn, fontSize = 11.sp)
        }
        if (health == null) return@DetailCard
        DetailRow(
            "DNS",
            health.dnsError ?: "${health.resolvedIp} · ${health.dnsLatencyMs} ms",
            if (health.dnsError != null) SentryxMonitorColors.down else SentryxMonitorColors.text,
        )
        if (health.dnsError != null) return@DetailCard
        DetailRow(
            "HTTP",
            health.httpError ?: "${health.httpStatus} · ${health.httpLatencyMs} ms",
            if (health.httpError != null) SentryxMonitorColors.down else SentryxMonitorColors.statusCodeColor(health.httpStatus ?: 0),
        )
        health.serverHeader?.let { DetailRow("Server", it) }
        health.contentType?.let { DetailRow("Content-Type", it) }
        // An open remote shell, remote desktop or database is flagged red; closed ports stay grey.
        health.openPorts.forEach { p ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(if (!p.open) DotState.Idle else if (p.isSecurity) DotState.Down else DotState.Up)
                Text(
                    "${p.port} ${p.label} · ${if (p.open) "open" else "closed"}",
                    color = if (p.open && p.isSecurity) SentryxMonitorColors.down else SentryxMonitorColors.textMuted,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
