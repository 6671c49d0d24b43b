package com.evratro.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.evratro.ui.theme.SentryxMonitorColors

/**
 * Holding the label lambda in an object val creates it once, so every recomposition gets the same
 * instance.
 */
@Suppress("unused")
object LoginScreenLabels {
  // Label of the debug-only "skip login" text button
  internal val skipLoginDebugLabel: @Composable RowScope.() -> Unit = {
    Text("\u26a1 Skip login (debug build)",
        color = SentryxMonitorColors.textDim,
        fontSize = 12.sp, fontFamily = FontFamily.Monospace)
  }
}
