/*
 * Bundles two strings with two Compose colors, compared by value.
 */
package com.evratro.ui

import androidx.compose.ui.graphics.Color

internal data class Quad(val a: String, val b: String, val c: Color, val d: Color)
