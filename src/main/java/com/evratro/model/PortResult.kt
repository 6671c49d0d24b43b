/*
 * Records one labelled port's open state and its security flag.
 */
package com.evratro.model

data class PortResult(
    val port: Int,
    val label: String,
    val open: Boolean,
    val isSecurity: Boolean
)
