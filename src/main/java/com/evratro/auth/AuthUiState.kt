package com.evratro.auth

/**
 * High-level UI state the app should respond to.
 *
 * Derived from [AuthState], reduced to the three states the UI acts on.
 */
sealed class AuthUiState {
    /**
     * Also the initial value of authUiState, shown until the first AuthState has been mapped.
     */
    object Loading    : AuthUiState()
    object NeedsLogin : AuthUiState()
    object SignedIn   : AuthUiState()
}
