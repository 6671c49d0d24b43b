/*
 * Carries one health check's results: nullable DNS and HTTP fields, each step with its own error
 * string, plus open ports.
 */
package com.evratro.model

data class HealthCheckResult(
    val resolvedIp: String?,
    val dnsLatencyMs: Long?,
    val httpStatus: Int?,
    val httpLatencyMs: Long?,
    val serverHeader: String?,
    val contentType: String?,
    val isUp: Boolean,
    val dnsError: String?,
    val httpError: String?,
    val isRawIp: Boolean = false,
    val openPorts: List<PortResult> = emptyList()
)
