package com.evratro.auth

import android.content.Context
import com.evratro.stubs.GoogleSignInService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Google sign-in, the account allow-list and the kept session. */
object AuthRepository {

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    /** At app start: the account the sign-in service still holds, else signed out. */
    fun restoreSession(context: Context) {
        _authState.value = AuthState.Loading
        val email = GoogleSignInService.currentAccount(context)
        _authState.value = if (email != null) AuthState.SignedIn(email) else AuthState.SignedOut
    }

    fun signIn(context: Context) {
        val appContext = context.applicationContext
        _authState.value = AuthState.Loading
        scope.launch {
            _authState.value = try {
                val email = GoogleSignInService.signIn(appContext)
                if (GoogleSignInService.isAllowed(email)) {
                    AuthState.SignedIn(email)
                } else {
                    GoogleSignInService.signOut(appContext)
                    AuthState.NotAuthorized
                }
            } catch (e: Exception) {
                AuthState.Error(e.message ?: "Sign-in failed")
            }
        }
    }

    fun debugSignIn() {
        _authState.value = AuthState.DebugSignedIn
    }

    fun signOut(context: Context) {
        GoogleSignInService.signOut(context)
        _authState.value = AuthState.SignedOut
    }
}
