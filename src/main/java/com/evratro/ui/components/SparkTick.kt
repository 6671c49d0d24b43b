/*
 * One sample pairing a DotState with a latency that may be null.
 */
package com.evratro.ui.components

data class SparkTick(val state: DotState, val latencyMs: Int?)
