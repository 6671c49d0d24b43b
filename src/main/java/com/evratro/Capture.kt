package com.evratro

import android.content.Intent
import android.net.VpnService
import android.security.KeyChain
import androidx.core.content.FileProvider
import com.evratro.vpn.CaptureVpnService
import com.evratro.vpn.CertAuthority

/** Starts capture: asks VPN consent from the running Activity when needed, else starts the service. */
fun startProxy() {
    val consent = VpnService.prepare(appContext)
    if (consent == null) CaptureVpnService.start(appContext)
    else MainActivity.running.get()?.vpnConsent?.launch(consent)
}

fun stopProxy() = CaptureVpnService.stop(appContext)

/**
 * Opens the system's certificate install flow with the app's CA, which lies in files/certs/ where the
 * FileProvider serves it to the installer.
 */
fun installCaCert() {
    val activity = MainActivity.running.get() ?: return
    val ca = CertAuthority.load(activity)
    val uri = FileProvider.getUriForFile(activity, "com.evratro.fileprovider", ca.certFile)
    activity.startActivity(
        KeyChain.createInstallIntent()
            .putExtra(KeyChain.EXTRA_CERTIFICATE, ca.cert.encoded)
            .putExtra(KeyChain.EXTRA_NAME, "Sentryx Monitor CA")
            .setDataAndType(uri, "application/x-x509-ca-cert")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
