/*
 * Filters captured requests by capture time and draws the filter choices as a scrollable row of
 * pill tabs. matchesTimeFilter reads the clock on each call and compares timestampMs with a
 * rolling cutoff, a caller-supplied session start, or a UTC day index. CaptureTimeTabs keeps no
 * selection state: the caller passes the selected filter and gets taps back through onSelected.
 */
package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evratro.currentTimeMillis
import com.evratro.model.InterceptedRequest
import com.evratro.ui.theme.SentryxMonitorColors

/**
 * Declaration order sets the tab order in CaptureTimeTabs, and label is the text shown on each
 * tab.
 */
enum class CaptureTimeFilter(val label: String) {
    SESSION("SESSION"),
    LAST_1H("-1H"),
    LAST_6H("-6H"),
    LAST_24H("-24H"),
    TODAY("today"),
    YESTERDAY("yest"),
    ALL("all time"),
}

/**
 * HOUR_MS is 3_600_000 and DAY_MS is 86_400_000, so day buckets ignore time zones and daylight
 * saving.
 */
private const val HOUR_MS = 60L * 60L * 1_000L
private const val DAY_MS = 24L * HOUR_MS

/**
 * Rolling windows include the cutoff itself. With now at 10_000_000, LAST_1H keeps timestamps from
 * 6_400_000 upward, and future timestamps pass too.
 */
fun InterceptedRequest.matchesTimeFilter(filter: CaptureTimeFilter, sessionStartMs: Long): Boolean {
    val now = currentTimeMillis()
    return when (filter) {
        CaptureTimeFilter.ALL -> true
        CaptureTimeFilter.SESSION -> timestampMs >= sessionStartMs
        CaptureTimeFilter.LAST_1H -> timestampMs >= now - HOUR_MS
        CaptureTimeFilter.LAST_6H -> timestampMs >= now - 6 * HOUR_MS
        CaptureTimeFilter.LAST_24H -> timestampMs >= now - DAY_MS
        // TODAY starts at UTC midnight, not at local midnight.
        CaptureTimeFilter.TODAY -> dayBucket(timestampMs) == dayBucket(now)
        // A timestamp of 90_000_000 is day 1, and now at 172_800_000 is day 2, so that request
        // matches YESTERDAY.
        CaptureTimeFilter.YESTERDAY -> dayBucket(timestampMs) == dayBucket(now) - 1L
    }
}

// Whole days since the epoch, counted in UTC.
private fun dayBucket(timestampMs: Long): Long = timestampMs / DAY_MS

@Composable
fun CaptureTimeTabs(
    selected: CaptureTimeFilter,
    onSelected: (CaptureTimeFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pill scrolls sideways so all seven tabs stay reachable on narrow widths.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(999.dp))
            .background(SentryxMonitorColors.surface, RoundedCornerShape(999.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CaptureTimeFilter.entries.forEach { tab ->
            val active = selected == tab
            // Because clickable comes before padding, the whole padded pill takes taps.
            Text(
                text = tab.label,
                modifier = Modifier
                    .alpha(if (active) 1f else 0.8f)
                    .background(
                        color = if (active) SentryxMonitorColors.surfaceHi else Color.Transparent,
                        shape = RoundedCornerShape(999.dp),
                    )
                    .clickable { onSelected(tab) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (active) SentryxMonitorColors.text else SentryxMonitorColors.textMuted,
                fontSize = 10.5.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}
