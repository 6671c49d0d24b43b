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

/** Converts an ISO 3166-1 alpha-2 country code to its flag emoji. */
fun countryCodeToFlag(code: String): String {
    // Any other length, including empty, gives no flag.
    if (code.length != 2) return ""
    // Each letter maps to a regional indicator symbol: "US" gives 0x1F1E6+20 and 0x1F1E6+18, which
    // render together as one flag.
    val first = code[0].uppercaseChar().code - 'A'.code + 0x1F1E6
    val second = code[1].uppercaseChar().code - 'A'.code + 0x1F1E6
    // Both code points lie above the BMP, so the result holds four chars.
    return String(intArrayOf(first, second), 0, 2)
}
