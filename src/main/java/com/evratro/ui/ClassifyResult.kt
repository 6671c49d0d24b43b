/*
 * Holds a domain classification together with its reason and confidence level.
 */
package com.evratro.ui

internal data class ClassifyResult(
    val type: DomainType,
    val reason: String,
    val confidence: Confidence,
)

internal enum class Confidence {
    CONFIRMED,
    INFERRED,
    UNKNOWN,
}
