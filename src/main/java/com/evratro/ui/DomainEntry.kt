package com.evratro.ui

import com.evratro.model.GeoResult

internal data class DomainEntry(
    val host: String,
    val ports: Set<Int>,
    val type: DomainType,
    val typeReason: String,
    val confidence: Confidence,
    val requestCount: Int,
    val methods: Set<String>,
    val geo: GeoResult?,
    /** Fallback country, used when geo has no non-empty country. */
    val tldCountry: String,
    /** Fallback flag, used when geo has no non-empty flag. */
    val tldFlag: String,
) {
    /**
     * An empty country string counts as missing, so a geo result with an empty country still shows
     * tldCountry.
     */
    val displayCountry: String get() = geo?.country?.takeIf(String::isNotEmpty) ?: tldCountry
    val displayFlag: String get() = geo?.flag?.takeIf(String::isNotEmpty) ?: tldFlag
    /**
     * There is no fallback for the organization: this is null when geo is null or its org is null
     * or empty.
     */
    val displayOrg: String? get() = geo?.org?.takeIf(String::isNotEmpty)
}
