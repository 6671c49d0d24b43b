package com.evratro.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.ui.theme.SentryxMonitorColors
import kotlin.math.pow

// ── MethodBadge ───────────────────────────────────────────────────────────────

@Composable
fun MethodBadge(method: String, size: BadgeSize = BadgeSize.Small) {
    val color    = SentryxMonitorColors.methodColor(method)
    // Any size other than Small gets the larger font and padding.
    val fs       = if (size == BadgeSize.Small) 9.5.sp else 11.sp
    val hPad     = if (size == BadgeSize.Small) 5.dp else 7.dp
    val vPad     = if (size == BadgeSize.Small) 2.dp else 3.dp
    Box(
        modifier = Modifier
            .border(0.5.dp, color, shape = RoundedCornerShape(3.dp))
            .padding(horizontal = hPad, vertical = vPad),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text          = method,
            color         = color,
            fontSize      = fs,
            fontWeight    = FontWeight.SemiBold,
            fontFamily    = FontFamily.Monospace,
            letterSpacing = 0.4.sp
        )
    }
}

// ── StatusCode ────────────────────────────────────────────────────────────────

@Composable
fun StatusCode(code: Int, size: StatusSize = StatusSize.Small) {
    val color = SentryxMonitorColors.statusCodeColor(code)
    // This when is an expression, so a new StatusSize value must get a branch here.
    val fs    = when (size) {
        StatusSize.Small  -> 12.sp
        StatusSize.Medium -> 14.sp
        StatusSize.Large  -> 36.sp
    }
    Text(
        text       = code.toString(),
        color      = color,
        fontSize   = fs,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace
    )
}

// ── AppAvatar ─────────────────────────────────────────────────────────────────

