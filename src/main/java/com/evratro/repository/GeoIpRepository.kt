/*
 * Keeps GeoIP results in a StateFlow map keyed by hostname, so collectors of cache see every new
 * snapshot as entries are added or cleared.
 */
package com.evratro.repository

import com.evratro.model.GeoResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-memory cache of GeoIP results keyed by hostname. */
object GeoIpRepository {

    private val _cache = MutableStateFlow<Map<String, GeoResult>>(emptyMap())
    val cache: StateFlow<Map<String, GeoResult>> = _cache.asStateFlow()

    fun put(hostname: String, result: GeoResult) {
        // update retries on contention, so concurrent puts are not lost; a repeated hostname
        // replaces its earlier result.
        _cache.update { it + (hostname to result) }
    }

    fun has(hostname: String): Boolean = _cache.value.containsKey(hostname)

    fun clear() {
        _cache.value = emptyMap()
    }
}
