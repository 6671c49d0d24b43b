package com.evratro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratro.model.InterceptedRequest
import com.evratro.ui.components.AppAvatar
import com.evratro.ui.components.BadgeSize
import com.evratro.ui.components.MethodBadge
import com.evratro.ui.components.SectionLabel
import com.evratro.ui.components.StatusCode
import com.evratro.ui.components.StatusSize
import com.evratro.ui.theme.SentryxMonitorColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun RequestDetailScreen(request: InterceptedRequest) {
    val isTunnel = request.method == "CONNECT"
    val response = request.response

    Column(
        Modifier.fillMaxSize()
            .background(SentryxMonitorColors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DetailCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                MethodBadge(request.method, BadgeSize.Medium)
                Text(request.url, color = SentryxMonitorColors.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            DetailRow("Host", request.host)
            DetailRow("Port", request.port.toString())
            DetailRow("Path", request.path)
            DetailRow("Protocol", request.protocol)
            DetailRow("Time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(request.timestampMs)))
        }

        SectionLabel("APP")
        DetailCard {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                AppAvatar(request.appName, appAvatarColor(request.appName), 28.dp)
                Column {
                    Text(request.appName ?: "Unknown app", color = SentryxMonitorColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    if (request.packageName != null) {
                        Text(request.packageName, color = SentryxMonitorColors.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        // Tunnels carry no payload of their own: their capture status says how far capture got.
        if (isTunnel) {
            val (label, color) = captureStatusLabel(request)
            SectionLabel("CAPTURE")
            DetailCard {
                Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                if (request.captureNote != null) {
                    Text(request.captureNote, color = SentryxMonitorColors.textMuted, fontSize = 11.5.sp)
                }
            }
        }

        SectionLabel("REQUEST")
        HeadersAndBody(request.headers, request.body)

        // A tunnel never gets a response, so it shows no waiting state either.
        if (response != null) {
            SectionLabel("RESPONSE")
            DetailCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatusCode(response.statusCode, StatusSize.Large)
                    Column {
                        Text(response.statusMessage, color = SentryxMonitorColors.text, fontSize = 13.sp)
                        Text("${response.durationMs} ms", color = SentryxMonitorColors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            HeadersAndBody(response.headers, response.body)
        } else if (!isTunnel) {
            SectionLabel("RESPONSE")
            DetailCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = SentryxMonitorColors.textMuted, strokeWidth = 2.dp)
                    Text("Waiting for response…", color = SentryxMonitorColors.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun HeadersAndBody(headers: Map<String, String>, body: String?) {
    DetailCard {
        if (headers.isEmpty()) Text("No headers", color = SentryxMonitorColors.textDim, fontSize = 11.sp)
        headers.forEach { (name, value) -> DetailRow(name, value) }
    }
    if (!body.isNullOrEmpty()) {
        DetailCard {
            Text(body, color = SentryxMonitorColors.text, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
        }
    }
}

/** A bordered surface block, as the setup steps and bypass rows draw theirs. */
@Composable
internal fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(SentryxMonitorColors.surface, RoundedCornerShape(8.dp))
            .border(0.5.dp, SentryxMonitorColors.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

@Composable
internal fun DetailRow(label: String, value: String, valueColor: Color = SentryxMonitorColors.text) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = SentryxMonitorColors.textMuted, fontSize = 11.sp, modifier = Modifier.width(96.dp))
        Text(value, color = valueColor, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
