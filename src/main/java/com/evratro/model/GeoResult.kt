package com.evratro.model

/**
 * Data class, so equals, hashCode and copy span all five string fields.
 */
data class GeoResult(
    val ip: String,
    val country: String,
    val countryCode: String,
    val flag: String,
    val org: String
)
