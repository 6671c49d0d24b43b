package com.evratro.auth

/** Where sign-in stands; [authUiState] reduces it for the UI. */
sealed class AuthState {
    object Loading : AuthState()
    object SignedOut : AuthState()
    data class SignedIn(val email: String) : AuthState()
    object DebugSignedIn : AuthState()
    data class Error(val message: String) : AuthState()
    object NotAuthorized : AuthState()
}
