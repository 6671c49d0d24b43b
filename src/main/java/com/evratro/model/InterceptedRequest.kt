/*
 * Holds one captured request with its app identity and capture depth; only response is mutable, so
 * a reply can be attached later.
 */
package com.evratro.model

/**
 * Generated equality compares iconBytes by array reference, not by contents.
 */
data class InterceptedRequest(
    val id: String,
    val method: String,
    val url: String,
    val host: String,
    val port: Int,
    val path: String,
    val protocol: String,
    val headers: Map<String, String>,
    val body: String?,
    val timestampMs: Long,
    // App identity
    val appName: String? = null,
    val packageName: String? = null,
    val iconBytes: ByteArray? = null,
    // Capture depth
    val captureStatus: String = "unknown",
    val captureNote: String? = null,
    var response: InterceptedResponse? = null
)
