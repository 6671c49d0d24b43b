/*
 * Renders the captured-request list with a one-line summary, time and decrypted/tunnel toggles, a
 * Clear button and one row per request. RequestListScreen first narrows the incoming list by the
 * chosen time window. From that narrowed list it counts CONNECT entries as tunnels and distinct
 * non-blank hosts as domains, then drops tunnels unless the Tunnels tab is chosen before handing
 * each entry to RequestRow. RequestRow draws CONNECT entries smaller and dimmer with a status chip
 * from captureStatusLabel; other requests show their method plus a status code or a spinner.
 * appAvatarColor gives each app name a fixed colour from AVATAR_PALETTE.
 */
package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.currentTimeMillis
import com.evratro.model.InterceptedRequest
import com.evratro.ui.components.AppAvatar
import com.evratro.ui.components.BadgeSize
import com.evratro.ui.components.MethodBadge
import com.evratro.ui.components.StatusCode
import com.evratro.ui.theme.SentryxMonitorColors
import kotlin.math.abs

/**
 * appAvatarColor takes its index modulo this list's size, so colours can be added or removed
 * without touching that function.
 */
private val AVATAR_PALETTE = listOf(
    Color(0xFF1565C0), Color(0xFF2E7D32), Color(0xFF6A1B9A),
    Color(0xFFC62828), Color(0xFFF57F17), Color(0xFF00695C),
    Color(0xFF4527A0), Color(0xFF283593), Color(0xFF00838F),
)

/**
 * This is a top-level property, so every RequestListScreen reads the same value rather than one
 * taken per screen instance.
 */
private val SESSION_START_MS = currentTimeMillis()

/**
 * Clearing is left to the caller through onClear; this screen keeps only its two local filter
 * choices and derives everything else from requests.
 */
