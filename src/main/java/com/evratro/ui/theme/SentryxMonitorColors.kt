/*
 * Holds a fixed palette as Compose Color constants and maps HTTP methods, status codes and monitor
 * status strings onto them. Each lower-case property returns its capitalized twin, with warn
 * returning Degraded. Each mapping function falls back to a neutral colour for input it does not
 * match.
 */
package com.evratro.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colours used by the SentryX Monitor screens.
 */
object SentryxMonitorColors {
    // Backgrounds / surfaces
    val Bg         = Color(0xFF0C0F14)
    val Surface    = Color(0xFF161B22)
    val SurfaceHi  = Color(0xFF1E2530)
    val Border     = Color(0xFF21262D)
    val BorderHi   = Color(0xFF30363D)

    // Text
    val Text       = Color(0xFFF5F5F5)
    val TextMuted  = Color(0xFF9CA3AF)
    val TextDim    = Color(0xFF6B7280)

    // Accent
    val Accent     = Color(0xFFF5F5F5)

    // Status (success / danger / degraded / neutral)
    val Up         = Color(0xFF4ADE80)
    val Down       = Color(0xFFF87171)
    val Degraded   = Color(0xFFFACC15)
    val Idle       = Color(0xFF737373)

    // Lower-case names, as the screens read them
    @get:JvmName("bg") val bg: Color get() = Bg
    @get:JvmName("surface") val surface: Color get() = Surface
    @get:JvmName("surfaceHi") val surfaceHi: Color get() = SurfaceHi
    @get:JvmName("border") val border: Color get() = Border
    @get:JvmName("borderHi") val borderHi: Color get() = BorderHi
    @get:JvmName("text") val text: Color get() = Text
    @get:JvmName("textMuted") val textMuted: Color get() = TextMuted
    @get:JvmName("textDim") val textDim: Color get() = TextDim
    @get:JvmName("accent") val accent: Color get() = Accent
    @get:JvmName("up") val up: Color get() = Up
    @get:JvmName("down") val down: Color get() = Down
    @get:JvmName("warn") val warn: Color get() = Degraded

    // HTTP method colours
    val MethodGet  = Color(0xFF60A5FA)
    val MethodPost = Color(0xFF4ADE80)
    val MethodPut  = Color(0xFFFBBC05)
    val MethodDelete = Color(0xFFF87171)
    val MethodPatch  = Color(0xFFA78BFA)
    val MethodHead   = Color(0xFF38BDF8)
    val MethodOther  = Color(0xFF94A3B8)

    // Domain type
    val TypeApi    = Color(0xFF60A5FA)
    val TypeWeb    = Color(0xFFA78BFA)
    val TypeUnknown = Color(0xFF737373)

    // Confirmed / inferred
    val ConfirmedDot = Color(0xFF4ADE80)
    val InferredDot  = Color(0xFFFACC15)
    val UnknownDot   = Color(0xFF737373)

    /**
     * Matching is exact and case-sensitive, so "get" or "OPTIONS" yield MethodOther.
     */
    fun methodColor(method: String): Color {
        return when (method) {
            "GET" -> MethodGet
            "POST" -> MethodPost
            "PUT" -> MethodPut
            "DELETE" -> MethodDelete
            "PATCH" -> MethodPatch
            "HEAD" -> MethodHead
            else -> MethodOther
        }
    }

    /**
     * Only upper bounds are checked, so anything below 300, even 0, is Up. For example 204 gives
     * Up, 301 gives Degraded and 503 gives Down.
     */
    fun statusCodeColor(code: Int): Color {
        return when {
            code < 300 -> Up
            code < 400 -> Degraded
            else -> Down
        }
    }

    /**
     * UP and DOWN match in either case, but degraded only in lower case, so "DEGRADED" yields
     * Idle.
     */
    fun monitorStatusColor(status: String): Color {
        return when (status) {
            "UP", "up" -> Up
            "DOWN", "down" -> Down
            "degraded" -> Degraded
            else -> Idle
        }
    }
}
