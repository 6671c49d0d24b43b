package com.evratro.ui

import androidx.compose.runtime.Composable
import com.evratro.model.InterceptedRequest

@Composable
fun DomainDetailScreen(host: String, appName: String, requests: List<InterceptedRequest>, onRequestSelected: (InterceptedRequest) -> Unit) {}
