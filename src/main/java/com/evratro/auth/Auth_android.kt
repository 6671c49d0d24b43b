/*
 * Maps AuthRepository.authState to the UI states: SignedIn and DebugSignedIn give SignedIn,
 * Loading gives Loading, and every other state gives NeedsLogin. Eager sharing on a
 * Default-dispatcher scope starts collecting as soon as the property is initialized, and reads
 * return Loading until the first mapped value arrives.
 */
package com.evratro.auth

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * App-level convenience [StateFlow] — UI-friendly simplification of [AuthState].
 */
val authUiState: StateFlow<AuthUiState> =
    AuthRepository.authState
        .map { state ->
            when (state) {
                is AuthState.SignedIn,
                is AuthState.DebugSignedIn ->
                    AuthUiState.SignedIn
                is AuthState.Loading  ->
                    AuthUiState.Loading
                else ->
                    AuthUiState.NeedsLogin
            }
        }
        .stateIn(
            scope        = CoroutineScope(Dispatchers.Default),
            started      = SharingStarted.Eagerly,
            initialValue = AuthUiState.Loading
        )

@Composable
actual fun LoginScreen() {
    // Delegates to LoginScreenContent unchanged.
    LoginScreenContent()
}
