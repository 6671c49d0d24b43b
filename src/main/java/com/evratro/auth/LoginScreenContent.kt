package com.evratro.auth

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.ui.theme.SentryxMonitorColors

/**
 * Login screen with centered branding and Google sign-in.
 */
@Composable
fun LoginScreenContent() {
    val context = LocalContext.current
    val authState by AuthRepository.authState.collectAsState()
    // Derived on every recomposition from the collected state. It both disables the sign-in
    // button, so a second tap cannot start another sign-in while one is running, and swaps the
    // button content for a spinner.
    val isLoading = authState is AuthState.Loading
    // Bitwise test of the manifest's debuggable flag. When the flag is clear, as in a
    // non-debuggable build, the bypass button below is never composed.
    val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SentryxMonitorColors.bg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            Spacer(Modifier.height(0.dp))

            // ── Logo + title ────────────────────────────
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.offset(y = (-30).dp),
            ) {
                // Icon
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(SentryxMonitorColors.surface, RoundedCornerShape(16.dp))
                        .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(modifier = Modifier.size(34.dp)) {
                        val lineColor = SentryxMonitorColors.accent
                        // Arc with a center dot
                        drawArc(lineColor, 30f, 120f, false, style = Stroke(2.2f * density))
                        // The radius is also scaled by density, giving a 3dp dot at the canvas
                        // center.
                        drawCircle(lineColor, 3f * density, center = center)
                    }
                }

                // Wordmark — no spacing between title and subtitle
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        "Sentryx Monitor",
                        color = SentryxMonitorColors.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.6).sp,
                    )
                    // The parent column adds no spacing, so this 4dp top padding is the only gap
                    // between title and subtitle.
                    Text(
                        "NETWORK · INSPECTOR · v0.4",
                        modifier = Modifier.padding(top = 4.dp),
                        color = SentryxMonitorColors.textDim,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.4.sp,
                    )
                }
            }

            // The logo block above is moved up 30dp with offset, which does not change its layout
            // size. The visible gap to the next item is therefore 32 + 30 = 62dp.
            Spacer(Modifier.height(32.dp))

            // ── Error display ───────────────────────────
            when (val state = authState) {
                is AuthState.Error -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                SentryxMonitorColors.down.copy(alpha = 0.1f),
                                RoundedCornerShape(8.dp),
                            )
                            .border(0.5.dp, SentryxMonitorColors.down.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    ) {
                        Text(
                            state.message,
                            color = SentryxMonitorColors.down,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Each banner carries its own trailing spacer, so the 12dp gap appears only
                    // when a banner is shown. All other states add nothing here.
                    Spacer(Modifier.height(12.dp))
                }
                is AuthState.NotAuthorized -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                SentryxMonitorColors.down.copy(alpha = 0.1f),
                                RoundedCornerShape(8.dp),
                            )
                            .border(0.5.dp, SentryxMonitorColors.down.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    ) {
                        // Fixed text; unlike the Error branch, this state carries no message of
                        // its own.
                        Text(
                            "Access denied. Your account is not authorized.\nContact your administrator.",
                            color = SentryxMonitorColors.down,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
                else -> {}
            }

            // ── Sign-in button (white, dark text) ───────
            Button(
                onClick = {
                    AuthRepository.signIn(context)
                },
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF0A0A0A),
                ),
            ) {
                if (isLoading) {
                    // Same 18dp as the logo, so the button content keeps its size when switching
                    // between the two.
                    CircularProgressIndicator(
                        color = Color(0xFF0A0A0A),
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(18.dp),
                    )
                } else {
                    GoogleLogo()
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Continue with Google",
                        color = Color(0xFF0A0A0A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            Text(
                "By signing in you accept the Terms.\nCaptures stay on this device.",
                color = SentryxMonitorColors.textDim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )

            // ── Debug sign-in ────
            if (isDebuggable) {
                Spacer(Modifier.height(24.dp))

                HorizontalDivider(color = SentryxMonitorColors.border)

                Spacer(Modifier.height(16.dp))

                // Reachable only inside the debuggable check above.
                TextButton(
                    onClick = { AuthRepository.debugSignIn() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "▸ Bypass login (debug)",
                        color = SentryxMonitorColors.warn,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

@Composable
private fun GoogleLogo() {
    Canvas(modifier = Modifier.size(18.dp)) {
        val s = size.minDimension
        // Angles are in degrees, clockwise from three o'clock. The four sweeps chain end to start
        // (-30+130=100, 100+95=195, 195+70=265, 265+65=330) and total 360, so the ring closes with
        // no gap or overlap. Stroke width is 12% of the smaller side, about 2.16dp at 18dp.
        drawArc(Color(0xFF4285F4), -30f, 130f, false, style = Stroke(s * 0.12f))
        drawArc(Color(0xFF34A853), 100f, 95f, false, style = Stroke(s * 0.12f))
        drawArc(Color(0xFFFBBC05), 195f, 70f, false, style = Stroke(s * 0.12f))
        drawArc(Color(0xFFEA4335), 265f, 65f, false, style = Stroke(s * 0.12f))
    }
}
