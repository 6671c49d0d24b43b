/*
 * Renders a screen for managing the package names excluded from capture and for switching HTTPS
 * payload inspection on or off. It collects two repository state values, the bypassed packages and
 * the deep capture flag, and keeps no copy of either, so every change made through the repository
 * recomposes the screen. All writes go through repository calls: addBypass from the text field,
 * the add button and suggestion rows, removeBypass from each bypassed row, and setMitmEnabled from
 * the switch. The lazy list shows the manual entry row first, then the sorted bypassed packages,
 * then the built-in suggestions not yet bypassed, so adding a suggestion moves it from the lower
 * section to the upper one on the next recomposition.
 */
package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evratro.repository.InterceptorRepository
import com.evratro.ui.components.SentryxMonitorTopBar
import com.evratro.ui.components.NpIconButton
import com.evratro.ui.theme.SentryxMonitorColors

// ──────────────────────────────────────────────────────────────────
// Bypass list — add/remove package names from the capture exclusion list.
// ──────────────────────────────────────────────────────────────────

private val SUGGESTIONS = listOf(
    "com.gojek.app"               to "Gojek",
    "com.ovo.android"             to "OVO",
    "id.dana"                     to "DANA",
    "com.google.android.apps.maps" to "Google Maps",
    "com.whatsapp"                to "WhatsApp",
    "com.instagram.android"       to "Instagram",
    "com.twitter.android"         to "X (Twitter)",
)

/**
 * When onBack is null the top bar gets no navigation icon, so the screen has no back button of its
 * own.
 */
