/*
 * Each UptimeMonitor.spark element holds an Int and an optional Long.
 */
package com.evratro.ui

internal data class SparkEntry(val u: Int, val l: Long?)
