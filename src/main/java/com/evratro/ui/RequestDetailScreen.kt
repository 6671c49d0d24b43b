package com.evratro.ui

import androidx.compose.runtime.Composable
import com.evratro.model.InterceptedRequest

@Composable
fun RequestDetailScreen(request: InterceptedRequest) {}