@Composable
fun RequestListScreen(
    requests: List<InterceptedRequest>,
    onRequestClick: (InterceptedRequest) -> Unit,
    onClear: () -> Unit
) {
    // remember keeps these across recompositions only, so they start again at false and SESSION
    // whenever the screen leaves and re-enters composition.
    var showTunnels by remember { mutableStateOf(false) }
    var timeFilter by remember { mutableStateOf(CaptureTimeFilter.SESSION) }
    // This is taken once per app run, so the SESSION window moves forward neither when the screen
    // redraws nor when the list comes back from a request detail or the other tab.
    val sessionStartMs = SESSION_START_MS

    // This is recomputed only when requests or timeFilter change; sessionStartMs is fixed for the
    // run, so it is not needed as a key.
    val timeFiltered = remember(requests, timeFilter) {
        requests.filter { it.matchesTimeFilter(timeFilter, sessionStartMs) }
    }
    // The match is an exact, case-sensitive comparison with "CONNECT". For example, 10 filtered
    // entries with 3 CONNECT give tunnelCount 3 and requestCount 7.
    val tunnelCount = remember(timeFiltered) { timeFiltered.count { it.method == "CONNECT" } }
    val requestCount = timeFiltered.size - tunnelCount
    // Tunnels and decrypted requests both count here; blank hosts are dropped and the set merges
    // repeats. For example, hosts a.com, a.com, b.com and "" give 2.
    val domainCount = remember(timeFiltered) {
        timeFiltered.mapNotNull { it.host.takeIf { h -> h.isNotBlank() } }.toSet().size
    }
    // Tunnels are hidden unless the Tunnels tab is selected; the summary counts above ignore this
    // choice.
    val displayed = remember(timeFiltered, showTunnels) {
        if (showTunnels) timeFiltered else timeFiltered.filter { it.method != "CONNECT" }
    }

    Column(Modifier.fillMaxSize().background(SentryxMonitorColors.bg)) {
        // This checks the unfiltered list, so traffic that the time window hides shows the message
        // further down, not EmptyTraffic.
        if (requests.isEmpty()) {
            EmptyTraffic()
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // All three numbers come from the time-filtered list, so they stay the same when
                // switching between Decrypted and Tunnels.
                Text(
                    "$domainCount domains captured · $requestCount decrypted · $tunnelCount tunnels",
                    color = SentryxMonitorColors.textMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The tabs share the row's spare width equally with the tunnel toggle or the
                    // spacer, leaving Clear at its natural size on the right.
                    CaptureTimeTabs(
                        timeFilter,
                        { timeFilter = it },
                        Modifier.weight(1f)
                    )
                    // The toggle appears only when the time window holds a CONNECT entry. If it
                    // disappears while showTunnels is true, displayed still equals timeFiltered,
                    // which then has no tunnels.
                    if (tunnelCount > 0) {
                        Row(
                            Modifier
                                .weight(1f)
                                .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(999.dp))
                                .background(SentryxMonitorColors.surface, RoundedCornerShape(999.dp))
                                .padding(2.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // When every filtered entry is a tunnel, this tab is dimmed and
                            // ignores taps. It can still be the selected one, because showTunnels
                            // starts false, and then the empty message below appears.
                            TrafficFilterTab(
                                label = "Decrypted",
                                selected = !showTunnels,
                                enabled = requestCount > 0,
                                onClick = { showTunnels = false },
                                modifier = Modifier.weight(1f)
                            )
                            TrafficFilterTab(
                                label = "Tunnels",
                                selected = showTunnels,
                                enabled = true,
                                onClick = { showTunnels = true },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    // Tapping only calls onClear; the filter state here is left as it is.
                    Box(
                        Modifier
                            .background(SentryxMonitorColors.surface, RoundedCornerShape(999.dp))
                            .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(999.dp))
                            .clickable { onClear() }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text("Clear", color = SentryxMonitorColors.text, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            HorizontalDivider(color = SentryxMonitorColors.border, thickness = 0.5.dp)

            // The empty state depends on the toggle as well as the time window, so it can show
            // while the summary counts are above zero.
            if (displayed.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        when (timeFilter) {
                            // For ALL the wording assumes entries exist but are hidden tunnels;
                            // other windows name the filter by its lowercased label.
                            CaptureTimeFilter.ALL -> "No decrypted requests yet — domains are still captured as tunnels"
                            else -> "No traffic captured for ${timeFilter.label.lowercase()}"
                        },
                        color = SentryxMonitorColors.textMuted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
            } else {
                // Rows are keyed by id, so ids must be distinct within displayed, and rows keep
                // their identity as new traffic arrives.
                LazyColumn(Modifier.fillMaxSize()) {
                    // isLast compares each entry by equality with the final element, which removes
                    // the divider under the bottom row only.
                    items(displayed, key = { it.id }) { req ->
                        RequestRow(req, { onRequestClick(req) }, isLast = req == displayed.last())
                    }
                }
            }
        }
    }
}

/**
 * This is shown only when no request has been received at all, whatever the filters are.
 */
@Composable
private fun EmptyTraffic() {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            Modifier.size(48.dp)
                .background(SentryxMonitorColors.surface, RoundedCornerShape(12.dp))
                .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) { Text("↑", color = SentryxMonitorColors.textMuted, fontSize = 20.sp) }
        Spacer(Modifier.height(14.dp))
        Text("No requests captured yet", color = SentryxMonitorColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Start the VPN interceptor and use other apps.\nTraffic will stream in here in real time.",
            color = SentryxMonitorColors.textMuted, fontSize = 12.sp,
            textAlign = TextAlign.Center, lineHeight = 17.sp
        )
    }
}

/**
 * isLast defaults to false, so callers that omit it get a divider under every row.
 */
@Composable
fun RequestRow(request: InterceptedRequest, onClick: () -> Unit, isLast: Boolean = false) {
    // Tunnel rows use smaller fonts, padding and avatar, reduced opacity, and a status chip in
    // place of the method and code.
    val isTunnel = request.method == "CONNECT"
    // The colour is cached per app name, so it is recomputed only when the row shows a different
    // app.
    val appColor = remember(request.appName) { appAvatarColor(request.appName) }

    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .alpha(if (isTunnel) 0.55f else 1f)
            .padding(
                horizontal = 14.dp,
                vertical = if (isTunnel) 7.dp else 10.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppAvatar(
            request.appName,
            appColor,
            if (isTunnel) 18.dp else 22.dp
        )

        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The !! below relies on this check; null or blank app names show no label, and
                // the host moves left.
                if (!request.appName.isNullOrBlank()) {
                    Text(
                        request.appName!!,
                        color = appColor,
                        fontSize = if (isTunnel) 10.sp else 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 100.dp)
                    )
                }
                Text(
                    request.host, color = SentryxMonitorColors.text,
                    fontSize = if (isTunnel) 12.sp else 13.5.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // A path is shown only for decrypted requests whose path is neither empty nor the bare
            // root.
            if (!isTunnel && request.path.isNotEmpty() && request.path != "/") {
                Text(
                    request.path, color = SentryxMonitorColors.textMuted, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        if (isTunnel) {
            // Each known captureStatus gets its own tag and tint; the chip background is that tint
            // at 15% alpha.
            val (label, color) = captureStatusLabel(request)
            Box(
                Modifier
                    .background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 3.dp)
            ) {
                Text(
                    label, color = color, fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                )
            }
        } else {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                MethodBadge(request.method, BadgeSize.Small)
                // A missing response shows a spinner in place of the code, so the row updates once
                // the response arrives.
                val code = request.response?.statusCode
                if (code != null) StatusCode(code)
                else CircularProgressIndicator(Modifier.size(14.dp), color = SentryxMonitorColors.textMuted, strokeWidth = 2.dp)
            }
        }
    }
    // The divider sits outside the clickable Row, so taps on it do not open the request.
    if (!isLast) HorizontalDivider(color = SentryxMonitorColors.border, thickness = 0.5.dp)
}

/**
 * The label fills the tab width and is centred, so both tabs in the weighted pill line up evenly.
 */
@Composable
private fun TrafficFilterTab(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Opacity applies to the whole tab; clickable(enabled = false) ignores taps but keeps the tab
    // drawn.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                if (selected) SentryxMonitorColors.surfaceHi else Color.Transparent,
                RoundedCornerShape(999.dp)
            )
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) SentryxMonitorColors.text else SentryxMonitorColors.textMuted,
            fontSize = 10.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * String.hashCode is the same on every run, so an app always gets the same colour. For example,
 * "ab" hashes to 97*31+98 = 3105, and 3105 % 9 = 0, the first colour; null also maps to index 0.
 */
fun appAvatarColor(name: String?): Color {
    val idx = if (name != null) abs(name.hashCode()) % AVATAR_PALETTE.size else 0
    return AVATAR_PALETTE[idx]
}

/**
 * Statuses are matched as exact lowercase strings; null or any other value falls back to a grey
 * TUNNEL chip.
 */
internal fun captureStatusLabel(request: InterceptedRequest): Pair<String, Color> = when (request.captureStatus) {
    "bypassed" -> "BYPASS" to Color(0xFF1565C0)
    "pinned" -> "PINNED" to Color(0xFFC62828)
    "deep_captured" -> "DEEP" to SentryxMonitorColors.up
    "ca_not_trusted" -> "CA" to Color(0xFFF57F17)
    "deep_attempt" -> "TRYING" to SentryxMonitorColors.accent
    else -> "TUNNEL" to Color(0xFF90A4AE)
}
