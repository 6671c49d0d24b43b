/*
 * Holds a captured reply: status line, headers, optional body and elapsed milliseconds.
 */
package com.evratro.model

data class InterceptedResponse(
    val statusCode: Int,
    val statusMessage: String,
    val headers: Map<String, String>,
    val body: String?,
    val durationMs: Long
)
