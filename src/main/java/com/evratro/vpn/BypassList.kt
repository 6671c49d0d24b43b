/*
 * Loads the saved bypass package set into InterceptorRepository, then installs a callback that
 * writes each later change back to the same preferences.
 */
package com.evratro.vpn

import android.content.Context
import com.evratro.repository.InterceptorRepository
import com.evratro.repository.onBypassChanged

internal object BypassList {

    private const val PREFS_NAME = "bypass_list"
    private const val KEY_PACKAGES = "packages"

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY_PACKAGES, emptySet()) ?: emptySet()
        InterceptorRepository.loadBypass(set)
        onBypassChanged = { packages ->
            prefs.edit().putStringSet(KEY_PACKAGES, packages).apply()
        }
    }
}
