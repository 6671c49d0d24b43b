package com.evratro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.evratro.vpn.CaptureVpnService
import java.lang.ref.WeakReference

/** The launcher Activity: shows [App]. */
class MainActivity : ComponentActivity() {
    /** The VPN consent screen; once the user allows it, capture starts. */
    internal val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) CaptureVpnService.start(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = WeakReference(this)
        setContent { App() }
    }

    override fun onDestroy() {
        if (running.get() === this) running.clear()
        super.onDestroy()
    }

    companion object {
        /** The Activity on screen, for the top-level actions that need one (consent, install guide). */
        internal var running = WeakReference<MainActivity>(null)
    }
}