@Composable
fun BypassListScreen(onBack: (() -> Unit)? = null) {
    // The subtitle, the section header count and the suggestion filter all read this one collected
    // value, so they always agree with each other after any add or remove.
    val bypassed by InterceptorRepository.bypassPackages.collectAsState()
    val mitmEnabled by InterceptorRepository.mitmEnabled.collectAsState()
    // remember keeps the draft text across recompositions but not across a configuration change,
    // because it is not rememberSaveable.
    var input by remember { mutableStateOf("") }

    // Adds the trimmed input to the bypass list and clears the field
    fun addCurrent() {
        // Whitespace-only input is ignored, so pressing Done on an empty field adds nothing; the
        // stored name is trimmed, e.g. "  com.example.app " becomes "com.example.app". Any
        // duplicate handling is left to addBypass.
        if (input.isNotBlank()) {
            InterceptorRepository.addBypass(input.trim())
            input = ""
        }
    }

    Column(
        Modifier.fillMaxSize()
            .background(SentryxMonitorColors.bg),
    ) {
        // The subtitle count is bypassed.size, so it updates as soon as the repository emits a new
        // list.
        SentryxMonitorTopBar(
            title = "Bypass list",
            subtitle = "${bypassed.size} excluded",
            navigationIcon = if (onBack != null) {
                {
                    NpIconButton(onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            } else null,
        )

        // ── Deep capture MITM toggle ──────────────────────────────
        Box(
            Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .background(SentryxMonitorColors.surface, RoundedCornerShape(10.dp))
                .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the description wrap across lines while the switch keeps its own
                // width at the right edge.
                Column(Modifier.weight(1f)) {
                    Text("Deep Capture", color = SentryxMonitorColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The description follows the same mitmEnabled value as the switch, so the
                    // text changes together with the toggle.
                    Text(
                        if (mitmEnabled) "HTTPS payload inspection enabled — may break pinned apps"
                        else "Domain capture only — safest for production apps",
                        color = SentryxMonitorColors.textMuted, fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The switch is controlled: checked comes from repository state and
                // onCheckedChange only forwards the new value, so the visible position changes
                // only after setMitmEnabled updates that state.
                Switch(
                    checked = mitmEnabled,
                    onCheckedChange = { InterceptorRepository.setMitmEnabled(it) },
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        // This note is shown whether or not Deep Capture is on.
        Box(
            Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .background(SentryxMonitorColors.accent.copy(alpha = 0.07f), RoundedCornerShape(6.dp))
                .border(0.5.dp, SentryxMonitorColors.accent.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(
                "If a tested app keeps loading, turn Deep Capture off. Many production apps reject user-installed CAs or certificate pinning, but domains and ports are still captured safely.",
                color = SentryxMonitorColors.text, fontSize = 11.5.sp, lineHeight = 16.sp,
            )
        }

        // weight(1f) gives the list whatever height is left below the top bar and the two boxes,
        // so long lists scroll inside it instead of pushing the layout off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ── Add manually ──────────────────────────────────────
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The IME Done action and the add button both call addCurrent, so both entry
                    // paths share the same blank check and trimming.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = {
                            Text(
                                "com.example.app",
                                color = SentryxMonitorColors.textDim, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                            )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { addCurrent() }),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = SentryxMonitorColors.text,
                            unfocusedTextColor = SentryxMonitorColors.text,
                            cursorColor = SentryxMonitorColors.accent,
                            focusedBorderColor = SentryxMonitorColors.accent,
                            unfocusedBorderColor = SentryxMonitorColors.border,
                        ),
                    )
                    // The enabled flag, background and icon tint use the same isNotBlank test as
                    // addCurrent, so the button looks active exactly when a click would add
                    // something.
                    Box(
                        Modifier.size(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (input.isNotBlank()) SentryxMonitorColors.accent else SentryxMonitorColors.surfaceHi)
                            .clickable(enabled = input.isNotBlank()) { addCurrent() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (input.isNotBlank()) SentryxMonitorColors.bg else SentryxMonitorColors.textDim,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // With an empty bypass list neither the header nor any rows are emitted, and the list
            // goes straight from the entry row to the suggestions.
            if (bypassed.isNotEmpty()) {
                item {
                    Text(
                        "BYPASSED (${bypassed.size})",
                        color = SentryxMonitorColors.textDim, fontSize = 10.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
                        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                    )
                }
                // sorted() builds a new alphabetical list on each recomposition, leaving the
                // repository's order untouched; e.g. ["com.b", "com.a"] shows com.a first. Items
                // have no key, so rows are matched by position. appLabel is always null here, so
                // each row shows only the package name.
                items(bypassed.sorted()) { pkg ->
                    BypassRow(packageName = pkg, appLabel = null, onRemove = { InterceptorRepository.removeBypass(pkg) })
                }
            }
            // Suggestions
            val suggestions = SUGGESTIONS.filter { it.first !in bypassed }
            // Suggestions are filtered by exact string match against bypassed, so a manually added
            // name equal to a suggested one hides that suggestion, and removing it brings the
            // suggestion back. When every suggestion is already bypassed, the spacer and the
            // section are both left out.
            if (suggestions.isNotEmpty()) {
                item { Spacer(Modifier.height(4.dp)) }
                // Each pair is destructured into its package name and display label.
                items(suggestions) { (pkg, label) ->
                    SuggestionRow(pkg, label) { InterceptorRepository.addBypass(pkg) }
                }
            }
        }
    }
}

/**
 * The badge letter comes from appLabel when present, otherwise from packageName. first() needs at
 * least one character, so the string used must not be empty.
 */
@Composable
private fun BypassRow(packageName: String, appLabel: String?, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(SentryxMonitorColors.surface, RoundedCornerShape(8.dp))
            .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(28.dp).background(SentryxMonitorColors.surfaceHi, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // For example, "com.example.app" with no label gives the badge "C".
            Text(
                (appLabel ?: packageName).first().toString().uppercase(),
                color = SentryxMonitorColors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f)) {
            // The bold label line appears only when appLabel is non-null; otherwise the monospace
            // package name is the row's only text.
            if (appLabel != null) Text(appLabel, color = SentryxMonitorColors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(packageName, color = SentryxMonitorColors.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
        // A 999.dp corner radius turns the button into a pill at any height, and clip keeps the
        // click ripple inside that pill.
        Box(
            Modifier.clip(RoundedCornerShape(999.dp))
                .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(999.dp))
                .clickable { onRemove() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text("Remove", color = SentryxMonitorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The row is drawn on the screen background with a half-alpha border, so suggestions look lighter
 * than the surface-coloured bypassed rows above them. appLabel must be non-empty because the badge
 * reads its first character.
 */
@Composable
private fun SuggestionRow(packageName: String, appLabel: String, onAdd: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(SentryxMonitorColors.bg, RoundedCornerShape(8.dp))
            .border(0.5.dp, SentryxMonitorColors.border.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.size(28.dp).background(SentryxMonitorColors.surfaceHi, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge letter is the label's uppercased first character, e.g. "Example" gives
            // "E", drawn in the muted colour instead of the bypassed rows' full text colour.
            Text(appLabel.first().toString().uppercase(), color = SentryxMonitorColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(appLabel, color = SentryxMonitorColors.text, fontSize = 13.sp)
            Text(packageName, color = SentryxMonitorColors.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
        // Add has no disabled state because an already bypassed package is filtered out before
        // this row is built; the caller binds onAdd to addBypass for this row's package.
        Box(
            Modifier.clip(RoundedCornerShape(999.dp))
                .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(999.dp))
                .clickable { onAdd() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            Text("Add", color = SentryxMonitorColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}
