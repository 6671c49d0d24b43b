/*
 * Holds one monitored host and port: the last check time and latency may be null, and spark
 * defaults to an empty list.
 */
package com.evratro.ui

internal data class UptimeMonitor(
    val id: String,
    val label: String,
    val host: String,
    val port: Int,
    val status: String,
    val lastCheckedMs: Long?,
    val latencyMs: Long?,
    val orgId: String?,
    val spark: List<SparkEntry> = emptyList(),
)
