// Stand-in for Google sign-in and the account allow-list (a sign-in service that can't be had
// here). The device's account and the allow-list come from this machine's settings:
//   sentryx.signin.account    the email the device signs in with (unset: sign-in fails)
//   sentryx.signin.allowlist  comma-separated emails the allow-list accepts
// given as Java system properties, or as environment variables SENTRYX_SIGNIN_ACCOUNT and
// SENTRYX_SIGNIN_ALLOWLIST. Like the real service it keeps the signed-in account on the device.
package com.evratro.stubs

import android.content.Context

object GoogleSignInService {
    private const val PREFS = "google_signin"
    private const val KEY_ACCOUNT = "account"

    private fun setting(name: String): String? =
        (System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')))
            ?.trim()?.takeIf { it.isNotEmpty() }

    /** The account kept from an earlier sign-in, or null. */
    fun currentAccount(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null)

    /** Signs in with the device's account and keeps it; throws when there is none. */
    fun signIn(context: Context): String {
        val email = setting("sentryx.signin.account")
            ?: throw IllegalStateException("No Google account on this device")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACCOUNT, email).commit()
        return email
    }

    fun isAllowed(email: String): Boolean =
        setting("sentryx.signin.allowlist").orEmpty().split(',').any { it.trim().equals(email, ignoreCase = true) }

    fun signOut(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACCOUNT).commit()
    }
}