@Composable
fun AppAvatar(name: String?, avatarColor: Color, size: Dp = 22.dp) {
    // A null or empty name shows "?". Char.uppercase() returns a String, so some letters expand to
    // more than one character.
    val initial = name?.firstOrNull()?.uppercase() ?: "?"
    // Luminance check: pick dark text on light backgrounds
    val luminance = (0.2126f * avatarColor.red.linearize() +
                     0.7152f * avatarColor.green.linearize() +
                     0.0722f * avatarColor.blue.linearize())
    // The weights sum to 1, so luminance stays in 0..1. White gives 1.0 and gets dark text.
    // Mid-grey (0.5 per channel) gives about 0.214 and gets white text. Pure green gives 0.7152
    // and gets dark text, while pure red gives 0.2126 and gets white.
    val textColor = if (luminance > 0.5f) Color(0xFF0A0A0A) else Color.White

    Box(
        modifier = Modifier
            .size(size)
            .background(avatarColor, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The initial is sized at half the avatar, so the default 22.dp gives 11.sp.
        Text(
            text       = initial,
            color      = textColor,
            fontSize   = (size.value * 0.50f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Converts one sRGB channel in 0..1 to linear light with the standard sRGB transfer curve. Values
 * at or below 0.04045 use the straight-line segment. Example: 0.5 becomes about 0.214, so mid-grey
 * is far darker in linear terms than its stored value.
 */
private fun Float.linearize(): Float =
    if (this <= 0.04045f) this / 12.92f
    else ((this + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

// ── StatusDot ─────────────────────────────────────────────────────────────────

@Composable
fun StatusDot(state: DotState, size: Dp = 7.dp, pulse: Boolean = false) {
    val color = when (state) {
        DotState.Up       -> SentryxMonitorColors.Up
        DotState.Down     -> SentryxMonitorColors.Down
        DotState.Degraded -> SentryxMonitorColors.Degraded
        DotState.Idle     -> SentryxMonitorColors.Idle
    }

    // Both branches yield a State<Float>, so the delegate has one type. The constant 0 is never
    // drawn, because the halo is only composed when pulse is true.
    val pulseAlpha by if (pulse) {
        // Alpha swings from 0.15 to 0.40 over 800 ms and back, a 1.6 s cycle.
        rememberInfiniteTransition(label = "pulse").animateFloat(
            initialValue  = 0.15f,
            targetValue   = 0.40f,
            animationSpec = infiniteRepeatable(
                animation  = tween(800),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulseAlpha"
        )
    } else {
        remember { mutableStateOf(0f) }
    }

    Box(contentAlignment = Alignment.Center) {
        if (pulse) {
            // The halo is 2.4 times the dot (7.dp gives 16.8.dp). It is emitted first so the solid
            // dot draws over its centre.
            Box(
                Modifier
                    .size(size * 2.4f)
                    .background(color.copy(alpha = pulseAlpha), CircleShape)
            )
        }
        Box(
            Modifier
                .size(size)
                .background(color, CircleShape)
        )
    }
}

/** Converts a state string to [DotState]; unknown values map to [DotState.Idle]. */
fun String.toDotState(): DotState = when (this.lowercase()) {
    "up"       -> DotState.Up
    "down"     -> DotState.Down
    "degraded" -> DotState.Degraded
    else       -> DotState.Idle
}

// ── Sparkline ─────────────────────────────────────────────────────────────────

@Composable
fun Sparkline(ticks: List<SparkTick>, height: Dp = 28.dp) {
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment     = Alignment.Bottom
    ) {
        for (tick in ticks) {
            // Idle shares the Down colour but keeps the latency-based height and the lower alpha,
            // so only height and opacity tell the two apart.
            val color  = when (tick.state) {
                DotState.Up       -> Color(0xFF22C55E)
                DotState.Degraded -> SentryxMonitorColors.Degraded
                else              -> Color(0xFFEF4444)  // Down + Idle
            }
            // Latency is scaled against a 500 ms ceiling. A null latency counts as 0, and negative
            // values clamp to 0.
            val ratio  = ((tick.latencyMs ?: 0) / 500f).coerceIn(0f, 1f)
            // Down bars always fill the full height. Other bars get a 4 dp floor plus the scaled
            // latency, capped at the height. With 28.dp, no latency gives 4 dp and 250 ms gives 18
            // dp. About 429 ms or more reaches the full 28 dp.
            val barH   = if (tick.state == DotState.Down) height
                         else (ratio * height.value + 4f).coerceAtMost(height.value).dp
            val alpha  = if (tick.state == DotState.Down) 0.85f else 0.70f

            // Every bar gets equal weight, so bars narrow as the tick count grows. An empty list
            // still reserves the row's height.
            Box(
                Modifier
                    .weight(1f)
                    .height(barH)
                    .background(color.copy(alpha = alpha), RoundedCornerShape(0.5.dp))
            )
        }
    }
}

// ── PillButton ────────────────────────────────────────────────────────────────

@Composable
fun PillButton(
    label: String,
    onClick: () -> Unit,
    variant: PillVariant = PillVariant.Primary,
    enabled: Boolean = true
) {
    // The Triple is destructured in order: background, border, text.
    val (bg, borderColor, textColor) = when (variant) {
        PillVariant.Primary -> Triple(
            SentryxMonitorColors.Accent,
            Color.Transparent,
            Color(0xFF0A0A0A)
        )
        PillVariant.Danger -> Triple(
            Color.Transparent,
            SentryxMonitorColors.Down.copy(alpha = 0.35f),
            SentryxMonitorColors.Down
        )
        PillVariant.Ghost -> Triple(
            Color.Transparent,
            SentryxMonitorColors.BorderHi,
            SentryxMonitorColors.Text
        )
        PillVariant.Success -> Triple(
            SentryxMonitorColors.Up.copy(alpha = 0.13f),
            SentryxMonitorColors.Up.copy(alpha = 0.35f),
            SentryxMonitorColors.Up
        )
    }
    // Disabling dims only the label. Background and border keep their colours, and clickable stops
    // taking input.
    val resolvedText = if (!enabled) textColor.copy(alpha = 0.4f) else textColor

    // clip comes before background and clickable so both the fill and the press ripple follow the
    // pill shape. Padding comes after clickable, so the padded area also takes touches.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .border(0.5.dp, borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text          = label,
            color         = resolvedText,
            fontSize      = 11.5.sp,
            fontWeight    = FontWeight.SemiBold,
            letterSpacing = (-0.1).sp
        )
    }
}

// ── SentryxMonitorTopBar ──────────────────────────────────────────────────────

@Composable
fun SentryxMonitorTopBar(
    title: String,
    subtitle: String? = null,
    subtitleColor: Color = SentryxMonitorColors.TextMuted,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    // statusBarsPadding follows background, so the fill extends behind the status bar while the
    // content starts below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SentryxMonitorColors.Bg)
            .statusBarsPadding()
    ) {
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (navigationIcon != null) {
                navigationIcon()
                Spacer(Modifier.width(10.dp))
            }
            // The weighted column takes the leftover width, so long titles ellipsize instead of
            // pushing the actions off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text          = title,
                    color         = SentryxMonitorColors.Text,
                    fontSize      = 15.sp,
                    fontWeight    = FontWeight.SemiBold,
                    letterSpacing = (-0.3).sp,
                    overflow      = TextOverflow.Ellipsis,
                    maxLines      = 1
                )
                if (subtitle != null) {
                    Text(
                        text       = subtitle,
                        color      = subtitleColor,
                        fontSize   = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 1
                    )
                }
            }
            if (actions != null) {
                Spacer(Modifier.width(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                    content               = actions
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = SentryxMonitorColors.Border)
    }
}

// ── NpIconButton ──────────────────────────────────────────────────────────────

@Composable
fun NpIconButton(
    onClick: () -> Unit,
    active: Boolean = false,
    danger: Boolean = false,
    content: @Composable () -> Unit
) {
    // danger is checked first, so it wins when both flags are set.
    val tint = when {
        danger -> SentryxMonitorColors.Down
        active -> SentryxMonitorColors.Accent
        else   -> SentryxMonitorColors.TextMuted
    }
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Children read this tint through LocalContentColor, so an Icon without an explicit tint
        // takes it.
        CompositionLocalProvider(
            LocalContentColor provides tint,
            content = content
        )
    }
}

// ── GeoChip ───────────────────────────────────────────────────────────────────

@Composable
fun GeoChip(flag: String, country: String) {
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(text = flag, fontSize = 12.sp)
        Text(
            text     = country,
            color    = SentryxMonitorColors.TextMuted,
            fontSize = 11.sp
        )
    }
}

// ── DomainTypeBadge ───────────────────────────────────────────────────────────

@Composable
fun DomainTypeBadge(type: DomainType, confidence: DomainConfidence) {
    val typeColor = when (type) {
        DomainType.API     -> SentryxMonitorColors.TypeApi
        DomainType.WEB     -> SentryxMonitorColors.TypeWeb
        DomainType.UNKNOWN -> SentryxMonitorColors.TypeUnknown
    }
    val confColor = when (confidence) {
        DomainConfidence.Confirmed -> SentryxMonitorColors.ConfirmedDot
        DomainConfidence.Inferred  -> SentryxMonitorColors.InferredDot
        DomainConfidence.Unknown   -> SentryxMonitorColors.UnknownDot
    }
    Row(
        modifier = Modifier
            .border(0.5.dp, typeColor.copy(alpha = 0.35f), RoundedCornerShape(3.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The label is type.name, so renaming a DomainType entry changes the text shown.
        Text(
            text          = type.name,
            color         = typeColor,
            fontSize      = 10.sp,
            fontWeight    = FontWeight.SemiBold,
            fontFamily    = FontFamily.Monospace,
            letterSpacing = 0.4.sp
        )
        Box(
            Modifier
                .size(4.dp)
                .background(confColor, CircleShape)
        )
    }
}

// ── SectionLabel ──────────────────────────────────────────────────────────────

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text          = text,
        modifier      = modifier,
        color         = SentryxMonitorColors.TextMuted,
        fontSize      = 10.sp,
        fontWeight    = FontWeight.Bold,
        fontFamily    = FontFamily.SansSerif,
        letterSpacing = 0.6.sp
    )
}
