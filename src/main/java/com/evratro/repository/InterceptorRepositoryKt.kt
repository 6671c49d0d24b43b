@file:JvmName("InterceptorRepositoryKt")

package com.evratro.repository

import com.evratro.model.InterceptedRequest
import com.evratro.model.InterceptedResponse

// ── Platform persistence hooks ───────────

/** Called after every new captured request is added. */
var onRequestSaved: ((InterceptedRequest) -> Unit)? = null

/** Called after a response is attached to a stored request. */
var onResponseSaved: ((String, InterceptedResponse) -> Unit)? = null

/** Called when the bypass list changes. */
var onBypassChanged: ((Set<String>) -> Unit)? = null
