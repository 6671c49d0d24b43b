package com.evratro.ui

import androidx.compose.runtime.Composable
import com.evratro.model.InterceptedRequest

@Composable
fun DomainPortalScreen(requests: List<InterceptedRequest>, onClear: () -> Unit, onDomainSelected: (String, String) -> Unit) {}
