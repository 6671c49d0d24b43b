package com.evratro.auth

import androidx.compose.runtime.Composable

/** The login screen; each platform supplies its own. */
@Composable
expect fun LoginScreen()
