package com.evratro

import android.app.Application
import android.content.Context
import com.evratro.auth.AuthRepository
import com.evratro.auth.AuthState
import com.evratro.vpn.AppIdentifier
import com.evratro.vpn.BypassList

/** The app's context, kept for the top-level functions of this package. */
internal lateinit var appContext: Context
    private set

class SentryxMonitorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        BypassList.init(this)
        AppIdentifier.preloadPackages(this)
        AuthRepository.restoreSession(this)
    }
}

/** The tabs of the main app. */
enum class Tab { TRAFFIC, DOMAINS }

fun currentTimeMillis(): Long = System.currentTimeMillis()

/** Ends the session; the app returns to the login screen. */
fun signOut() = AuthRepository.signOut(appContext)

/** The signed-in account's email, or null (debug bypass, signed out). */
fun currentAuthEmail(): String? = (AuthRepository.authState.value as? AuthState.SignedIn)?.email
