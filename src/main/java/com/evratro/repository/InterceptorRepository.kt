package com.evratro.repository

import com.evratro.model.InterceptedRequest
import com.evratro.model.InterceptedResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory store of [InterceptedRequest]s, bypassed packages and capture flags.
 *
 * Changes to the request list go through [update], so concurrent
 * reads of [requests] always see a complete, consistent snapshot.
 */
object InterceptorRepository {

    private val _requests = MutableStateFlow<List<InterceptedRequest>>(emptyList())
    val requests: StateFlow<List<InterceptedRequest>> = _requests.asStateFlow()

    private val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()

    var sentinelUrl: String = ""

    private val _bypassPackages = MutableStateFlow<Set<String>>(emptySet())
    val bypassPackages: StateFlow<Set<String>> = _bypassPackages.asStateFlow()

    private val _mitmEnabled = MutableStateFlow(false)
    val mitmEnabled: StateFlow<Boolean> = _mitmEnabled.asStateFlow()

    fun addRequest(request: InterceptedRequest) {
        // Newest first; once 500 are stored, each add drops the oldest, so the 501st add evicts
        // the first request.
        _requests.update { current ->
            (listOf(request) + current).take(MAX_REQUESTS)
        }
        // Runs outside update, whose block may be retried on contention, so the hook fires once
        // per call.
        onRequestSaved?.invoke(request)
    }

    fun updateResponse(requestId: String, response: InterceptedResponse) {
        _requests.update { current ->
            current.map { if (it.id == requestId) it.copy(response = response) else it }
        }
        // Fires even when no stored request matches requestId, for example one already dropped by
        // the 500 cap.
        onResponseSaved?.invoke(requestId, response)
    }

    fun updateCaptureStatus(requestId: String, status: String, note: String? = null) {
        // Omitting note resets any earlier captureNote to null.
        _requests.update { current ->
            current.map { if (it.id == requestId) it.copy(captureStatus = status, captureNote = note) else it }
        }
    }

    fun clear() { _requests.value = emptyList() }

    fun setCapturing(capturing: Boolean) { _isCapturing.value = capturing }

    fun setMitmEnabled(enabled: Boolean) { _mitmEnabled.value = enabled }

    fun getById(id: String): InterceptedRequest? = _requests.value.firstOrNull { it.id == id }

    /** Replace the destination host of a request, rewriting its URL as well. */
    fun updateHost(requestId: String, newHost: String) {
        // Only the first occurrence of the old host, the URL's own, is rewritten; matches in the
        // path or query stay.
        _requests.update { current ->
            current.map { req ->
                if (req.id == requestId) req.copy(
                    host = newHost,
                    url  = req.url.replaceFirst(req.host, newHost)
                ) else req
            }
        }
    }

    fun loadBypass(packages: Set<String>) { _bypassPackages.value = packages }

    fun addBypass(packageName: String) {
        // Names are trimmed and blank ones ignored; removeBypass does not trim, so it needs the
        // stored form.
        val pkg = packageName.trim()
        if (pkg.isBlank()) return
        val newSet = _bypassPackages.value + pkg
        _bypassPackages.value = newSet
        onBypassChanged?.invoke(newSet)
    }

    fun removeBypass(packageName: String) {
        val newSet = _bypassPackages.value - packageName
        _bypassPackages.value = newSet
        onBypassChanged?.invoke(newSet)
    }

    private const val MAX_REQUESTS = 500
}

// ── Platform persistence hooks ───────────

/** Called after every new captured request is added. */
var onRequestSaved: ((InterceptedRequest) -> Unit)? = null

/** Called after a response is attached to a stored request. */
var onResponseSaved: ((String, InterceptedResponse) -> Unit)? = null

/** Called when the bypass list changes. */
var onBypassChanged: ((Set<String>) -> Unit)? = null
